/*
 * Checks whether the device has an NFC adapter and whether it is switched on, and shows a dialog
 * that can send the user to the system NFC settings. All methods are static, and each check looks
 * up the default adapter from the NFC system service again.
 */
package com.eltetia.android.ota_client;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.eltetia.secure.otaclient.R;

public class NfcHelper {

    private static NfcAdapter getNfcAdapter(Context context) {
        NfcManager mNfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // Android returns null here on a device without NFC hardware, which is what isNfcAvailable
        // tests.
        return mNfcManager.getDefaultAdapter();
    }

    public static void showNfcDisabledDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.nfc_turned_off))
                .setMessage(activity.getString(R.string.nfc_needed_to_operate))
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The positive button opens the system NFC settings screen; the negative
                        // button only closes the dialog.
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                })
                .show();
    }

    public static boolean isNfcAvailable(Context context) {
        NfcAdapter mNfcAdapter = getNfcAdapter(context);
        return mNfcAdapter != null;
    }

    public static boolean isNfcEnabled(Context context) {
        // Checks availability first so that isEnabled is never called on a null adapter; a missing
        // adapter counts as disabled.
        if (isNfcAvailable(context)) {
            return getNfcAdapter(context).isEnabled();
        }
        return false;
    }
}
