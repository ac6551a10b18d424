/*
 * Tests of the device login and of the board's two columns. With the store registered, the app
 * learns its user id and POS address from the cloud, asks the POS for its tables and lists the
 * calling ones in two ListViews, each headed by a "Table Status" row. With no store registered, or
 * a Wi-Fi connection without an address, the board keeps only its headers and the POS login is not
 * made.
 */
package com.zentavia.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavia.smartservice.stubs.PosStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The device login, and the call board it leads to. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CallBoardTest {

    @Rule
    public final Tablet tablet = new Tablet();

    @Test
    public void registeredStoreLogsInAndTheBoardAlternatesTablesWithCallsInRed() throws Exception {
        tablet.openStore();
        GlobalParam app = tablet.startApp("Restaurant", "127.0.0.1");
        MainActivity board = tablet.startBoard();

        // The board fills asynchronously after login, so the test waits for the last expected row;
        // Tablet.column marks a row red only when its view has been laid out.
        assertTrue(Tablet.waitFor(() -> Tablet.column(board, R.id.table_listview_1).contains("B1 Calling (red)"), 10000));
        assertEquals(Tablet.USER_ID, app.getUserId());
        assertEquals("127.0.0.1", app.getPosIp());
        // Three calls split two and one, and each list counts its header as a row.
        assertEquals(Arrays.asList("Table Status", "A1 Calling (red)", "B1 Calling (red)"),
                Tablet.column(board, R.id.table_listview_1));
        assertEquals(Arrays.asList("Table Status", "A3 Calling (red)"), Tablet.column(board, R.id.table_listview_2));
        // One open socket shows the WebSocket link was made once after login.
        assertTrue("the WebSocket is open", Tablet.waitFor(() -> tablet.pos.openSockets() == 1, 5000));
    }

    @Test
    public void aScrolledBoardShowsEachCallInRedAndTheHeaderNot() throws Exception {
        // Forty tables, all Calling, each with its own service id, so the board has more rows than
        // fit on screen.
        StringBuilder tables = new StringBuilder("[");
        for (int id = 1; id <= 40; id++) {
            tables.append(id > 1 ? "," : "").append("{\"table_id\":").append(id).append(",\"table_name\":\"T")
                    .append(id).append("\",\"status\":\"Calling\",\"service_id\":").append(id).append("}");
        }
        File tablesFile = File.createTempFile("tables", ".json");
        Files.write(tablesFile.toPath(), tables.append("]").toString().getBytes(StandardCharsets.UTF_8));
        // The default POS server is stopped first, so that only the new one serving this file
        // answers.
        tablet.pos.stop();
        tablet.pos = new PosStub(tablesFile);
        tablet.openStore();
        tablet.startApp("Restaurant", "127.0.0.1");
        MainActivity board = tablet.startBoard();
        ListView list = board.findViewById(R.id.table_listview_1);
        // 21 rows are 20 of the 40 calls plus the header, which shows each column takes half the
        // calls.
        assertTrue(Tablet.waitFor(() -> list.getAdapter().getCount() == 21, 10000));

        // Scrolls to the middle and back to the top; ListView reuses row views, so this checks
        // that a reused header view is not left red and a reused call row does not lose its red.
        for (int position : new int[]{15, 0}) {
            list.setSelection(position);
            // A condition that never holds just runs the main looper for about 300 ms, letting the
            // list lay out.
            Tablet.waitFor(() -> false, 300);
            // Fewer children than rows shows that views really are being reused.
            assertTrue(list.getChildCount() < 21);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView status = list.getChildAt(i).findViewById(R.id.item_status);
                // Position 0 is the header and must not be red; every later position must be.
                assertEquals("row " + (list.getFirstVisiblePosition() + i), list.getFirstVisiblePosition() + i > 0,
                        status.getCurrentTextColor() == Color.RED);
            }
        }
    }

    @Test
    public void unknownStoreLeavesThePosUnsetAndOnlyTheHeaderRows() throws Exception {
        GlobalParam app = tablet.startApp("Restaurant", "127.0.0.1");
        MainActivity board = tablet.startBoard();

        // First waits for the cloud query, then for another second, so a POS request that followed
        // it late would still be caught.
        assertTrue(Tablet.waitFor(() -> tablet.cloud.paths.contains("/get_display_host.php"), 10000));
        Tablet.waitFor(() -> false, 1000);
        // The cloud answers {"user_id":0} for an unknown address, and the app sets no POS address
        // from it.
        assertNull(app.getPosIp());
        assertEquals(Collections.singletonList("Table Status"), Tablet.column(board, R.id.table_listview_1));
        assertEquals(Collections.singletonList("Table Status"), Tablet.column(board, R.id.table_listview_2));
        assertTrue(tablet.pos.methods.isEmpty());
    }

    @Test
    public void withoutAWifiAddressTheToastShowsAndNothingReachesThePos() throws Exception {
        tablet.openStore();
        // A null address gives a Wi-Fi connection without an IP, which is what brings up the
        // not-on-Wi-Fi toast.
        tablet.startApp("Restaurant", null);
        MainActivity board = tablet.startBoard();

        assertTrue(Tablet.waitFor(() -> ShadowToast.showedToast(board.getString(R.string.not_wifi_network)), 10000));
        // The extra second gives a late login the chance to show up.
        Tablet.waitFor(() -> false, 1000);
        assertFalse(tablet.pos.methods.contains("TableServiceLogin"));
    }
}
