/*
 * Drives one upload as a state machine driven by replies. connect opens GATT; after service
 * discovery the callback enables TX notifications and reports the module ready, and each command
 * then waits for its answer. The pending field records which command the next reply belongs to,
 * and onReply either sends the next line or reports completion or an error. All GATT callbacks
 * move onto the activity's UI thread before touching pending, replies or source.
 */
package com.eltetia.android.ota_client.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.eltetia.android.ota_client.clock.ByteSource;
import com.eltetia.android.ota_client.clock.Crc16;
import com.eltetia.android.ota_client.clock.FifoBuffer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import ble.hex.HexUtil;

/**
 * Uploads a file to the lock's module over GATT. Commands are text lines ending in CR written to
 * the module's RX characteristic; the module answers each with a line on its TX characteristic:
 * "00" for success or a 4-character error code such as E038. The upload is OPEN with the file's
 * name, one DATA line per chunk of hex, then CLOSE with the file's CRC-16.
 */
public class DeviceController {
    public static final UUID SERVICE_UUID = UUID.fromString("6e6c0010-4c6f-636b-5365-727669636531");
    public static final UUID RX_UUID = UUID.fromString("6e6c0011-4c6f-636b-5365-727669636531");
    public static final UUID TX_UUID = UUID.fromString("6e6c0012-4c6f-636b-5365-727669636531");
    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE to switch on TX notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK_SIZE = 64;

    /**
     * Tells onReply what the module's next answer refers to; NONE means no command is waiting.
     */
    private enum Command { NONE, CLEAR, OPEN, DATA, CLOSE }

    private final Activity activity;
    private final OtaStateListener stateListener;
    private final OtaProgressListener progressListener;
    private final OtaErrorListener errorListener;
    private final boolean runF1;
    /**
     * Collects notification text until a CR completes a reply line, since one notification may
     * carry part of a line or several lines.
     */
    private final FifoBuffer replies = new FifoBuffer();
    private BluetoothGatt gatt;
    private ByteSource source;
    private Command pending = Command.NONE;

    /**
     * The bound forces one object to implement all three listener interfaces, and that object is
     * stored under each type.
     */
    public <L extends OtaStateListener & OtaProgressListener & OtaErrorListener> DeviceController(Activity activity, L listener, boolean runF1) {
        this.activity = activity;
        this.stateListener = listener;
        this.progressListener = listener;
        this.errorListener = listener;
        this.runF1 = runF1;
    }

    public void connect(BluetoothDevice device, boolean autoConnect) {
        gatt = device.connectGatt(activity, autoConnect, callback);
    }

    public void setData(ByteSource data) {
        this.source = data;
    }

    /** Erases the module's file; F1 also erases the reset program. */
    public void clearDevice() {
        send(Command.CLEAR, runF1 ? "CLEAR F1" : "CLEAR");
    }

    public void startUpload() {
        // Rewinding makes readString start from the first chunk again when an upload is repeated.
        source.rewind();
        progressListener.onStart();
        send(Command.OPEN, "OPEN " + source.getName());
    }

    public void release() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // With pending back at NONE, a later "00" is ignored and a disconnect reports no cause.
        pending = Command.NONE;
    }

    private void send(Command command, String line) {
        pending = command;
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic rx = service.getCharacteristic(RX_UUID);
        rx.setValue((line + "\r").getBytes(StandardCharsets.US_ASCII));
        gatt.writeCharacteristic(rx);
    }

    private void onReply(String reply) {
        // Any answer other than "00", such as "E038", ends the sequence: no further line is sent
        // and the raw answer goes to the error listener.
        if (!"00".equals(reply)) {
            pending = Command.NONE;
            errorListener.onUiReceiveErrorData(reply);
            return;
        }
        switch (pending) {
            case CLEAR:
                pending = Command.NONE;
                stateListener.onDeviceCleared();
                break;
            // OPEN and DATA share one path, where each success sends the next chunk. Only DATA
            // answers are reported, so a file read in three chunks gives OPEN, three DATA lines,
            // CLOSE and three onUploadResponse calls.
            case OPEN:
            case DATA:
                if (pending == Command.DATA) {
                    progressListener.onUploadResponse(reply);
                }
                String chunk = source.readString(CHUNK_SIZE);
                // A null chunk means the source is used up; CLOSE then carries the hex CRC-16 of
                // getData, not of the chunks sent.
                if (chunk != null) {
                    send(Command.DATA, "DATA " + chunk);
                } else {
                    send(Command.CLOSE, "CLOSE " + HexUtil.toHex(Crc16.crc16(source.getData())));
                }
                break;
            case CLOSE:
                pending = Command.NONE;
                progressListener.onUploadComplete();
                progressListener.onStop();
                stateListener.onIdle();
                break;
            // A "00" with no command pending falls through here and is ignored.
            default:
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            activity.runOnUiThread(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    stateListener.onStateChanged(true);
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    stateListener.onStateChanged(false);
                    // A disconnect counts as an interruption only while a command waits; status 0
                    // is reported as 1, so the cause is never 0.
                    if (pending != Command.NONE) {
                        stateListener.onUiDisconnected(status == 0 ? 1 : status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            activity.runOnUiThread(() -> {
                BluetoothGattService service = g.getService(SERVICE_UUID);
                if (service == null) {
                    errorListener.onUiStatusChanged("module service not found");
                    return;
                }
                BluetoothGattCharacteristic tx = service.getCharacteristic(TX_UUID);
                // Notifications need both the local registration and the descriptor write to the
                // module.
                g.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The CCCD write is the only descriptor write in this class, so its completion marks
            // the module ready, whatever the status value.
            activity.runOnUiThread(stateListener::onDeviceReady);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            String text = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            activity.runOnUiThread(() -> {
                replies.write(text);
                StringBuilder line = new StringBuilder();
                // Handles every complete line now in the buffer; trim removes the CR and any
                // whitespace, so "00\r" compares equal to "00".
                while (replies.readUntil(line, "\r") > 0) {
                    onReply(line.toString().trim());
                    line.setLength(0);
                }
            });
        }
    };
}
