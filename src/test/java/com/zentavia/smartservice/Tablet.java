package com.zentavia.smartservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavia.smartservice.stubs.CloudStub;
import com.zentavia.smartservice.stubs.PosStub;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Robolectric host made into a tablet on the restaurant's Wi-Fi, with the stand-ins of stubs/
 * running. The application must be lazy (@LazyApplication), so that the storage is mounted before
 * GlobalParam.onCreate runs.
 */
final class Tablet extends ExternalResource {

    /**
     * Set as the tablet's ANDROID_ID in startApp.
     */
    static final String DEVICE_ID = "board-1";

    static final int USER_ID = 7;

    CloudStub cloud;

    PosStub pos;

    private ActivityController<MainActivity> board;

    @Override
    protected void before() throws IOException {
        cloud = new CloudStub();
        startPos();
    }

    /** Starts the POS stand-in with the tables of its data file. */
    void startPos() throws IOException {
        // Relative path: tests must run from the project root.
        pos = new PosStub(new File("stubs/tables.json"));
    }

    @Override
    protected void after() {
        // Null in a test that never started the board.
        if (board != null) {
            board.pause().stop().destroy();
        }
        cloud.stop();
        pos.stop();
    }

    /** Registers the restaurant with the cloud stand-in: its public and its POS address are this machine. */
    void openStore() {
        cloud.addStore(USER_ID, "127.0.0.1", "127.0.0.1");
    }

    /** Mounts the external storage, starts the application and joins the Wi-Fi; a null address is a connection without one. */
    GlobalParam startApp(String ssid, String wifiAddress) throws IOException {
        // getApplication creates the lazy application, so the storage is mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalParam app = (GlobalParam) RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        if (wifiAddress != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(wifiAddress));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The board reads this as its device id; ring compares against it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        return app;
    }

    /** Starts the launcher activity, as the tablet's launcher does. */
    MainActivity startBoard() {
        // setup takes the activity through create, start and resume to visible.
        board = Robolectric.buildActivity(MainActivity.class).setup();
        return board.get();
    }

    ActivityController<MainActivity> boardController() {
        return board;
    }

    /** Rings a table's call button at the POS stand-in, as the table's device does. */
    void ring(int tableId, String deviceId) throws IOException {
        String content = "{\"deviceid\":" + tableId + ",\"device_id\":\"" + deviceId + "\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:5001/waiter").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("method=waiterCall&content=" + URLEncoder.encode(content, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().readAllBytes();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // The looper clock moves 20 ms per step and the thread sleeps 20 ms, so it roughly
            // keeps pace with real time. The condition is checked before the deadline, so millis 0
            // still runs the looper once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** A column of the board: each row as "name status", with " (red)" where the status is drawn red. */
    static List<String> column(MainActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // getChildAt counts only laid-out rows from the first visible one, so colours match
        // positions only in an unscrolled list; rows without a view never get " (red)".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            View view = list.getChildAt(i);
            boolean red = view != null
                    && ((TextView) view.findViewById(R.id.item_status)).getCurrentTextColor() == Color.RED;
            rows.add(row.get("item_name") + " " + row.get("item_status") + (red ? " (red)" : ""));
        }
        return rows;
    }
}
