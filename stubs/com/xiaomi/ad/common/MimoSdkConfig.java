/* Stand-in for the ad SDK's build configuration (the SDK is not rebuilt): not in SDK mode. */
package com.xiaomi.ad.common;

public class MimoSdkConfig {
    public static boolean IS_SDK = false;

    public static String getPlugUpdateInfo() {
        return "tracker";
    }
}
