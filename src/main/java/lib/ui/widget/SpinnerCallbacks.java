/*
 * Declares a single nested listener interface with no behaviour of its own.
 */
package lib.ui.widget;

import android.view.View;
import android.widget.AdapterView;

/**
 * Callbacks of SimpleSpinner; the first argument is the spinner itself.
 */
public class SpinnerCallbacks {
    public interface OnItemChosenListener {
        /**
         * Follows AdapterView's selection callback shape, with the spinner view added as a leading
         * argument.
         */
        void onItemChosen(View view, AdapterView<?> parent, View selected, int position, long id);

        void onNothingChosen(View view, AdapterView<?> parent);
    }
}
