/* Stand-in for the ad SDK's key helper (the SDK is not rebuilt): a name as a hex digest. */
package com.miui.zeus.utils;

public class KeyHelper {
    public static String toKey(String name) {
        return d_2.a(name);
    }
}
