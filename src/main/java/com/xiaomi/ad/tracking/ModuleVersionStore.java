/*
 * Reads and writes integer versions for the SDK and for named modules in one private
 * SharedPreferences file. The SDK has a fixed key, while each module's key is built from its name
 * plus a fixed suffix. Any exception during a read yields -1, and any exception during a write is
 * swallowed.
 */
package com.xiaomi.ad.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.zeus.utils.KeyHelper;

/**
 * A helper for sdk and module versions.
 */
public class ModuleVersionStore {
    private static final String PREFS_NAME = "_miad_sdk_module_versions";
    private static final String KEY_SDK_VERSION = "sdk_version";
    private static final String KEY_MODULE_VERSION = "module_version";
    /**
     * Returned both when nothing is stored and when a read fails, so the two cases look the same
     * to callers.
     */
    private static final int DEFAULT_VERSION = -1;

    public static int getSdkVersion(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sp.getInt(KEY_SDK_VERSION, DEFAULT_VERSION);
        } catch (Exception e) {
            return DEFAULT_VERSION;
        }
    }

    public static int getModuleVersion(Context context, String moduleName) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sp.getInt(buildModuleKey(moduleName), DEFAULT_VERSION);
        } catch (Exception e) {
            return DEFAULT_VERSION;
        }
    }

    private static String buildModuleKey(String moduleName) {
        // The KeyHelper output is joined directly to the suffix, so the module getter and setter
        // must both use this builder to reach the same entry.
        return KeyHelper.toKey(moduleName) + KEY_MODULE_VERSION;
    }

    public static void setSdkVersion(Context context, int newVersion) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply() commits to disk in the background, so a disk write failure is not reported
            // to the caller.
            sp.edit().putInt(KEY_SDK_VERSION, newVersion).apply();
        } catch (Exception ignored) {
        }
    }

    public static void setModuleVersion(Context context, String moduleName, int newVersion) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sp.edit().putInt(buildModuleKey(moduleName), newVersion).apply();
        } catch (Exception ignored) {
        }
    }
}
