package app.ble.core;

import com.polidea.rxandroidble.RxBleConnection;

import java.util.Arrays;
import java.util.UUID;

public class LockAuthOperation extends SecureConnection {
    private UUID writeUuid;

    protected LockAuthOperation() {
        super(null);
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onMessage(int msgType, byte[] data) {
        String msg = "onNotification:  " + msgType + " " + ByteUtils.toHex(data);
        switch (msgType) {
            case 0x41:
                try {
                    byte[] decrypted = EcKeyBundle.decryptAes(getSessionKey(), getNonce(), data);
                    msg = "onNotification: 0x41 decrypted " + ByteUtils.toHex(decrypted);
                } catch (Exception e) {
                    // decryption failures are ignored
                }
                break;
            case 0x42:
                try {
                    byte[] s1 = Arrays.copyOfRange(data, 2, data.length);
                    byte[] decrypted = EcKeyBundle.decryptAes(getSessionKey(), getNonce(), s1);
                    msg = "onNotification: 0x42 decrypted " + ByteUtils.toHex(decrypted);
                } catch (Exception e) {
                    // decryption failures are ignored
                }
                break;
            case 0x43:
                try {
                    byte[] decrypted = EcKeyBundle.decryptAes(getSessionKey(), getNonce(), data);
                    msg = "onNotification: 0x43 decrypted " + ByteUtils.toHex(decrypted);
                } catch (Exception e) {
                    // decryption failures are ignored
                }
                break;
            case 0x44:
                try {
                    byte[] decrypted = EcKeyBundle.decryptAes(getSessionKey(), getNonce(), data);
                    msg = "onNotification: 0x44 decrypted " + ByteUtils.toHex(decrypted);
                } catch (Exception e) {
                    // decryption failures are ignored
                }
                break;
        }
    }

    @Override
    public void onKeysReady(RxBleConnection connection, SignedKeyRecord signed, byte[] locksKey, byte[] pbk) {
        // first 13 bytes of the derived key
        byte[] dd = EcKeyBundle.deriveKey(ByteUtils.concat(), locksKey, pbk);
        byte[] dk = Arrays.copyOfRange(dd, 0, 13);
        byte[] enc = encrypt(ByteUtils.concat(new byte[]{}, dk));
        enc = Arrays.copyOfRange(enc, 0, 16);
        WritePayload payload = new WritePayload(0x40, enc);

        connection.writeCharacteristic(writeUuid, payload.toBytes())
                .doOnNext(LockAuthOperation::handleWriteResponse)
                .subscribe(LockAuthOperation::checkLongWriteSupport, LockAuthOperation::logError);
    }

    private static void checkLongWriteSupport(byte[] bytes) {
    }

    private static void handleWriteResponse(byte[] b) {
    }

    private static void logError(Throwable throwable) {
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() && authenticated;
    }

    private boolean authenticated;
}
