/*
 * Forwards tracking calls to a tracker implementation that is reached only by reflection. Each
 * call loads the implementation class again. In SDK mode it comes from the plugin's class loader;
 * otherwise it comes from the normal class path. The proxy then calls the class's static
 * getInstance and invokes the matching method on the result. Any failure, including a missing
 * plugin, is caught and logged rather than passed to the caller.
 */
package com.xiaomi.ad.tracking;

import android.content.Context;
import android.util.Log;

import com.miui.zeus.log.Logger;
import com.miui.zeus.pm.manager.Plugin;
import com.miui.zeus.pm.manager.PluginManager;
import com.xiaomi.ad.common.ITracker;
import com.xiaomi.ad.common.MimoSdkConfig;

import java.util.concurrent.ExecutionException;

public class TrackerProxy implements ITracker {
    private static final String TAG = "Tracker";

    /**
     * Must be the implementation's fully qualified name, because both branches of loadTrackerClass
     * look it up by this string.
     */
    private static final String TRACKER_IMPL_CLASS = "com.miui.mimo.plugin.utils.TrackerImpl";

    private static final TrackerProxy INSTANCE = new TrackerProxy();

    private TrackerProxy() {
    }

    public static TrackerProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null in SDK mode when no plugin is found; the following getMethod call then throws,
     * and the caller's catch block logs it.
     */
    private Class<?> loadTrackerClass(Context context) throws ClassNotFoundException, InterruptedException, ExecutionException {
        Class<?> trackerClass = null;
        if (MimoSdkConfig.IS_SDK) {
            // plugin-mode
            Plugin plugin = PluginManager.getInstance().getPlugin(MimoSdkConfig.getPlugUpdateInfo());
            if (plugin != null) {
                trackerClass = plugin.getClassLoader().loadClass(TRACKER_IMPL_CLASS);
            }
        } else {
            trackerClass = Class.forName(TRACKER_IMPL_CLASS);
        }
        return trackerClass;
    }

    @Override
    public void trackException(Context context, String tag, String message, Throwable e) {
        try {
            Class<?> trackerClass = loadTrackerClass(context);
            // The target is null because getInstance is invoked as a static method; its result is
            // the receiver for the next call.
            Object tracker = trackerClass.getMethod("getInstance").invoke(null);
            trackerClass.getMethod("trackException", Context.class, String.class, String.class, Throwable.class)
                    .invoke(tracker, context, tag, message, e);
        } catch (Throwable ex) {
            // Logs the original exception's stack trace as text and the reflection failure as the
            // throwable, so both end up in the log.
            Logger.logThrowable(TAG, String.format("trackException exception, tag: %s, message: %s, exception: %s", tag, message, Log.getStackTraceString(e)), ex);
        }
    }

    @Override
    public void trackMessage(Context context, String tag, String message) {
        try {
            Class<?> trackerClass = loadTrackerClass(context);
            Object tracker = trackerClass.getMethod("getInstance").invoke(null);
            // These parameter types must exactly match the implementation's declared signature, or
            // getMethod throws and the failure shows up only in the log.
            trackerClass.getMethod("trackMessage", Context.class, String.class, String.class)
                    .invoke(tracker, context, tag, message);
        } catch (Throwable ex) {
            Logger.logThrowable(TAG, String.format("trackMessage exception, tag:%s, message:%s", tag, message), ex);
        }
    }
}
