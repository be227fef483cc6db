package com.eltetia.android.ota_client.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.core.BleUuids;
import app.ble.core.EcKeyBundle;
import ble.hex.HexUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyAgreement;

/**
 * Stand-in for a door lock, a device that can't be had here. It drives Robolectric's Bluetooth
 * shadows: it advertises manufacturer id 533 with a record whose masked signature matches the
 * key it issued, accepts the GATT connection, answers the handshake with a key record signed by
 * its issuer, derives the same session keys as the phone and answers each command, keeping what
 * the writes change (properties, room, clock, access windows, log) so that a later read returns it.
 * Once switched into update mode, connections reach its module.
 */
public class StandInLock {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int HANDSHAKE_LENGTH = 162;

    public final String mac;
    /** The two property blocks, 18 bytes each, as LockProperties.fromBytes reads them. */
    public final byte[] first = new byte[18];
    public final byte[] second = new byte[18];
    /** Log entries, 15 bytes each (index, key, date, status), oldest first. */
    public final List<byte[]> log = new ArrayList<>();
    public final Map<Integer, byte[]> accessWindows = new HashMap<>();
    public long clockSeconds;
    public boolean deadbolt;
    public boolean failReplies;
    public boolean updateMode;
    public int opened;
    /** What the lock becomes in update mode. */
    public final StandInModule module = new StandInModule();

