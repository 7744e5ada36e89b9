package com.miui.zeus.utils.i;

import com.miui.zeus.utils.g.f;

import java.net.URLEncoder;
import java.util.List;

public class d {
    /**
     * Converts the given list of parameter to URL string
     *
     * @param params
     *            the list of parameter to convert
     *
     * @return URL string of the parameters
     */
    public static String a(List<f> params) {
        // Pairs with a null value are skipped. Keys and values are UTF-8 form-encoded and joined
        // as "k=v&". Any failure logs and returns null instead of a partial string.
        StringBuffer sb = new StringBuffer();
        if (params != null) {
            for (f pair : params) {
                try {
                    if (pair.b() == null) continue;
                    sb.append(URLEncoder.encode(pair.a(), "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(pair.b(), "UTF-8"));
                    sb.append("&");
                } catch (Exception e) {
                    com.miui.zeus.a.a_2.d("URLEncodeUtils", "Failed to convert from param list to string: "
                            + e.toString());
                    com.miui.zeus.a.a_2.d("URLEncodeUtils", "pair: " + pair.toString());
                    return null;
                }
            }
        }

        // Drops the trailing "&", so "a=1&b=2&" becomes "a=1&b=2". A null or empty list gives "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
