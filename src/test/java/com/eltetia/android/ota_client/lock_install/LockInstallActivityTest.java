/*
 * Runs LockInstallActivity against a MockWebServer that serves the project list and one firmware
 * file, and against the StandInLock's update module. The activity fetches the list, downloads the
 * file for its hardware, puts the lock into update mode and cycles Bluetooth, then uploads the
 * file once the lock advertises again. runToModuleUpload sends the Bluetooth state broadcasts and
 * the advertisement that the activity waits for. The tests cover a full install with reuse of the
 * earlier download, no matching project, three network failures and an error code from the module.
 */
package com.eltetia.android.ota_client.lock_install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.eltetia.android.ota_client.LockTestSupport;
import com.eltetia.android.ota_client.standin.StandInLock;
import com.eltetia.secure.otaclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class LockInstallActivityTest {
    /**
     * There are two projects for hardware 12, but the server only serves 33.bin, so a finished
     * install shows that version 33 was the one chosen.
     */
    static final String PROJECTS = "<Projects><Hardware HWVersion=\"12\">"
            + "<Project Name=\"LKTHTL\" SWVersion=\"31\"><MCUCodeURL>https://tools.vendor.example/fw/31.bin</MCUCodeURL></Project>"
            + "<Project Name=\"LKTHTL\" SWVersion=\"33\"><MCUCodeURL>https://tools.vendor.example/fw/33.bin</MCUCodeURL></Project>"
            + "</Hardware></Projects>";

    private final MockWebServer server = new MockWebServer();
    private final byte[] firmware = new byte[300];
    private LockTestSupport support;
    private boolean serverFails;
    private String projects = PROJECTS;

    @Before
    public void setUp() throws Exception {
        // With a fixed seed, the 300 firmware bytes are the same on every run.
        new Random(7).nextBytes(firmware);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // While serverFails is set, every request, for the list or the firmware, gets a
                // 500.
                if (serverFails) {
                    return new MockResponse().setResponseCode(500);
                }
                if (request.getPath().endsWith("projects.xml")) {
                    return new MockResponse().setBody(projects);
                }
                // Any other path, including 31.bin and missing.bin, gets a 404.
                return request.getPath().equals("/fw/33.bin")
                        ? new MockResponse().setBody(new Buffer().write(firmware)) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The app reads the server's base address from this system property; tearDown clears it so
        // it does not carry over into other tests.
        System.setProperty("firmware.server", server.url("/").toString());
        support = new LockTestSupport();
        support.connector();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("firmware.server");
        server.shutdown();
    }

    private ActivityController<LockInstallActivity> install() {
        return Robolectric.buildActivity(LockInstallActivity.class,
                LockInstallActivity.createHardwareIntent(support.app, support.lockItem(), 1, 2, 3, 1, false)).setup();
    }

    private String state(LockInstallActivity activity) {
        return ((TextView) activity.findViewById(R.id.install_state)).getText().toString();
    }

    /** Plays the phone's part of the Bluetooth cycle and the lock's advertising afterwards. */
    private void runToModuleUpload() {
        // The activity turns Bluetooth off after putting the lock into update mode. The test then
        // announces the off state, waits for the adapter to be enabled again and announces the on
        // state.
        LockTestSupport.waitFor(() -> support.lock.updateMode && !BluetoothAdapter.getDefaultAdapter().isEnabled());
        support.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        LockTestSupport.waitFor(() -> BluetoothAdapter.getDefaultAdapter().isEnabled());
        support.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        LockTestSupport.waitFor(StandInLock::isScanning);
        // The lock advertises again only once the new scan runs, which lets the activity reconnect
        // and upload.
        support.lock.advertise(LockTestSupport.SIGNATURE, -50);
    }

    @Test
    public void installsTheServedFirmwareOnTheModuleAndReusesTheCache() {
        ActivityController<LockInstallActivity> controller = install();
        runToModuleUpload();
        // The upload is done once the module holds a non-empty file, which is then compared byte
        // for byte with the served firmware.
        LockTestSupport.waitFor(() -> support.lock.module.file.length > 0);
        assertArrayEquals(firmware, support.lock.module.file);
        LockInstallActivity activity = controller.get();
        LockTestSupport.waitFor(() -> activity.getString(R.string.install_finished).equals(state(activity)));
        // The request count is taken after the first install. The second install must add none, so
        // the list and firmware are reused from the earlier download.
        int requests = server.getRequestCount();
        controller.pause().stop().destroy();

        // Resetting the lock's update mode and module file lets the second install go through the
        // same steps.
        support.lock.updateMode = false;
        support.lock.module.file = new byte[0];
        install();
        runToModuleUpload();
        LockTestSupport.waitFor(() -> support.lock.module.file.length > 0);
        assertArrayEquals(firmware, support.lock.module.file);
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void aLockWithNoMatchingProjectGetsTheNotFoundMessage() {
        LockInstallActivity activity = Robolectric.buildActivity(LockInstallActivity.class,
                LockInstallActivity.createHardwareIntent(support.app, support.lockItem(), 1, 2, 5, 0, false)).setup().get();
        LockTestSupport.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.could_not_find_installable_software), ShadowToast.getTextOfLatestToast());
    }

    private void assertAsksForInternet() {
        LockInstallActivity activity = install().get();
        String message = activity.getString(R.string.enable_internet);
        LockTestSupport.waitFor(() -> message.equals(((TextView) activity.findViewById(R.id.install_error_message)).getText().toString()));
    }

    @Test
    public void aServerErrorABadProjectListOrAFailedDownloadAsksForInternet() {
        serverFails = true;
        assertAsksForInternet();
        serverFails = false;
        // First a list with no Hardware entry, then a list that points at a file returning 404;
        // like the server error, both end on the enable-internet message.
        projects = "<Projects><Software/></Projects>";
        assertAsksForInternet();
        projects = PROJECTS.replace("33.bin", "missing.bin");
        assertAsksForInternet();
    }

    @Test
    public void aModuleErrorCodeShowsItsLabel() {
        // The module reports this code, and the screen shows it together with its label.
        support.lock.module.errorCode = "E038";
        LockInstallActivity activity = install().get();
        runToModuleUpload();
        LockTestSupport.waitFor(() -> "E038 (File not open)".equals(((TextView) activity.findViewById(R.id.install_error_message)).getText().toString()));
    }
}
