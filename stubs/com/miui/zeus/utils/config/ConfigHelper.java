/*
 * Stand-in for the ad SDK's remote configuration (the SDK is not rebuilt): the crash filter is a
 * boolean "sdk_crash_filter" in the application's preferences "zeus_config", on by default.
 */
package com.miui.zeus.utils.config;

import android.content.Context;

import com.miui.zeus.utils.ContextHolder;

public class ConfigHelper {
    public static boolean isSdkCrashFilterEnabled() {
        Context context = ContextHolder.getContext();
        return context == null || context.getSharedPreferences("zeus_config", Context.MODE_PRIVATE).getBoolean("sdk_crash_filter", true);
    }
}
