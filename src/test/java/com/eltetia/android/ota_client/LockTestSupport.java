/*
 * Builds the setup each test starts from. Robolectric shadows grant the location permissions,
 * enable both location providers and Bluetooth, and switch on automatic time. A StandInLock then
 * issues a key for SIGNATURE, which is saved along with the phone number. connector() builds a
 * BleConnector from the saved keys and registers it with OtaApp, and waitFor lets tests poll for
 * results produced on other threads.
 */
package com.eltetia.android.ota_client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.eltetia.android.ota_client.standin.StandInLock;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ble.hex.HexUtil;

/**
 * Sets the phone up as the app expects it (Bluetooth, location, automatic time, a saved key and
 * phone) with a stand-in lock that issued the key.
 */
public class LockTestSupport {
    public static final String PHONE = "4915551234";
    public static final byte[] SIGNATURE = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    public static final String LOCK_MAC = "C0:FF:EE:00:00:01";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInLock lock;

    public LockTestSupport() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        lock = new StandInLock(LOCK_MAC);
        // The issued key comes as hex and is stored as bytes together with 7 and 9; connector()
        // later reads the primary and secondary keys back from these preferences.
        OtaPrefs.saveKey(app, 7, 9, HexUtil.fromHex(lock.issueKey(SIGNATURE)));
        OtaPrefs.savePhone(app, PHONE);
        OtaPrefs.storePhone(app, PHONE);
    }

    public BleConnector connector() {
        BleConnector connector = new BleConnector(app, OtaPrefs.getPrimaryKey(app), OtaPrefs.getSecondaryKey(app));
        // Registering the connector lets activities started afterwards find it through OtaApp, so
        // tests call this before building an activity.
        OtaApp.setBleConnector(app, connector);
        return connector;
    }

    public Lock lockItem() {
        return new Lock(LOCK_MAC, null);
    }

    /** Runs the main looper and lets the BLE and timer threads work until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Deadline of 30 s. Each round moves the main looper on by 10 ms and sleeps 10 ms of real
        // time so other threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the main looper's clock moves on with the real one, so delayed posts run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption ends the wait as an unchecked failure.
                throw new IllegalStateException(e);
            }
        }
        // Drains anything posted in the round where the condition became true, so the assertions
        // that follow see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
