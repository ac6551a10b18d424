package com.zentavia.smartservice;

import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the app under Robolectric as a tablet on the restaurant's Wi-Fi, with the stand-ins of
 * stubs/ for the cloud API, the log service and the POS. Run with mvn -q test -Dtest=Launch
 * (-Dlaunch.seconds=N, default 60); it prints the board each time it changes, and each toast and
 * dialog shown. Surefire's default patterns do not pick this class, so the tests never run it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Launch {

    @Rule
    public final Tablet tablet = new Tablet();

    private String shownBoard = "";

    private Toast shownToast;

    private Dialog shownDialog;

    @Test
    public void run() throws Exception {
        // System property launch.seconds, default 60.
        long seconds = Long.getLong("launch.seconds", 60);
        tablet.openStore();
        tablet.startApp("Restaurant", "127.0.0.1");
        MainActivity board = tablet.startBoard();
        System.out.println("SmartService runs for " + seconds + " s. Ring a table meanwhile:");
        System.out.println("  curl -d method=waiterCall --data-urlencode 'content={\"deviceid\":2,\"device_id\":\"table-2\"}' http://127.0.0.1:5001/waiter");
        // The condition is always false, so show runs on every 20 ms looper step for the full
        // time.
        Tablet.waitFor(() -> {
            show(board);
            return false;
        }, seconds * 1000);
    }

    private void show(MainActivity board) {
        String columns = "  column 1: " + Tablet.column(board, R.id.table_listview_1)
                + "\n  column 2: " + Tablet.column(board, R.id.table_listview_2);
        if (!columns.equals(shownBoard)) {
            shownBoard = columns;
            System.out.println("board:\n" + columns);
        }
        // Compared by identity, so a new toast with the same text is still printed once.
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each dialog is printed once, and only while it is showing.
        if (dialog != shownDialog && dialog != null && dialog.isShowing()) {
            shownDialog = dialog;
            // The title's parts are separated by blank lines, as in "A3\n\nCalling\n\n"; trimmed
            // and joined with " / ".
            System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.title)).getText().toString().trim().replace("\n\n", " / "));
        }
    }
}
