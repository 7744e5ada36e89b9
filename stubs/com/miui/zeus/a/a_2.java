/* Stand-in for the ad SDK's debug log call (the SDK is not rebuilt): writes to android.util.Log. */
package com.miui.zeus.a;

import android.util.Log;

public class a_2 {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
