/*
 * Forwards the system's screen-on and screen-off broadcasts to one listener through a receiver
 * registered at run time. startObserver has to come before stopObserver, and its listener must not
 * be null, because the receiver calls it without a check.
 */
package com.zentavia.smartservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 監聽螢幕打開與關閉
 */
public class ScreenObserver {

    private static final String TAG = "ScreenObserver";

    private Context mContext;

    private ScreenStateListener mScreenStateListener;

    /**
     * Only the two screen actions are acted on; any other action is logged and dropped.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive:" + action);
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mScreenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenStateListener.onScreenOff();
            }
        }
    };

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }

    public ScreenObserver(Context context) {
        mContext = context;
    }

    public void startObserver(ScreenStateListener listener) {
        mScreenStateListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mScreenReceiver, filter);
    }

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered, so call this once for each startObserver.
     */
    public void stopObserver() {
        mContext.unregisterReceiver(mScreenReceiver);
    }
}
