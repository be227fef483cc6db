/*
 * Scans for locks over BLE and starts lock operations, all through one LockController configured
 * from a primary and a secondary LicenseKey. The constructor builds scan filters from both keys
 * and a key provider from the primary key, and registers a scan callback that passes each result
 * on to the registered ScanListeners. Each operation method builds a command from the primary
 * key's cipher, attaches the caller's listener and hands the command to the controller. Scanning
 * is guarded by a 60-second timer and an attempt counter that startScan and restartScan share. A
 * disconnect reported through LockConnector cancels that timer.
 */
package com.eltetia.android.ota_client;

import android.content.Context;
import android.os.Bundle;

import app.ble.core.LockController;
import app.ble.core.LockOperation;

import com.eltetia.android.ota_client.clock.Callback;
import com.eltetia.android.ota_client.firmware_update.AuthCommand;
import com.eltetia.android.ota_client.firmware_update.LogReader;
import com.eltetia.android.ota_client.firmware_update.KeySetupCommand;
import com.eltetia.android.ota_client.firmware_update.ScheduleHandshake;
import com.eltetia.android.ota_client.firmware_update.TimeSyncCommand;
import com.eltetia.android.ota_client.firmware_update.ConfigHandshake;
import com.eltetia.android.ota_client.firmware_update.PasscodeHandshake;
import com.eltetia.android.ota_client.firmware_update.TimedLockHandshake;
import com.eltetia.android.ota_client.lock_details.LockProperties;
import com.eltetia.android.ota_client.lock_setup.RoomInfoPacket;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/**
 * Scans for locks and runs the lock operations over BLE.
 */

public class BleConnector implements LockConnector.StatusListener {
    private static final String TAG = "com.eltetia.android.ota_client.p0";

    /**
     * Bundle keys that saveState writes the two keys under and that the Bundle constructor reads
     * back; OtaSessionHelper checks that both are present before it restores a connector.
     */
    public static final String KEY_PRIMARY = "KEY_1";
    public static final String KEY_SECONDARY = "KEY_2";

    private Context context;

    private LockController scanner;
    private LockConnector scanCallback;
    /**
     * Pending 60-second timer armed by startScan; it is cancelled on disconnect and on the next
     * startScan, and set to null only when it was still subscribed.
     */
    private Subscription scanTimeout;
    /**
     * Registered scan listeners, kept in insertion order; addScanListener keeps duplicates out.
     */
    private List<ScanListener> listeners = new ArrayList<>();
    /**
     * Counts startScan calls since the last reset done by an error-dialog callback; once it
     * reaches 5, startScan takes the dialog path.
     */
    private int scanAttempts = 0;
    private LicenseKey primaryKey;
    private LicenseKey secondaryKey;
    private ScanResultFilter scanFilter;

    /**
     * Restores from a Bundle filled by saveState; savedState must be non-null, and a key comes
     * back null if its entry is missing.
     */
    public BleConnector(Context context, Bundle savedState) {
        this(context, savedState.<LicenseKey>getParcelable(KEY_PRIMARY), savedState.<LicenseKey>getParcelable(KEY_SECONDARY));
    }

    public BleConnector(Context context, LicenseKey primaryKey, LicenseKey secondaryKey) {
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
        // The same ScanResultFilter supplies both the platform scan filters and the filter applied
        // to each result, so both keys decide which beacons pass.
        scanFilter = new ScanResultFilter(primaryKey, secondaryKey);
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        LockController.Builder builder = new LockController.Builder(context);
        builder.setScanConfig(scanSettings, scanFilter.getScanFilters());
        // Each beacon is mapped straight to a Lock, with no further lookup.
        builder.setLockMapper(beacon -> Observable.just(Lock.fromBeacon(beacon)));
        // Only the primary key feeds the key provider; the secondary key is used only for
        // filtering.
        builder.setKeyProvider(new ScanKeyProvider(primaryKey));
        builder.setScanResultCallback(scanResult -> {
            for (ScanListener listener : listeners) {
                listener.onDeviceScanned(scanResult.getBleDevice().getMacAddress(), scanResult.getRssi());
            }
        });
        builder.setScanResultFilter(scanFilter);

        scanner = builder.build();
        // LockConnector reports back to this object through onDisconnected, and it also holds the
        // status and connection listeners added below.
        scanCallback = new LockConnector(this);
        scanner.addListener(scanCallback);
        this.context = context;
    }

