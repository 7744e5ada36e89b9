/* Stand-in for the ad SDK's tracker interface (the SDK is not rebuilt). */
package com.xiaomi.ad.common;

import android.content.Context;

public interface ITracker {
    void trackException(Context context, String tag, String message, Throwable e);

    void trackMessage(Context context, String tag, String message);
}
