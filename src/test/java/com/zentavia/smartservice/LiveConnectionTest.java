/*
 * Tests of the WebSocket link to the POS: which events make the board reload, the ping/pong
 * heartbeat, that a recreated activity leaves only one socket open, that a failed first connection
 * is retried once the POS is up, and that screen-off stops POS requests until screen-on. logins()
 * counts the TableServiceLogin calls the POS has seen, which the tests use as the count of board
 * loads.
 */
package com.zentavia.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The POS followed live over the WebSocket, its reconnection, and the screen's state. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LiveConnectionTest {

    @Rule
    public final Tablet tablet = new Tablet();

    private long logins() {
        return tablet.pos.methods.stream().filter("TableServiceLogin"::equals).count();
    }

    @Test
    public void aCallFromAnotherDeviceReloadsTheBoardAndAPingGetsAPong() throws Exception {
        tablet.openStore();
        GlobalParam app = tablet.startApp("Restaurant", "127.0.0.1");
        MainActivity board = tablet.startBoard();
        assertTrue(Tablet.waitFor(() -> logins() == 1 && tablet.pos.openSockets() == 1, 10000));
        // Raised once here, so the last check shows that handling the ping set the counter back to
        // 0.
        app.plusHeartdelay();

        tablet.ring(2, Tablet.DEVICE_ID);
        tablet.pos.broadcast("{\"method\":\"closeTable\",\"device_id\":\"tablet-9\"}");
        Tablet.waitFor(() -> false, 1000);
        // Neither a call rung with this board's own device id nor the closeTable broadcast led to
        // a new login.
        assertEquals(1, logins());

        tablet.ring(5, "tablet-9");
        // A call from another device does reload the board, and table 5 then shows as B2.
        assertTrue(Tablet.waitFor(() -> Tablet.column(board, R.id.table_listview_1).equals(
                Arrays.asList("Table Status", "A1 Calling (red)", "A3 Calling (red)", "B2 Calling (red)")), 5000));

        assertTrue(Tablet.waitFor(() -> !tablet.pos.pongs.isEmpty(), 5000));
        assertEquals("ping", tablet.pos.pongs.get(0));
        assertEquals(0, app.getHeartdelay());
    }

    @Test
    public void aRecreatedBoardClosesTheSocketOfTheOldOne() throws Exception {
        tablet.openStore();
        tablet.startApp("Restaurant", "127.0.0.1");
        tablet.startBoard();
        assertTrue(Tablet.waitFor(() -> tablet.pos.openSockets() == 1, 10000));

        // recreate destroys the activity and builds a new one, which logs in again.
        tablet.boardController().recreate();
        assertTrue(Tablet.waitFor(() -> logins() == 2, 10000));
        // The two-second wait lets a lingering socket show up before counting, so exactly one open
        // socket means the old activity's socket was closed.
        Tablet.waitFor(() -> false, 2000);
        assertEquals(1, tablet.pos.openSockets());
    }

    @Test
    public void aFailedConnectionShowsTheToastAndTheTaskConnectsOnceThePosIsUp() throws Exception {
        tablet.pos.stop();
        tablet.openStore();
        tablet.startApp("Restaurant", "127.0.0.1");
        MainActivity board = tablet.startBoard();
        assertTrue(Tablet.waitFor(() -> ShadowToast.showedToast(board.getString(R.string.toast_connect_error)), 10000));

        tablet.startPos();
        // The wait is long enough for the retry to connect once the POS is back.
        assertTrue(Tablet.waitFor(() -> tablet.pos.openSockets() == 1, 12000));
        // Waits a further eleven seconds to make sure no second connection is added by a later
        // retry.
        Tablet.waitFor(() -> false, 11000);
        assertEquals(1, tablet.pos.openSockets());
    }

    @Test
    public void screenOffStopsPosRequestsAndScreenOnLoadsTheBoardAgain() throws Exception {
        tablet.openStore();
        GlobalParam app = tablet.startApp("Restaurant", "127.0.0.1");
        MainActivity board = tablet.startBoard();
        assertTrue(Tablet.waitFor(() -> logins() == 1, 10000));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A condition that already holds runs the main looper once, delivering the screen-off
        // broadcast.
        Tablet.waitFor(() -> true, 0);
        // Called directly, so the unchanged login count shows the request is dropped while the
        // screen is off.
        board.connPOS();
        Tablet.waitFor(() -> false, 1000);
        assertEquals(1, logins());

        // Emptying the board first makes the reload brought by screen-on visible.
        board.updateView(new JsonArray());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Two rows are the header and A3, the second column's single call.
        assertTrue(Tablet.waitFor(() -> Tablet.column(board, R.id.table_listview_2).size() == 2, 5000));
        assertEquals(2, logins());
    }
}