    /**
     * Runs when the 60-second timer fires: it stops the scan at once and gives ErrorDialog a
     * callback that clears the attempt count and starts scanning again.
     */
    private void restartScan() {
        stopScan();
        new ErrorDialog(TAG, context, () -> {
            scanAttempts = 0;
            startScan();
        });
    }

    private void cancelTimeout() {
        // A subscription that is already unsubscribed is left in the field; the next startScan
        // overwrites it.
        if (scanTimeout != null && !scanTimeout.isUnsubscribed()) {
            scanTimeout.unsubscribe();
            scanTimeout = null;
        }
    }

    /**
     * Runs a separate scan through the controller's BLE client, emits the first device whose MAC
     * address string equals macAddress exactly (the comparison is case-sensitive), then completes.
     */
    public Observable<RxBleDevice> scanForDevice(String macAddress) {
        return scanner.getBleClient().scanBleDevices()
                .filter(scanResult -> scanResult.getBleDevice().getMacAddress().equals(macAddress))
                .map(RxBleScanResult::getBleDevice).take(1);
    }


    /**
     * Sends the phone number stored under the given context by way of an AuthCommand; primaryKey
     * must be non-null, because every operation method here dereferences it.
     */
    public void sendPhone(Context context, Lock lock, LockOperation.Listener listener) {
        AuthCommand authCommand = new AuthCommand(primaryKey.getCipher(), OtaPrefs.getPhone(context));
        authCommand.addListener(listener);
        // The command object is passed as both operation arguments, as in every startLockOpen call
        // in this class.
        scanner.startLockOpen(lock, authCommand, authCommand);
    }

    public void saveState(Bundle outState) {
        outState.putParcelable(KEY_PRIMARY, primaryKey);
        outState.putParcelable(KEY_SECONDARY, secondaryKey);
    }

    @Override
    public void onDisconnected(Lock lock) {
        // A disconnect cancels any pending scan timer, so no restart follows from the scan that
        // was running.
        cancelTimeout();
    }

    /**
     * The LogReader gets the license chain and hotel id along with the cipher, and it reports
     * through its own LogListener rather than a LockOperation.Listener.
     */
    public void sendLicense(Lock lock, int licenseHotelChain, int licenseHotelId, LogReader.LogListener listener) {
        LogReader reader = new LogReader(primaryKey.getCipher(), licenseHotelChain, licenseHotelId, listener);
        scanner.startLockOpen(lock, reader, reader);
    }

    /**
     * If building the command throws OperationException, the error callback runs and nothing is
     * sent to the lock. This is the one operation started through openLockWith instead of
     * startLockOpen.
     */
    public void readKeyData(Lock lock, LockOperation.Listener listener, Callback providerErrorCallback) {
        TimeSyncCommand timeSyncCommand;
        try {
            timeSyncCommand = new TimeSyncCommand(context, primaryKey.getCipher());
        } catch (OperationException e) {
            providerErrorCallback.onComplete();
            return;
        }
        timeSyncCommand.addListener(listener);
        scanner.openLockWith(lock, timeSyncCommand);
    }

    /**
     * Builds a ConfigHandshake that carries props; if construction throws OperationException, the
     * error callback runs and nothing is sent.
     */
    public void sendLockDetails(Lock lock, LockProperties props, LockOperation.Listener listener, Callback providerErrorCallback) {
        ConfigHandshake configHandshake;
        try {
            configHandshake = new ConfigHandshake(context, primaryKey.getCipher(), props);
        } catch (OperationException e) {
            providerErrorCallback.onComplete();
            return;

        }
        configHandshake.addListener(listener);
        scanner.startLockOpen(lock, configHandshake, configHandshake);
    }

