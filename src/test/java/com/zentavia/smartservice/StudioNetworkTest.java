/*
 * Tests how the Wi-Fi SSID chooses the API base. On SmartOrder-2 the login's cloud query goes
 * through the /api/ path. On SANYWORK001 the app counts as a dev user, and its debug API URL
 * becomes a fixed studio address; with any other SSID the URL it is given is kept.
 */
package com.zentavia.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The studio's networks lead the app to the dev API. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StudioNetworkTest {

    @Rule
    public final Tablet tablet = new Tablet();

    @Test
    public void onSmartOrder2TheLoginGoesThroughTheDevBase() throws Exception {
        tablet.openStore();
        // The SSID is given in quotes, the form WifiInfo.getSSID uses for a UTF-8 network name.
        GlobalParam app = tablet.startApp("\"SmartOrder-2\"", "127.0.0.1");
        tablet.startBoard();

        assertTrue(Tablet.waitFor(() -> app.getUserId() == Tablet.USER_ID, 10000));
        // The first path recorded is the login's query, so it shows which base the app used.
        assertEquals("/api/get_display_host.php", tablet.cloud.paths.get(0));
    }

    @Test
    public void onSanywork001TheStudioAddressIsTakenAndElsewhereTheGivenOne() throws Exception {
        GlobalParam app = tablet.startApp("SANYWORK001", "127.0.0.1");
        assertTrue(app.isDevUser());
        assertEquals("http://192.168.1.22:100/", app.getDebugApiUrl("http://dev.tableservice.example/api/"));

        // The same application object is returned again; only the Wi-Fi info changes, and both
        // results follow it.
        app = tablet.startApp("Restaurant", "127.0.0.1");
        assertFalse(app.isDevUser());
        assertEquals("http://dev.tableservice.example/api/", app.getDebugApiUrl("http://dev.tableservice.example/api/"));
    }
}
