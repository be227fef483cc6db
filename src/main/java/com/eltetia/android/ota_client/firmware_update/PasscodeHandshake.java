/*
 * Sends a passcode to the lock once the base key exchange has produced the session keys.
 * onHandshakeKeys writes one type-20 message of encrypted blocks derived from the passcode and the
 * device seed, and verifyResponse checks the lock's type-19 reply. Failures land in commandError,
 * and a rejected reply becomes a LockResponseException carrying the lock's status code.
 */
package com.eltetia.android.ota_client.firmware_update;

import app.ble.core.BleUuids;
import ble.hex.HexUtil;
import app.ble.core.EcKeyBundle;
import app.ble.core.LockOperation;
import app.ble.core.SignedKeyRecord;
import app.ble.core.WritePayload;

import com.eltetia.android.ota_client.error.LockResponseException;
import com.eltetia.android.ota_client.error.OtaException;
import com.polidea.rxandroidble.RxBleConnection;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

public class PasscodeHandshake extends BaseLockHandshake {
    private UUID characteristicUuid = BleUuids.characteristicUuid;
    private RuntimeException commandError;
    protected byte[] passcodeBytes;
    private boolean verified;

    public PasscodeHandshake(EcKeyBundle ecKeyBundle, String passcode) {
        super(ecKeyBundle);
        // These are UTF-8 bytes, so the passcode "1234" becomes 31 32 33 34. The same bytes feed
        // the derived key and the second block.
        this.passcodeBytes = passcode.getBytes(Charset.forName("UTF-8"));
    }

    private void verifyResponse(byte[] reply) {
        try {
            byte[] decryptAes = EcKeyBundle.decryptAes(this.encKey, this.macKey, reply);
            boolean isSuccess = ResponseChecker.isSuccess(decryptAes);
            boolean equals = Arrays.equals(Arrays.copyOfRange(EcKeyBundle.sha256(HexUtil.concat(Arrays.copyOfRange(decryptAes, 0, 2), this.encKey, this.macKey)), 0, 14), Arrays.copyOfRange(decryptAes, 2, decryptAes.length));
            if (!isSuccess || !equals) {
                // The code is the second decrypted byte. Status 01 07 gives 7, while 00 00 with a
                // wrong hash gives 0.
                this.commandError = new LockResponseException("Received FAILED response from lock", decryptAes[1] & 0xff);
                return;
            }
            this.verified = true;
        } catch (Exception e) {
            this.commandError = new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void onMessage(int msgType, byte[] data) {
        if (msgType == 19) {
            verifyResponse(data);
        }
    }

    @Override
    public void onHandshakeKeys(RxBleConnection rxBleConnection, SignedKeyRecord signedKeyRecord, byte[] encKey, byte[] macKey) {
        // Uses the keys passed in, which are the same arrays the base stored. The input is the
        // passcode bytes followed by the seed.
        byte[] deriveKey = EcKeyBundle.deriveKey(HexUtil.concat(this.passcodeBytes, this.deviceInfo.getSeed()), encKey, macKey);
        // The payload is three 16-byte blocks (derived key, passcode, seed), 48 bytes in all.
        // A failed write is kept in commandError.
        rxBleConnection.writeCharacteristic(this.characteristicUuid, new WritePayload(20, HexUtil.concat(Arrays.copyOfRange(encryptPayload(deriveKey), 0, 16), Arrays.copyOfRange(encryptPayload(this.passcodeBytes), 0, 16), Arrays.copyOfRange(encryptPayload(this.deviceInfo.getSeed()), 0, 16))).toBytes()).doOnNext(bytes -> {}).subscribe(bytes -> {}, throwable -> this.commandError = new RuntimeException(throwable.getMessage()));
    }

    @Override
    public void onError(Exception exc) {
        // The original exception is dropped and replaced by an OtaException with no message.
        this.commandError = new OtaException();
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() && this.verified;
    }

    @Override
    public Callable<LockOperation> createOperationCallable() {
        // Thrown when the callable is requested, before the base callable is even built.
        if (this.commandError != null) {
            throw this.commandError;
        }
        return super.createOperationCallable();
    }
}
