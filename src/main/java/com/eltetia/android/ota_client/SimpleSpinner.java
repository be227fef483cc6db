/*
 * Spinner that shows a list of strings in the platform's standard item layouts and passes
 * selection events on to a SpinnerCallbacks listener. The spinner hands itself over as the first
 * argument, so one listener can serve several spinners.
 */
package com.eltetia.android.ota_client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

import lib.ui.widget.SpinnerCallbacks;

/**
 * A spinner of strings that reports choices with itself as the first argument.
 */
public class SimpleSpinner extends AppCompatSpinner {

    /**
     * Two-argument constructor used when the view is inflated from XML.
     */
    public SimpleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemsArray(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter replaces the previous items entirely.
        setAdapter(adapter);
    }

    public void setOnItemChosenListener(SpinnerCallbacks.OnItemChosenListener listener) {
        // Replaces any listener set earlier, since a spinner holds only one
        // OnItemSelectedListener.
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemChosen(SimpleSpinner.this, parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingChosen(SimpleSpinner.this, parent);
            }
        });
    }
}
