/*
 * Builds one string from a POST line, the path, the base URL, the parameters sorted by name with
 * one pair per name, and an appSecret pair, then returns the result of d_2.a on that string.
 */
package com.miui.zeus.utils.i;

import android.text.TextUtils;

import com.miui.zeus.utils.d_2;
import com.miui.zeus.utils.g.f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class c {

    public static String a(String path, String baseURL, List<f> params, String appSecret) {
        StringBuilder source = new StringBuilder();
        StringBuilder query = new StringBuilder();
        // With null params, source gets none of the header lines and ends up holding only the
        // appSecret part.
        if (params != null) {
            source.append("POST").append("\n");
            source.append(path).append("\n");
            source.append(baseURL).append("\n");

            Map<String, f> map = new HashMap<>();
            List<String> keys = new ArrayList<>();
            for (f pair : params) {
                if (pair == null || TextUtils.isEmpty(pair.a())) {
                    continue;
                }
                String key = pair.a();
                // keys holds each name once while map keeps the last pair for it; for (b,2),
                // (a,1), (b,3), keys becomes [b, a] and b maps to (b,3).
                if (!map.containsKey(key)) {
                    keys.add(key);
                }
                // if duplicated, only keep the last value
                map.put(key, pair);
            }
            Collections.sort(keys); // sort ascending by name
            for (String key : keys) {
                if (query.length() > 0) {
                    query.append("&");
                }
                // Each name and value passes through b.a.a_2.a, while the appSecret pair below is
                // appended as it is.
                query.append(b.a.a_2.a(key)).append("=");
                query.append(b.a.a_2.a(map.get(key).b()));
            }
        }
        query.append("&").append("appSecret").append("=").append(appSecret);
        source.append(query);
        return d_2.a(source.toString());
    }
}
