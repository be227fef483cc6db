package com.eltetia.android.ota_client.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.eltetia.android.ota_client.ble.DeviceController;
import com.eltetia.android.ota_client.clock.Crc16;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ble.hex.HexUtil;

/**
 * Stand-in for the lock's module, the device a lock in update mode turns into: it answers
 * DeviceController's command lines (CLEAR, OPEN, DATA, CLOSE) with "00" or an error code, and
 * keeps the file it received once CLOSE's CRC matches.
 */
public class StandInModule {
    /** The file the module holds. */
    public byte[] file = new byte[0];
    public String openedName;
    /** When set, OPEN is answered with this error code. */
    public String errorCode;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final StringBuilder line = new StringBuilder();
    private ByteArrayOutputStream receiving;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;

    void onConnect(BluetoothGatt newGatt, String mac) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(DeviceController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(DeviceController.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(StandInLock.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceController.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setGattCallback(new StandInLock.ForwardingCallback(app) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(g, characteristic, status);
                String text = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
                main.post(() -> onText(text));
            }
        });
        main.post(() -> shadow.notifyConnection(mac));
    }

    private void onText(String text) {
        for (char c : text.toCharArray()) {
            if (c == '\r') {
                answer(command(line.toString()));
                line.setLength(0);
            } else {
                line.append(c);
            }
        }
    }

    private String command(String command) {
        String[] parts = command.split(" ", 2);
        switch (parts[0]) {
            case "CLEAR":
                file = new byte[0];
                return "00";
            case "OPEN":
                if (errorCode != null) {
                    return errorCode;
                }
                openedName = parts[1];
                receiving = new ByteArrayOutputStream();
                return "00";
            case "DATA":
                if (receiving == null) {
                    return "E038";
                }
                byte[] chunk = HexUtil.fromHex(parts[1]);
                receiving.write(chunk, 0, chunk.length);
                return "00";
            case "CLOSE":
                if (receiving == null) {
                    return "E037";
                }
                byte[] received = receiving.toByteArray();
                receiving = null;
                if (!HexUtil.toHex(Crc16.crc16(received)).equals(parts[1])) {
                    return "E002";
                }
                file = received;
                return "00";
            default:
                return "E007";
        }
    }

    private void answer(String reply) {
        tx.setValue((reply + "\r").getBytes(StandardCharsets.US_ASCII));
        app.onCharacteristicChanged(gatt, tx);
    }
}
