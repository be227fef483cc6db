/*
 * Runs the signed key exchange that starts each lock command, then leaves the subclass to send the
 * command itself. run keeps the connection and sends the device's version, IV, MAC, certificate
 * and signature as one long write, and replies then arrive through withResponse. A type-8 reply
 * holds a signed key record that is checked against the device public key, and the shared secret
 * is hashed into encKey and macKey for onHandshakeKeys. Other reply types go to onMessage, and a
 * stored error is thrown by the callable from createOperationCallable.
 */
package com.eltetia.android.ota_client.firmware_update;

import android.util.TimingLogger;

import app.ble.core.BleUuids;
import ble.hex.HexUtil;
import app.ble.core.ConnectionOperation;
import app.ble.core.EcKeyBundle;
import app.ble.core.LockOperation;
import app.ble.core.SignedKeyRecord;
import app.ble.core.WritePayload;

import com.polidea.rxandroidble.RxBleConnection;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import rx.Observable;

public abstract class BaseLockHandshake extends LockOperation implements ConnectionOperation {
    TimingLogger timingLogger;
    private static final String TAG = BaseLockHandshake.class.getCanonicalName();
    /**
     * Set by run and handed to onHandshakeKeys, so subclasses write their commands on the same
     * connection.
     */
    private RxBleConnection connection;
    /**
     * Set when the signature check fails; the callable from createOperationCallable throws it.
     */
    protected RuntimeException error;
    /**
     * encKey and macKey stay null until a type-8 reply passes verification, and encryptPayload and
     * the subclasses' decrypts depend on them.
     */
    protected byte[] encKey;
    private boolean handshakeDone;
    /**
     * Pause in milliseconds that some subclasses insert after each command write.
     */
    protected int delayMs = 200;
    protected EcKeyBundle deviceInfo;
    protected byte[] macKey;
    private UUID characteristicUuid = BleUuids.characteristicUuid;

    public abstract void onError(Exception exc);

    public abstract void onHandshakeKeys(RxBleConnection rxBleConnection, SignedKeyRecord signedKeyRecord, byte[] encKey, byte[] macKey);

    public abstract void onMessage(int msgType, byte[] data);

    public BaseLockHandshake(EcKeyBundle ecKeyBundle) {
        this.deviceInfo = ecKeyBundle;
        new WritePayload(0, buildPacket1());
        new WritePayload(1, buildPacket2());
        new WritePayload(2, buildPacket3());
        new WritePayload(3, buildPacket4());
        new WritePayload(4, buildPacket5());
        new WritePayload(5, buildPacket6());
        new WritePayload(6, buildPacket7());
        new WritePayload(7, buildPacket8());
    }

    public BaseLockHandshake(EcKeyBundle ecKeyBundle, int i) {
        this(ecKeyBundle);
    }

    private void markHandshakeDone(int type) {
        if (type == 8) {
            this.handshakeDone = true;
        }
    }

    private void deriveSessionKeys(SignedKeyRecord signedKeyRecord) {
        // The digest covers the shared secret for the lock's public key, the record checksum and
        // the first 16 bytes of the device signature. Its first 16 bytes become encKey and the
        // next 16 become macKey.
        byte[] sha256 = EcKeyBundle.sha256(HexUtil.concat(this.deviceInfo.ecdhSecret(signedKeyRecord.getPublicKey()), signedKeyRecord.getChecksum(), Arrays.copyOfRange(this.deviceInfo.getSignature(), 0, 16)));
        if (sha256 != null) {
            this.encKey = Arrays.copyOfRange(sha256, 0, 16);
            this.macKey = Arrays.copyOfRange(sha256, 16, 32);
            onHandshakeKeys(this.connection, signedKeyRecord, this.encKey, this.macKey);
            return;
        }
        onError(new RuntimeException("failed to get digest"));
    }

    private byte[] buildPacket1() {
        return HexUtil.concat(new byte[]{this.deviceInfo.getVersion()}, this.deviceInfo.getIv(), this.deviceInfo.getMac(), Arrays.copyOfRange(this.deviceInfo.getCertificate(), 0, 10));
    }

    private byte[] buildPacket2() {
        return HexUtil.concat(Arrays.copyOfRange(this.deviceInfo.getCertificate(), 10, 30));
    }

    private byte[] buildPacket3() {
        return HexUtil.concat(Arrays.copyOfRange(this.deviceInfo.getCertificate(), 29, 49));
    }

    private byte[] buildPacket4() {
        return HexUtil.concat(Arrays.copyOfRange(this.deviceInfo.getCertificate(), 48, 64), Arrays.copyOfRange(this.deviceInfo.getSignature(), 0, 4));
    }

    private byte[] buildPacket5() {
        return HexUtil.concat(Arrays.copyOfRange(this.deviceInfo.getSignature(), 3, 23));
    }

