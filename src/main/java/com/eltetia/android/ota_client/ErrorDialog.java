/*
 * Shows a non-cancelable alert saying the operation could not finish; its OK button calls the
 * callback's onComplete.
 */
package com.eltetia.android.ota_client;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.eltetia.android.ota_client.clock.Callback;
import com.eltetia.secure.otaclient.R;

/**
 * Tells that the operation could not finish; its button runs the callback. Given the
 * application context, it shows over the activity in front.
 */
public class ErrorDialog {

    public ErrorDialog(String tag, Context context, Callback callback) {
        Activity activity = context instanceof Activity ? (Activity) context : OtaApp.getCurrentActivity();
        // With no usable activity, or one that is finishing, nothing is shown and the callback
        // never runs, so callers can't count on onComplete firing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.error_could_not_finish_operation)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> callback.onComplete())
                .show();
    }
}
