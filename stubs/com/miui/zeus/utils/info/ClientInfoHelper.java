/* Stand-in for the ad SDK's client info (the SDK is not rebuilt): read from Android's own APIs. */
package com.miui.zeus.utils.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class ClientInfoHelper {
    public static JSONObject getDeviceInfo(Context context) throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("device", Build.DEVICE);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("sdkVersion", Build.VERSION.SDK_INT);
        info.put("screenWidth", metrics.widthPixels);
        info.put("screenHeight", metrics.heightPixels);
        info.put("locale", Locale.getDefault().toString());
        return info;
    }

    public static JSONObject getAppInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("packageName", context.getPackageName());
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", packageInfo.versionName);
            info.put("versionCode", packageInfo.versionCode);
        } catch (JSONException | PackageManager.NameNotFoundException ignored) {
        }
        return info;
    }

    @SuppressWarnings("deprecation")
    public static JSONObject getNetworkInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            info.put("connected", network != null && network.isConnected());
            info.put("type", network == null ? "none" : network.getTypeName());
        } catch (JSONException ignored) {
        }
        return info;
    }
}
