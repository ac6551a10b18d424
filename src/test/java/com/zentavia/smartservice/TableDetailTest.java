/*
 * Tests the detail dialog a long click on a board row opens: it names the table and its status, OK
 * closes it, and reset ends the call at the POS and reloads the board. It also checks that the
 * navigation and status bars are hidden again after resume and after each dialog button. Every
 * test starts from a board whose first column shows its three rows, and longClick returns
 * Robolectric's latest dialog, which is null when none has been shown.
 */
package com.zentavia.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The table's detail dialog, ending a call from it, and the full screen around it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TableDetailTest {

    /**
     * Hidden bars require both flags; barsHidden tests that both bits are set.
     */
    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    @Rule
    public final Tablet tablet = new Tablet();

    private MainActivity board;

    @Before
    public void boardWithCalls() throws Exception {
        tablet.openStore();
        tablet.startApp("Restaurant", "127.0.0.1");
        board = tablet.startBoard();
        // Three rows are the header plus two calls, so the rows that longClick reaches are laid
        // out.
        assertTrue(Tablet.waitFor(() -> Tablet.column(board, R.id.table_listview_1).size() == 3, 10000));
    }

    private Dialog longClick(int listId, int position) throws InterruptedException {
        ListView list = board.findViewById(listId);
        // getChildAt takes a child index, which equals the row position only while the list has
        // not been scrolled.
        list.getChildAt(position).performLongClick();
        // A condition that already holds runs the looper once, so the dialog has been shown before
        // it is fetched.
        Tablet.waitFor(() -> true, 0);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean barsHidden(View decorView) {
        return (decorView.getSystemUiVisibility() & HIDDEN_BARS) == HIDDEN_BARS;
    }

    @Test
    public void longClickOnATableShowsItsNameAndStatusAndOkClosesIt() throws Exception {
        // The header row at position 0 opens no dialog.
        assertNull(longClick(R.id.table_listview_1, 0));

        Dialog dialog = longClick(R.id.table_listview_2, 1);
        assertTrue(dialog.isShowing());
        // The title holds the name and the status, each followed by a blank line.
        assertEquals("A3\n\nCalling\n\n", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        dialog.findViewById(R.id.d_makesure).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resetEndsTheCallAndTheBoardReloadsWithoutTheTable() throws Exception {
        Dialog dialog = longClick(R.id.table_listview_1, 1);
        dialog.findViewById(R.id.d_reset).performClick();

        assertTrue(Tablet.waitFor(() -> !dialog.isShowing(), 5000));
        // A service id of 0 for table 1 at the POS means its call was ended.
        assertEquals(0, tablet.pos.table(1).get("service_id").getAsInt());
        assertTrue(Tablet.waitFor(() -> Tablet.column(board, R.id.table_listview_1).equals(
                Arrays.asList("Table Status", "A3 Calling (red)")), 5000));
        // With A1 gone, B1 moves over to the second column.
        assertEquals(Arrays.asList("Table Status", "B1 Calling (red)"), Tablet.column(board, R.id.table_listview_2));
    }

    @Test
    public void theBarsAreHiddenOnResumeAndAfterEachDialogButton() throws Exception {
        View decorView = board.getWindow().getDecorView();
        // The flags are cleared before each step, so each check proves that the step set them
        // again.
        decorView.setSystemUiVisibility(0);
        tablet.boardController().pause().resume();
        assertTrue(barsHidden(decorView));

        Dialog dialog = longClick(R.id.table_listview_1, 1);
        // The dialog's own window hides the bars as well.
        assertTrue(barsHidden(dialog.getWindow().getDecorView()));
        decorView.setSystemUiVisibility(0);
        dialog.findViewById(R.id.d_reset).performClick();
        assertTrue(barsHidden(decorView));
        // The end call and the reload it leads to are answered before the test ends; a request cut
        // off by the POS stand-in's stop is sent again, and would end a call in the next test.
        assertTrue(Tablet.waitFor(() -> Tablet.column(board, R.id.table_listview_1).size() == 2, 5000));
        decorView.setSystemUiVisibility(0);
        dialog.findViewById(R.id.d_makesure).performClick();
        assertTrue(barsHidden(decorView));
    }
}
