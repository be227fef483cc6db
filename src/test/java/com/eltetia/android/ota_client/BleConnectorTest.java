package com.eltetia.android.ota_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.core.LockOperation;
import ble.devices.HasMacAddress;

import com.eltetia.android.ota_client.lock_details.LockProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BleConnectorTest {
    private LockTestSupport support;
    private BleConnector connector;

    /** Collects the outcome of one lock operation. */
    static class Outcome implements LockOperation.Listener {
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void onLockSuccess(HasMacAddress lockWrapper) {
            result.set(lockWrapper);
        }

        @Override
        public void onError2(Throwable throwable) {
            result.set(throwable);
        }

        Object await() {
            LockTestSupport.waitFor(() -> result.get() != null);
            return result.get();
        }
    }

    @Before
    public void setUp() throws Exception {
        support = new LockTestSupport();
        connector = support.connector();
    }

    private LockProperties readConfig() {
        AtomicReference<LockProperties> details = new AtomicReference<>();
        Outcome outcome = new Outcome();
        connector.sendSetupCode(support.lockItem(), details::set, outcome, () -> { });
        assertTrue(outcome.await() instanceof HasMacAddress);
        return details.get();
    }

    @Test
    public void readsTheLockConfiguration() {
        LockProperties properties = readConfig();
        assertEquals(204, properties.getRoomNumber());
        assertEquals(1, properties.getHwType());
        assertEquals(2, properties.getFloorNumber());
        assertEquals(12, properties.getLatestLogEntry());
        assertEquals("300", properties.getOpenPulseString());
    }

    @Test
    public void writesAConfigurationThatReadsBack() {
        Outcome outcome = new Outcome();
        connector.sendLockDetails(support.lockItem(), readConfig().withRoomNumber(321).withNfcPoll(42), outcome, () -> { });
        assertTrue(outcome.await() instanceof HasMacAddress);
        LockProperties read = readConfig();
        assertEquals(321, read.getRoomNumber());
        assertEquals("42", read.getNfcPollString());
    }

    @Test
    public void setsTheLockClock() {
        Outcome outcome = new Outcome();
        connector.readKeyData(support.lockItem(), outcome, () -> { });
        assertTrue(outcome.await() instanceof HasMacAddress);
        assertTrue(Math.abs(support.lock.clockSeconds - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void opensTheLockAndReportsTheDeadbolt() {
        Outcome outcome = new Outcome();
        connector.readLockInfo(support.app, support.lockItem(), outcome);
        assertTrue(outcome.await() instanceof HasMacAddress);
        assertEquals(1, support.lock.opened);

        support.lock.deadbolt = true;
        Outcome refused = new Outcome();
        connector.readLockInfo(support.app, support.lockItem(), refused);
        Object error = refused.await();
        assertEquals(2, ((com.eltetia.android.ota_client.error.LockResponseException) error).getCode());
    }

    @Test
    public void switchesTheLockIntoUpdateMode() {
        Outcome outcome = new Outcome();
        connector.sendPhone(support.app, support.lockItem(), outcome);
        assertTrue(outcome.await() instanceof HasMacAddress);
        assertTrue(support.lock.updateMode);
    }

    @Test
    public void writesACardAccessWindow() {
        Outcome outcome = new Outcome();
        byte[] uid = {4, 1, 2, 3, 4, 5, 6};
        connector.sendAccessWindow(support.lockItem(), uid, new java.util.Date(1_800_000_000_000L), new java.util.Date(1_800_086_400_000L), 3, outcome);
        assertTrue(outcome.await() instanceof HasMacAddress);
        byte[] window = support.lock.accessWindows.get(3);
        assertEquals(4, window[1]);
        assertEquals(1_800_000_000, java.nio.ByteBuffer.wrap(window, 8, 4).getInt());
    }

    @Test
    public void readsAPageOfTheAccessLogNewestFirst() {
        java.util.List<byte[]> entries = new java.util.ArrayList<>();
        AtomicReference<Integer> progress = new AtomicReference<>();
        connector.sendLicense(support.lockItem(), 12, 8, new com.eltetia.android.ota_client.firmware_update.LogReader.LogListener() {
            @Override
            public void onEntry(byte[] entry) {
                entries.add(entry);
            }

            @Override
            public void onProgress(int latestEntry) {
                progress.set(latestEntry);
            }
        });
        LockTestSupport.waitFor(() -> progress.get() != null);
        assertEquals(4, (int) progress.get());
        assertEquals(8, entries.size());
        assertEquals(11, entries.get(0)[1]);
        assertEquals(4, entries.get(7)[1]);
    }

    @Test
    public void aReplyThatFailsVerificationReachesOnError2() {
        support.lock.failReplies = true;
        Outcome outcome = new Outcome();
        connector.readKeyData(support.lockItem(), outcome, () -> { });
        assertTrue(outcome.await() instanceof RuntimeException);
    }

    @Test
    public void scanFindsOnlyLocksThatTheKeyMatches() {
        java.util.List<String> found = new java.util.ArrayList<>();
        connector.addScanListener((address, rssi) -> found.add(address + " " + rssi));
        connector.startScan();
        LockTestSupport.waitFor(() -> com.eltetia.android.ota_client.standin.StandInLock.isScanning());
        support.lock.advertise(new byte[]{9, 9, 9, 9, 9, 9}, -70);
        support.lock.advertise(LockTestSupport.SIGNATURE, -60);
        LockTestSupport.waitFor(() -> !found.isEmpty());
        connector.stopScan();
        assertEquals(java.util.Collections.singletonList(LockTestSupport.LOCK_MAC + " -60"), found);
    }

    @Test
    public void scanForDeviceGivesTheLockWithThatAddress() {
        AtomicReference<String> device = new AtomicReference<>();
        rx.Subscription subscription = connector.scanForDevice(LockTestSupport.LOCK_MAC).subscribe(d -> device.set(d.getMacAddress()));
        LockTestSupport.waitFor(() -> com.eltetia.android.ota_client.standin.StandInLock.isScanning());
        support.lock.advertise(LockTestSupport.SIGNATURE, -60);
        LockTestSupport.waitFor(() -> device.get() != null);
        subscription.unsubscribe();
        assertEquals(LockTestSupport.LOCK_MAC, device.get());
    }
}
