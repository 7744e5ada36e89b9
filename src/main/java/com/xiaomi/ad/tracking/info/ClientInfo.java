/*
 * Wraps a context to collect device, app and network info as JSON through ClientInfoHelper, and
 * adds an os field to the device info.
 */
package com.xiaomi.ad.tracking.info;

import android.content.Context;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.info.ClientInfoHelper;

import org.json.JSONObject;

/**
 * Client info.
 */
public class ClientInfo {
    private static final String TAG = "MimoClientInfo";

    private Context context;

    public ClientInfo(Context context) {
        this.context = context;
    }

    public JSONObject buildDeviceInfo() {
        // Stays null if the helper throws or the put fails, so callers get null instead of an
        // exception; a null from the helper makes put throw, which is caught the same way.
        JSONObject deviceInfo = null;
        try {
            deviceInfo = ClientInfoHelper.getDeviceInfo(context);
            deviceInfo.put("os", "android");
        } catch (Exception e) {
            Logger.logThrowable(TAG, "buildDeviceInfo exception:", e);
        }
        return deviceInfo;
    }

    public JSONObject getAppInfo() {
        return ClientInfoHelper.getAppInfo(context);
    }

    public JSONObject getNetworkInfo() {
        return ClientInfoHelper.getNetworkInfo(context);
    }
}
