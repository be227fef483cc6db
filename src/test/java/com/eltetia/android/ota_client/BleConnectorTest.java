/*
 * Runs BleConnector.readKeyData against the StandInLock that LockTestSupport prepares and checks
 * both outcomes of its listener. On success the lock wrapper comes back and the lock's clock has
 * been set. A reply the lock is told to fail arrives as a RuntimeException through onError.
 */
package com.eltetia.android.ota_client;

import static org.junit.Assert.assertTrue;

import app.ble.core.LockOperation;
import ble.devices.HasMacAddress;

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
        /**
         * Holds whichever callback fired last, either the wrapper or the throwable. It is an
         * AtomicReference because the callback may run on another thread than the test thread that
         * polls it.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void onLockSuccess(HasMacAddress lockWrapper) {
            result.set(lockWrapper);
        }

        @Override
        public void onError(Throwable throwable) {
            result.set(throwable);
        }

        Object await() {
            // Returns as soon as either callback has fired; if neither fires within 30 s, waitFor
            // fails the test with "timed out".
            LockTestSupport.waitFor(() -> result.get() != null);
            return result.get();
        }
    }

    @Before
    public void setUp() throws Exception {
        support = new LockTestSupport();
        connector = support.connector();
    }

    @Test
    public void setsTheLockClock() {
        Outcome outcome = new Outcome();
        connector.readKeyData(support.lockItem(), outcome, () -> { });
        assertTrue(outcome.await() instanceof HasMacAddress);
        // Allows up to 60 s between the lock's clock and the phone's time in seconds; with the
        // phone at 1000 s, lock values from 941 to 1059 pass.
        assertTrue(Math.abs(support.lock.clockSeconds - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void aReplyThatFailsVerificationReachesOnError2() {
        support.lock.failReplies = true;
        Outcome outcome = new Outcome();
        connector.readKeyData(support.lockItem(), outcome, () -> { });
        assertTrue(outcome.await() instanceof RuntimeException);
    }
}
