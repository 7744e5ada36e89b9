package com.tool.interchange.ebookconverter.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Reads the connected Wi-Fi network from WifiManager.
 */
public class WifiHelper {

    private static WifiInfo connection(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * The SSID as WifiManager reports it, often in double quotes; "" when there is none.
     */
    public static String getWifiName(Context context) {
        WifiInfo info = connection(context);
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        return info.getSSID();
    }

    /**
     * The IPv4 address as dotted text, "" when not connected. WifiInfo gives it with the first
     * byte lowest.
     */
    public static String getIpAddress(Context context) {
        WifiInfo info = connection(context);
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return "";
        }
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
