package com.xiaomi.ad.tracking.info.crash;

import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.utils.ContextHolder;
import com.miui.zeus.utils.config.ConfigHelper;
import com.xiaomi.ad.tracking.TrackerProxy;

/**
 * Uncaught Exception Handler, track crash caused by our code.
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AdUncaughtExceptionHandler";
    private static final String EVENT_NAME = "UncatchException";
    private static final String PACKAGE_PREFIX = "com.xiaomi.ad";

    private Thread.UncaughtExceptionHandler delegate;

    public UncaughtHandler() {
    }

    public UncaughtHandler(Thread.UncaughtExceptionHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // With the filter on, only traces mentioning com.xiaomi.ad are reported. Either way the
        // crash is then forwarded, so the host app's own handling still runs.
        if (ConfigHelper.isSdkCrashFilterEnabled()) {
            // 只上报SDK自身的crash，不上报client的crash，然后交给下一个handler处理.
            String exStackTrace = Log.getStackTraceString(ex);
            if (!TextUtils.isEmpty(exStackTrace) && exStackTrace.contains(PACKAGE_PREFIX)) {
                TrackerProxy.getInstance().trackException(ContextHolder.getContext(), TAG, EVENT_NAME, ex);
            }
        } else {
            // 上报所有运行中的crash
            TrackerProxy.getInstance().trackException(ContextHolder.getContext(), TAG, EVENT_NAME, ex);
        }
        // The delegate takes priority. With neither a delegate nor a default handler, nothing
        // further handles the crash.
        Thread.UncaughtExceptionHandler handler;
        if (delegate != null) {
            handler = delegate;
        } else {
            handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler == null) {
                return;
            }
        }
        handler.uncaughtException(thread, ex);
    }
}
