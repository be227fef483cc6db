/*
 * Reuses the passcode handshake's keys and state and overrides only what is sent once the
 * handshake keys are ready: one write carrying three encrypted blocks.
 */
package com.eltetia.android.ota_client.firmware_update;

import app.ble.core.BleUuids;
import app.ble.core.EcKeyBundle;
import app.ble.core.SignedKeyRecord;
import app.ble.core.WritePayload;
import ble.hex.HexUtil;

import com.polidea.rxandroidble.RxBleConnection;

import java.util.Arrays;

/**
 * Switches the lock into update mode. The same three blocks as PasscodeHandshake go in a single
 * type-21 write, and it finishes when the reply of type 19 verifies.
 */
public class AuthCommand extends PasscodeHandshake {

    public AuthCommand(EcKeyBundle ecKeyBundle, String phone) {
        super(ecKeyBundle, phone);
    }

    @Override
    public void onHandshakeKeys(RxBleConnection rxBleConnection, SignedKeyRecord signedKeyRecord, byte[] encKey, byte[] macKey) {
        // The key is derived over the passcode bytes followed by the device seed.
        byte[] deriveKey = EcKeyBundle.deriveKey(HexUtil.concat(this.passcodeBytes, this.deviceInfo.getSeed()), encKey, macKey);
        // Each encrypted block is cut to its first 16 bytes, giving a 48-byte body. The write's
        // own result is ignored, and a failure reaches onError as a RuntimeException carrying only
        // the message.
        rxBleConnection.writeCharacteristic(BleUuids.characteristicUuid, new WritePayload(21, HexUtil.concat(Arrays.copyOfRange(encryptPayload(deriveKey), 0, 16), Arrays.copyOfRange(encryptPayload(this.passcodeBytes), 0, 16), Arrays.copyOfRange(encryptPayload(this.deviceInfo.getSeed()), 0, 16))).toBytes()).subscribe(bytes -> {}, throwable -> onError(new RuntimeException(throwable.getMessage())));
    }
}
