/*
 * Runs a lock authentication on top of BaseLockHandshake. When the base class hands over the
 * session keys, onHandshakeKeys writes a 0x40 command carrying an encrypted key prefix. onMessage
 * decrypts notifications of types 0x41 to 0x44 with the inherited encKey and macKey. Only a 0x41
 * that decrypts sets the authenticated flag, and isFinished needs that flag as well as the base
 * class's own completion. A failed write is stored in the inherited error field.
 */
package app.ble.core;

import com.eltetia.android.ota_client.firmware_update.BaseLockHandshake;
import com.polidea.rxandroidble.RxBleConnection;

import ble.hex.HexUtil;

import java.util.Arrays;
import java.util.UUID;

public class LockAuthOperation extends BaseLockHandshake {
    private UUID writeUuid = BleUuids.characteristicUuid;

    protected LockAuthOperation() {
        super(null);
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onMessage(int msgType, byte[] data) {
        String msg = "onNotification:  " + msgType + " " + HexUtil.toHex(data);
        // Each case decrypts with the inherited encKey and macKey, and only 0x41 changes state. If
        // decryption throws, msg keeps its plain hex form and the notification has no other
        // effect.
        switch (msgType) {
            case 0x41:
                try {
                    byte[] decrypted = EcKeyBundle.decryptAes(encKey, macKey, data);
                    msg = "onNotification: 0x41 decrypted " + HexUtil.toHex(decrypted);
                    // a 0x41 reply that decrypts under the session keys completes authentication
                    authenticated = true;
                } catch (Exception e) {
                    // decryption failures are ignored
                }
                break;
            case 0x42:
                try {
                    // In 0x42 notifications the first two bytes are skipped before decryption.
                    // Data shorter than two bytes makes copyOfRange throw, and the catch below
                    // absorbs that.
                    byte[] body = Arrays.copyOfRange(data, 2, data.length);
                    byte[] decrypted = EcKeyBundle.decryptAes(encKey, macKey, body);
                    msg = "onNotification: 0x42 decrypted " + HexUtil.toHex(decrypted);
                } catch (Exception e) {
                    // decryption failures are ignored
                }
                break;
            case 0x43:
                try {
                    byte[] decrypted = EcKeyBundle.decryptAes(encKey, macKey, data);
                    msg = "onNotification: 0x43 decrypted " + HexUtil.toHex(decrypted);
                } catch (Exception e) {
                    // decryption failures are ignored
                }
                break;
            case 0x44:
                try {
                    byte[] decrypted = EcKeyBundle.decryptAes(encKey, macKey, data);
                    msg = "onNotification: 0x44 decrypted " + HexUtil.toHex(decrypted);
                } catch (Exception e) {
                    // decryption failures are ignored
                }
                break;
        }
    }

    @Override
    public void onHandshakeKeys(RxBleConnection connection, SignedKeyRecord signed, byte[] encKey, byte[] macKey) {
        // first 13 bytes of the derived key
        byte[] derivedKey = EcKeyBundle.deriveKey(HexUtil.concat(), encKey, macKey);
        byte[] keyPrefix = Arrays.copyOfRange(derivedKey, 0, 13);
        // The 13-byte prefix is encrypted with the base class's encryptPayload and the result is
        // cut to its first 16 bytes. copyOfRange pads with zero bytes if the encrypted output is
        // shorter.
        byte[] enc = encryptPayload(HexUtil.concat(new byte[]{}, keyPrefix));
        enc = Arrays.copyOfRange(enc, 0, 16);
        // The written value is the command byte 0x40 followed by the 16 encrypted bytes, 17 bytes
        // in all.
        WritePayload payload = new WritePayload(0x40, enc);

        // The subscription is not kept and both success handlers do nothing, so the only lasting
        // effect of the write is an error recorded by logError.
        connection.writeCharacteristic(writeUuid, payload.toBytes())
                .doOnNext(LockAuthOperation::handleWriteResponse)
                .subscribe(LockAuthOperation::checkLongWriteSupport, this::logError);
    }

    private static void checkLongWriteSupport(byte[] bytes) {
    }

    private static void handleWriteResponse(byte[] b) {
    }

    private void logError(Throwable throwable) {
        // Only the message text is kept; the original throwable and its stack trace are not.
        this.error = new RuntimeException(throwable.getMessage());
    }

    @Override
    public boolean isFinished() {
        // A handshake whose 0x41 confirmation never arrives, or never decrypts, never counts as
        // finished.
        return super.isFinished() && authenticated;
    }

    /**
     * Set only in onMessage after a 0x41 decrypts, and never reset.
     */
    private boolean authenticated;
}
