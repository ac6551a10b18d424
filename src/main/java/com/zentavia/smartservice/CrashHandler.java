/*
 * Installs one process-wide default uncaught-exception handler that, on a crash, logs the stack
 * trace, zips the log folder's log.txt into log.zip beside it, asks GlobalParam to upload that
 * zip, waits a fixed three seconds, and then passes the exception to the default handler that was
 * in place when init ran. init must run before any crash, because uncaughtException reads the
 * context it stores, and that context's application object must be a GlobalParam or the cast
 * throws.
 */
package com.zentavia.smartservice;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 全局未捕獲異常處理: 記錄異常, 將 log.txt 壓縮成 log.zip 並上傳, 再交給原來的處理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    /**
     * 等待上傳線程的時間(毫秒)
     */
    private static final long UPLOAD_WAIT = 3000;

    /**
     * Created eagerly, so every getInstance call returns this one object.
     */
    private static CrashHandler instance = new CrashHandler();

    private Context mContext;

    /**
     * Null until init finds an earlier default handler; a repeated init, which sees this handler
     * as current, leaves it unchanged.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        // The previous default is kept to hand the exception on; an earlier init of this same
        // handler is not taken as its own predecessor.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.i(TAG, "uncaughtException:" + Log.getStackTraceString(ex));
        // Throws ClassCastException inside the crash path if the application class is not
        // GlobalParam.
        GlobalParam theGlobalParam = (GlobalParam) mContext.getApplicationContext();
        File logDir = theGlobalParam.getLogFolder();
        try {
            // A failed zip is only logged, and the upload call below still runs.
            GlobalParam.zip(new String[]{new File(logDir, "log.txt").getPath()},
                    new File(logDir, "log.zip").getPath());
        } catch (IOException e) {
            Log.i(TAG, "zip log failed:" + e);
        }
        theGlobalParam.uploadLogZip();
        try {
            // 上傳在自己的線程中進行, 進程結束前等它完成
            Thread.sleep(UPLOAD_WAIT);
        } catch (InterruptedException e) {
            Log.i(TAG, "wait for upload interrupted");
        }
        // When init found no earlier default handler, nothing beyond this method sees the
        // exception.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