    private final SecureRandom random = new SecureRandom();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final KeyPair issuer;
    private final KeyPair lockKeys;
    private byte[] encKey;
    private byte[] macKey;
    private byte[] pending;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public StandInLock(String mac) throws Exception {
        this.mac = mac;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        issuer = generator.generateKeyPair();
        lockKeys = generator.generateKeyPair();
        first[0] = 0x12; // hardware type 1, version 2
        first[1] = 0x31; // software type 3, version 1
        first[2] = 7;    // hotel
        first[3] = 9;    // property
        first[4] = 1;    // building
        first[5] = 2;    // floor
        first[7] = (byte) 204; // room
        for (int i = 0; i < 5; i++) {
            first[9 + 2 * i] = (byte) (i + 1);
        }
        second[0] = 16;  // power
        second[1] = 44;  // open pulse 300
        second[2] = 1;
        second[3] = 5;   // open time
        second[5] = 20;  // close pulse
        second[7] = 3;   // extra time
        second[9] = 10;  // NFC poll
        second[12] = 0x21; // NFC version
        second[14] = 6;  // accessible hours
        second[15] = 22;
        for (int i = 0; i < 12; i++) {
            addLogEntry(i % 2 == 0 ? 0x30 : 0x4B);
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /**
     * Issues a phone key for this lock's issuer, in EcKeyBundle's layout, with the given 6-byte
     * beacon signature.
     */
    public String issueKey(byte[] beaconSignature) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair phone = generator.generateKeyPair();
        byte[] head = HexUtil.concat(new byte[]{1}, beaconSignature);
        byte[] iv = randomBytes(16);
        byte[] mac = randomBytes(16);
        byte[] certificate = raw((ECPublicKey) phone.getPublic());
        byte[] signature = sign(HexUtil.concat(new byte[]{1}, iv, mac, certificate));
        byte[] privateKey = unsigned32(((ECPrivateKey) phone.getPrivate()).getS());
        return HexUtil.toHex(HexUtil.concat(head, iv, mac, certificate, signature, privateKey,
                raw((ECPublicKey) issuer.getPublic())));
    }

    /** Delivers one advertisement to every scan that RxAndroidBle has running, new API or legacy. */
    public void advertise(byte[] beaconSignature, int rssi) {
        byte[] mask = randomBytes(6);
        byte[] data = randomBytes(25);
        for (int i = 0; i < 6; i++) {
            data[1 + i] = (byte) (beaconSignature[i] ^ mask[i]);
            data[14 + i] = mask[i];
        }
        byte[] record = HexUtil.concat(new byte[]{2, 1, 6, 28, (byte) 0xFF, 0x15, 0x02}, data);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** Whether a scan is running, through either API. */
    public static boolean isScanning() {
        return !scanCallbacks().isEmpty() || !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    public static List<ScanCallback> scanCallbacks() {
        return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    public void addLogEntry(int status) {
        int index = log.size();
        byte[] entry = ByteBuffer.allocate(15).putShort((short) index).put(randomBytes(8))
                .putInt((int) (System.currentTimeMillis() / 1000 - 1483228800L - 3600L * (20 - index)))
                .put((byte) status).array();
        log.add(entry);
        second[16] = (byte) log.size();
        second[17] = (byte) (log.size() >> 8);
    }

    private void onConnect(BluetoothGatt newGatt) {
        if (updateMode) {
            module.onConnect(newGatt, mac);
            return;
        }
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(BleUuids.serviceUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUuids.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        shadow.setGattCallback(new ForwardingCallback(app) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(g, characteristic, status);
                byte[] value = characteristic.getValue().clone();
                main.post(() -> onWrite(value));
            }
        });
        main.post(() -> shadow.notifyConnection(mac));
    }

    private void onWrite(byte[] value) {
        try {
            if (pending != null || value[0] == 0) {
                pending = HexUtil.concat(pending, value);
                if (pending.length >= HANDSHAKE_LENGTH) {
                    byte[] message = pending;
                    pending = null;
                    handshake(message);
                }
                return;
            }
            byte[] data = Arrays.copyOfRange(value, 1, value.length);
            switch (value[0]) {
                case 20:
                case 21:
                    passcode(value[0], data);
                    break;
                case 50:
                    System.arraycopy(decrypt(data), 0, first, 2, 16);
                    break;
                case 51:
                    writeSecond(decrypt(data));
                    break;
                case 52:
                    clockSeconds = ByteBuffer.wrap(decrypt(data)).getInt() + 1410000000L;
                    status(63, 0);
                    break;
                case 53:
                    byte[] room = decrypt(data);
                    System.arraycopy(room, 0, first, 2, 6);
                    status(63, 0);
                    break;
                case 55:
                    byte[] window = decrypt(data);
                    accessWindows.put((int) window[0], window);
                    status(63, 0);
                    break;
                case 64:
                    request(decrypt(data));
                    break;
                default:
                    // 48 (command key) and 49 (seed) need no answer
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handshake(byte[] message) throws Exception {
        byte[] certificate = Arrays.copyOfRange(message, 34, 98);
        byte[] signature = Arrays.copyOfRange(message, 98, 162);
        if (!EcKeyBundle.verifySignature(Arrays.copyOfRange(message, 1, 98), signature, raw((ECPublicKey) issuer.getPublic()))) {
            return; // not one of this issuer's phones: no answer
        }
        byte[] lockPublic = raw((ECPublicKey) lockKeys.getPublic());
        byte[] checksum = randomBytes(16);
        byte[] record = HexUtil.concat(lockPublic, checksum, sign(HexUtil.concat(lockPublic, checksum)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(lockKeys.getPrivate());
        agreement.doPhase(publicKey(certificate), true);
        byte[] keys = EcKeyBundle.sha256(HexUtil.concat(agreement.generateSecret(), checksum, Arrays.copyOfRange(signature, 0, 16)));
        encKey = Arrays.copyOfRange(keys, 0, 16);
        macKey = Arrays.copyOfRange(keys, 16, 32);
        notifyApp(HexUtil.concat(new byte[]{8}, record));
    }

    /**
     * Takes the app's write of block 51 into the layout that a read returns: NFC poll and extra
     * time swap places, switches move to 13 and hours to 14-15; 11-12 (NFC version) and the log
     * index keep their values.
     */
    private void writeSecond(byte[] written) {
        System.arraycopy(written, 0, second, 0, 7);
        System.arraycopy(written, 7, second, 9, 2);
        System.arraycopy(written, 9, second, 7, 2);
        second[13] = written[11];
        System.arraycopy(written, 12, second, 14, 2);
    }

    /** Type 20 opens the lock, type 21 switches it into update mode; both answer type 19. */
    private void passcode(int type, byte[] data) throws Exception {
        byte[] derived = decrypt(Arrays.copyOfRange(data, 0, 16));
        byte[] passcode = trimZeros(decrypt(Arrays.copyOfRange(data, 16, 32)));
        byte[] seed = decrypt(Arrays.copyOfRange(data, 32, 48));
        byte[] expected = Arrays.copyOf(EcKeyBundle.deriveKey(HexUtil.concat(passcode, seed), encKey, macKey), 16);
        if (!Arrays.equals(derived, expected)) {
            status(19, 1);
        } else if (type == 20 && deadbolt) {
            status(19, 2);
        } else {
            if (type == 20) {
                opened++;
                addLogEntry(0x30);
            } else {
                updateMode = true;
            }
            status(19, 0);
        }
    }

    private void request(byte[] request) throws Exception {
        switch (request[0]) {
            case 66:
                notifyApp(HexUtil.concat(new byte[]{66, first[0], first[1]}, encrypt(Arrays.copyOfRange(first, 2, 18))));
                break;
            case 67:
                notifyApp(HexUtil.concat(new byte[]{67, second[16], second[17]}, encrypt(Arrays.copyOfRange(second, 0, 16))));
                break;
            case 68:
                int index = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
                notifyApp(HexUtil.concat(new byte[]{68, request[1], request[2]}, encrypt(log.get(index))));
                break;
            default:
        }
    }

    /** A verified status: two status bytes and 14 bytes of SHA-256(status, keys), encrypted. */
    private void status(int type, int code) throws Exception {
        byte[] status = failReplies ? new byte[]{1, 1} : new byte[]{(byte) (code == 0 ? 0 : 1), (byte) code};
        byte[] check = Arrays.copyOf(EcKeyBundle.sha256(HexUtil.concat(status, encKey, macKey)), 14);
        notifyApp(HexUtil.concat(new byte[]{(byte) type}, encrypt(HexUtil.concat(status, check))));
    }

    private void notifyApp(byte[] bytes) {
        notifyCharacteristic.setValue(bytes);
        app.onCharacteristicChanged(gatt, notifyCharacteristic);
    }

    private byte[] encrypt(byte[] data) throws Exception {
        return EcKeyBundle.encryptAes(encKey, macKey, data);
    }

    private byte[] decrypt(byte[] data) throws Exception {
        return EcKeyBundle.decryptAes(encKey, macKey, data);
    }

    private byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign((PrivateKey) issuer.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] trimZeros(byte[] bytes) {
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(bytes, end);
    }

    private static byte[] raw(ECPublicKey key) {
        ECPoint point = key.getW();
        return HexUtil.concat(unsigned32(point.getAffineX()), unsigned32(point.getAffineY()));
    }

    private static byte[] unsigned32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    private java.security.PublicKey publicKey(byte[] raw) throws Exception {
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)), new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, ((ECPublicKey) issuer.getPublic()).getParams()));
    }

    /** Hands every GATT callback on to the app's. */
    static class ForwardingCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        ForwardingCallback(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            target.onMtuChanged(g, mtu, status);
        }
    }
}
