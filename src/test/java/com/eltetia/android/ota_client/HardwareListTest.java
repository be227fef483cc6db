/*
 * Parses a project list from an in-memory XML stream with ProjectListFetcher.parseProjectList and
 * checks that HardwareList gives no project for hardware that is not in the list.
 */
package com.eltetia.android.ota_client;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HardwareListTest {
    static final String PROJECTS = "<Projects>"
            + "<Hardware HWVersion=\"12\">"
            + "<Project Name=\"LKTHTL\" SWVersion=\"33\"><MCUCodeURL>https://tools.vendor.example/fw/33.bin</MCUCodeURL></Project>"
            + "</Hardware></Projects>";

    @Test
    public void hardwareThatIsNotListedHasNoProject() throws Exception {
        HardwareList list = new HardwareList(ProjectListFetcher.parseProjectList(
                new ByteArrayInputStream(PROJECTS.getBytes(StandardCharsets.UTF_8))));
        // The list only has HWVersion 12, so these arguments match nothing; the lookup still
        // returns an object, and only its getProject is null.
        assertNull(list.findHardwareProject(9, 9, 3, 1).getProject());
    }
}
