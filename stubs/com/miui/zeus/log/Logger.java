/* Stand-in for the ad SDK's logger (the SDK is not rebuilt): writes to android.util.Log. */
package com.miui.zeus.log;

import android.util.Log;

public class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