    /**
     * publicPackageListener is attached as the operation listener, while the LockDetailsListener
     * is passed into the KeySetupCommand itself.
     */
    public void sendLockSetup(Lock lock,
                              RoomInfoPacket roomInfoPacket,
                              LockOperation.Listener publicPackageListener,
                              ScheduleHandshake.LockDetailsListener listener,
                              Callback providerErrorCallback) {

        KeySetupCommand keysetup;
        try {
            keysetup = new KeySetupCommand(context, primaryKey.getCipher(), roomInfoPacket, listener);
        } catch (OperationException e) {
            providerErrorCallback.onComplete();
            return;
        }
        keysetup.addListener(publicPackageListener);
        scanner.startLockOpen(lock, keysetup, keysetup);
    }

    /**
     * Unlike the other operations, no listener is added after construction: both listeners go into
     * the ScheduleHandshake constructor.
     */
    public void sendSetupCode(Lock lock, ScheduleHandshake.LockDetailsListener listener,
                              LockOperation.Listener scheduledHandshakeListener,
                              Callback providerErrorCallback) {
        ScheduleHandshake scheduleHandshake;
        try {
            scheduleHandshake = new ScheduleHandshake(context, primaryKey.getCipher(), listener, scheduledHandshakeListener);
        } catch (OperationException e) {
            providerErrorCallback.onComplete();
            return;
        }
        scanner.startLockOpen(lock, scheduleHandshake, scheduleHandshake);
    }

    /**
     * Passes the room setup code, the start and end of the window and the hotel id into one
     * TimedLockHandshake; this constructor declares no OperationException, so there is no error
     * callback.
     */
    public void sendAccessWindow(Lock lock,
                                 byte[] roomSetupCode,
                                 Date begin,
                                 Date end,
                                 int hotelId,
                                 LockOperation.Listener listener) {
        TimedLockHandshake timedLockHandshake = new TimedLockHandshake(primaryKey.getCipher(), roomSetupCode, begin, end, hotelId);
        timedLockHandshake.addListener(listener);
        scanner.startLockOpen(lock, timedLockHandshake, timedLockHandshake);
    }

    public void addStatusListener(LockStatusListener listener) {
        scanCallback.addStatusListener(listener);
    }

    public void addCallback(LockConnector.ConnectionListener callback) {
        scanCallback.addConnectionListener(callback);
    }

    /**
     * A listener already in the list is not added again, so it receives each scan result only
     * once.
     */
    public void addScanListener(ScanListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Same flow as sendPhone, but with a PasscodeHandshake built from the phone stored under the
     * given context.
     */
    public void readLockInfo(Context context, Lock lock, LockOperation.Listener listener) {
        PasscodeHandshake passcodeHandshake = new PasscodeHandshake(primaryKey.getCipher(), OtaPrefs.getPhone(context));
        passcodeHandshake.addListener(listener);
        scanner.startLockOpen(lock, passcodeHandshake, passcodeHandshake);
    }

    public void removeCallback(LockConnector.ConnectionListener callback) {
        scanCallback.removeConnectionListener(callback);
    }

    public void removeScanListener(ScanListener statusListener) {
        listeners.remove(statusListener);
    }

    /**
     * Stops and then starts again; startScan counts this as one more attempt.
     */
    public void resetScan() {
        stopScan();
        startScan();
    }

    /**
     * A pending timer is cancelled first so that only one is ever armed, and each start gets a
     * full 60-second window.
     */
    public void startScan() {
        cancelTimeout();
        scanTimeout = Observable.timer(60, TimeUnit.SECONDS).subscribe(sub -> {
            restartScan();
        });
        // Example: starts 1 to 4 launch the scanner directly; the 5th start only creates an
        // ErrorDialog whose callback resets the count to 0 and starts the scanner, and the timer
        // armed above still runs in that case.
        scanAttempts++;
        String msg = "scan: will start for the " + scanAttempts + ". time";
        if (scanAttempts < 5) {
            scanner.start();
        } else {
            new ErrorDialog(TAG, context, () -> {
                scanAttempts = 0;
                scanner.start();
            });
        }
    }

    public void stopScan() {
        scanner.stop();
    }

    /**
     * Receives the MAC address and RSSI of each scan result the controller reports.
     */
    public interface ScanListener {
        void onDeviceScanned(String address, int rssi);
    }

}
