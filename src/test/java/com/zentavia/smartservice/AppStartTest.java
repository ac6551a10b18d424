/*
 * Robolectric tests of the application's start and of its crash path, each given a fresh Tablet
 * rule that starts the local cloud and POS servers and stops them afterwards. The crash test puts
 * a recording handler in place before the app starts, so the CrashHandler that startApp installs
 * keeps the recorder as the handler it passes on to. It then raises the same exception twice,
 * before and after the device login, and checks what the log service received each time.
 */
package com.zentavia.smartservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The app's start, and the crash report its CrashHandler sends. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    @Rule
    public final Tablet tablet = new Tablet();

    @Test
    public void startMakesTheLogFolderAndInstallsTheCrashHandler() throws Exception {
        tablet.startApp("Restaurant", "127.0.0.1");

        // The folder sits under external storage; startApp mounts that storage before the
        // application is created, so the app can make the folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "posimage/log").isDirectory());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void crashUploadsTheZippedLogForTheLoggedInUserAndHandsTheExceptionOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before startApp so that CrashHandler.init records this lambda as its predecessor and
        // every crash ends up in handedOn.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            tablet.openStore();
            GlobalParam app = tablet.startApp("Restaurant", "127.0.0.1");
            File log = new File(app.getLogFolder(), "log.txt");
            Files.write(log.toPath(), "I/MainActivity: onResume\n".getBytes(StandardCharsets.UTF_8));
            File zip = new File(app.getLogFolder(), "log.zip");
            RuntimeException crash = new RuntimeException("crash");

            // The log service stand-in takes uploads over HTTPS only.
            // Before the device login the user id is 0: the log service refuses and log.zip stays.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The handler runs on this thread and sleeps three seconds before returning; the test
            // waits for the request path rather than an upload, because a refused upload stores
            // nothing.
            assertTrue(Tablet.waitFor(() -> tablet.cloud.paths.contains("/upload_log.php"), 5000));
            // User id 0 matches no registered store, so the log service refuses the upload and
            // stores nothing.
            assertTrue(tablet.cloud.uploads.isEmpty());
            assertTrue(zip.exists());
            assertSame(crash, handedOn.get(0));

            // Starting the board performs the device login, which gives the app user id 7 from the
            // cloud's answer for this address.
            tablet.startBoard();
            assertTrue(Tablet.waitFor(() -> app.getUserId() == Tablet.USER_ID, 10000));
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // log.zip disappearing is how the test sees that the second upload succeeded.
            assertTrue(Tablet.waitFor(() -> !zip.exists(), 5000));
            // The uploaded body is the zip itself, filed under user id 7; it must hold exactly one
            // entry, log.txt, with the bytes written above.
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(tablet.cloud.uploads.get(Tablet.USER_ID)))) {
                ZipEntry entry = in.getNextEntry();
                assertEquals("log.txt", entry.getName());
                assertArrayEquals(Files.readAllBytes(log.toPath()), in.readAllBytes());
                assertNull(in.getNextEntry());
            }
            // One handed-on exception per crash, the refused upload included.
            assertEquals(2, handedOn.size());
        } finally {
            // Restores the handler the JVM had, so neither the recorder nor CrashHandler carries
            // into later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
