/* Stand-in for the ad SDK's context holder (the SDK is not rebuilt): the running application. */
package com.miui.zeus.utils;

import android.content.Context;

public class ContextHolder {
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