    private byte[] buildPacket6() {
        return HexUtil.concat(Arrays.copyOfRange(this.deviceInfo.getSignature(), 22, 42));
    }

    private byte[] buildPacket7() {
        return HexUtil.concat(Arrays.copyOfRange(this.deviceInfo.getSignature(), 41, 61));
    }

    private byte[] buildPacket8() {
        return HexUtil.concat(Arrays.copyOfRange(this.deviceInfo.getSignature(), 60, 64));
    }

    private boolean isHandshakeDone() {
        return this.handshakeDone;
    }

    @Override
    public LockOperation withResponse(byte[] response) {
        // The first byte is the message type, read unsigned, so 0x08 gives 8 and 0xFF gives 255.
        // The rest is the payload.
        int type = response[0] & 0xff;
        if (type == 8) {
            this.timingLogger.addSplit("response " + type);
            // handshakeDone is set before the signature check, so isFinished on this class turns
            // true even when verification fails. The failure then surfaces through error.
            markHandshakeDone(type);
            byte[] concat = HexUtil.concat(Arrays.copyOfRange(response, 1, response.length));
            if (isHandshakeDone()) {
                this.timingLogger.dumpToLog();
                SignedKeyRecord record = SignedKeyRecord.parse(concat);
                // The record's signed data must verify against the device's own public key.
                // Otherwise no keys are derived and onHandshakeKeys is never called.
                if (!EcKeyBundle.verifySignature(record.getSignedData(), record.getSignature(), this.deviceInfo.getPublicKey())) {
                    this.error = new RuntimeException("Handshake failed");
                    onError(this.error);
                    return this;
                }
                deriveSessionKeys(record);
            }
        } else {
            onMessage(type, Arrays.copyOfRange(response, 1, response.length));
        }
        return this;
    }

    /**
     * Must run before withResponse, which uses the timingLogger created here. The single buffer is
     * a 0 byte, the version byte, then the IV, MAC, full certificate and full signature. If the
     * lock grants an MTU of 180, the batches are 177 bytes.
     */
    @Override
    public Observable<byte[]> run(RxBleConnection rxBleConnection, Observable<byte[]> observable) {
        this.connection = rxBleConnection;
        this.timingLogger = new TimingLogger("TimingTag", "handshake");
        byte[] concat = HexUtil.concat(new byte[]{0, this.deviceInfo.getVersion()}, this.deviceInfo.getIv(), this.deviceInfo.getMac(), this.deviceInfo.getCertificate(), this.deviceInfo.getSignature());
        // Batches are sized to whatever MTU the request for 180 yields, less the 3-byte ATT header.
        return this.connection.requestMtu(180)
                .flatMap(mtu -> this.connection.createNewLongWriteBuilder().setCharacteristicUuid(this.characteristicUuid)
                        .setMaxBatchSize(mtu - 3).setBytes(concat).build());
    }

    @Override
    public boolean isFinished() {
        return isHandshakeDone();
    }

    /**
     * Checks a status reply: it must decrypt to two zero status bytes followed by the first 14
     * bytes of SHA-256(status, encKey, macKey). Returns null when it does, else the error to keep.
     */
    protected RuntimeException checkStatusReply(byte[] reply) {
        // A decrypted reply shorter than two bytes makes copyOfRange throw, and the catch turns
        // this into an error carrying the exception's message. For a 16-byte reply, bytes 0 and 1
        // are the status and bytes 2 to 15 must match the hash prefix.
        try {
            byte[] decryptAes = EcKeyBundle.decryptAes(this.encKey, this.macKey, reply);
            boolean isSuccess = ResponseChecker.isSuccess(decryptAes);
            boolean equals = Arrays.equals(Arrays.copyOfRange(EcKeyBundle.sha256(HexUtil.concat(Arrays.copyOfRange(decryptAes, 0, 2), this.encKey, this.macKey)), 0, 14), Arrays.copyOfRange(decryptAes, 2, decryptAes.length));
            return isSuccess && equals ? null : new RuntimeException("Received FAILED response from lock");
        } catch (Exception e) {
            return new RuntimeException(e.getMessage());
        }
    }

    /**
     * On failure this prints the stack trace and returns null, so a caller that slices the result
     * with copyOfRange gets a NullPointerException.
     */
    protected byte[] encryptPayload(byte[] data) {
        try {
            return EcKeyBundle.encryptAes(this.encKey, this.macKey, data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The callable reads error when it is invoked, not when it is created, so a failure recorded
     * in between is still thrown.
     */
    @Override
    public Callable<LockOperation> createOperationCallable() {
        return () -> {
            if (this.error != null) {
                throw this.error;
            }
            return this;
        };
    }
}
