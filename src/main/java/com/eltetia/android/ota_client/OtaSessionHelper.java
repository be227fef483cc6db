/*
 * Saves the BleConnector's keys into an instance-state Bundle and rebuilds the connector from such
 * a Bundle.
 */
package com.eltetia.android.ota_client;

import android.content.Context;
import android.os.Bundle;

public class OtaSessionHelper {

    public static void updateSession(Context context, Bundle savedInstanceState) {
        if (OtaApp.getBleConnector(context) != null) {
            OtaApp.getBleConnector(context).saveState(savedInstanceState);
        }
    }

    public static void restoreSession(Context context, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // A connector is rebuilt only when none exists and both key entries are present, so an
        // existing connector is never replaced.
        if (OtaApp.getBleConnector(context) == null
                && savedInstanceState.containsKey(BleConnector.KEY_PRIMARY)
                && savedInstanceState.containsKey(BleConnector.KEY_SECONDARY)) {
            OtaApp.setBleConnector(context, new BleConnector(context, savedInstanceState));
        }
    }
}
