/* Stand-in for the ad SDK's tracker plugin (the SDK is not rebuilt): logs each event. */
package com.miui.mimo.plugin.utils;

import android.content.Context;
import android.util.Log;

public class TrackerImpl {
    private static final String TAG = "TrackerImpl";
    private static final TrackerImpl INSTANCE = new TrackerImpl();

    public static TrackerImpl getInstance() {
        return INSTANCE;
    }

    public void trackException(Context context, String tag, String message, Throwable e) {
        Log.w(TAG, "exception " + tag + ": " + message, e);
    }

    public void trackMessage(Context context, String tag, String message) {
        Log.i(TAG, "message " + tag + ": " + message);
    }
}
