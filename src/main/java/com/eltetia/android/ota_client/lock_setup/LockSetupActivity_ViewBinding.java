/*
 * Connects LockSetupActivity's layout to its fields. Each view is looked up by id under the given
 * root, checked to exist, cast to the field's type and written into the activity's package-private
 * field. The submit button also gets a click listener that calls onSubmitButtonClicked. Each
 * quoted string names the field or method in the exception thrown when a required view is missing
 * or has the wrong type.
 */
package com.eltetia.android.ota_client.lock_setup;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.eltetia.android.ota_client.SimpleSpinner;
import com.eltetia.secure.otaclient.R;

public class LockSetupActivity_ViewBinding implements Unbinder {
  public LockSetupActivity_ViewBinding(final LockSetupActivity target, View source) {
    target.setupStateHeader = Utils.findRequiredViewAsType(source, R.id.setup_state, "field 'setupStateHeader'", TextView.class);
    target.doorTypeSpinner = Utils.findRequiredViewAsType(source, R.id.door_type_spinner, "field 'doorTypeSpinner'", SimpleSpinner.class);
    // The wrappers stay plain View because only their visibility changes.
    target.doorNumberWrapper = Utils.findRequiredView(source, R.id.door_number_wrapper, "field 'doorNumberWrapper'");
    target.floorNumberWrapper = Utils.findRequiredView(source, R.id.floor_number_wrapper, "field 'floorNumberWrapper'");
    target.buildingNumberWrapper = Utils.findRequiredView(source, R.id.building_number_wrapper, "field 'buildingNumberWrapper'");
    target.doorNumberInput = Utils.findRequiredViewAsType(source, R.id.door_number_input, "field 'doorNumberInput'", EditText.class);
    target.floorNumberInput = Utils.findRequiredViewAsType(source, R.id.floor_number_input, "field 'floorNumberInput'", EditText.class);
    target.buildingNumberInput = Utils.findRequiredViewAsType(source, R.id.building_number_input, "field 'buildingNumberInput'", EditText.class);
    View view;
    // One lookup serves twice: the view is cast into the field and also given the click handler.
    view = Utils.findRequiredView(source, R.id.submit_button, "field 'submitButton' and method 'onSubmitButtonClicked'");
    target.submitButton = Utils.castView(view, R.id.submit_button, "field 'submitButton'", Button.class);
    // The debouncing listener drops clicks that arrive right after one already handled, so a
    // double tap submits once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSubmitButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
