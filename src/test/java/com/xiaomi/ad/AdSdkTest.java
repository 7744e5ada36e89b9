package com.xiaomi.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.miui.zeus.utils.ExecutorHolder;
import com.miui.zeus.utils.d_2;
import com.miui.zeus.utils.g.f;
import com.xiaomi.ad.api.IAdError;
import com.xiaomi.ad.common.MimoSdkConfig;
import com.xiaomi.ad.error.ErrorReporter;
import com.xiaomi.ad.tracking.ModuleVersionStore;
import com.xiaomi.ad.tracking.TrackerProxy;
import com.xiaomi.ad.tracking.info.ClientInfo;
import com.xiaomi.ad.tracking.info.crash.UncaughtHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<f> pairs(String... namesAndValues) {
        List<f> pairs = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pairs.add(new f(namesAndValues[i], namesAndValues[i + 1]));
        }
        return pairs;
    }

    @Test
    public void signatureSignsTheSortedEncodedQueryWhateverTheOrder() {
        String signature = com.miui.zeus.utils.i.c.a("/v1/ads", "https://ads.example", pairs("b", "x y", "a", "1", "b", "2"), "s3");
        List<f> shuffled = pairs("a", "1", "", "dropped", "b", "2");
        shuffled.add(null);
        assertEquals(signature, com.miui.zeus.utils.i.c.a("/v1/ads", "https://ads.example", shuffled, "s3"));
        assertEquals(d_2.a("POST\n/v1/ads\nhttps://ads.example\na=1&b=2&appSecret=s3"), signature);
        assertEquals(d_2.a("&appSecret=s3"), com.miui.zeus.utils.i.c.a("/v1/ads", "https://ads.example", null, "s3"));
    }

    @Test
    public void queryStringSkipsNullValuesAndEncodes() {
        assertEquals("q=a+b%26c&lang=%C3%A9", com.miui.zeus.utils.i.d.a(pairs("q", "a b&c", "skip", null, "lang", "é")));
        assertEquals("", com.miui.zeus.utils.i.d.a(null));
        assertEquals("", com.miui.zeus.utils.i.d.a(new ArrayList<>()));
    }

    private static void drainExecutor() throws Exception {
        ExecutorHolder.EXECUTOR.submit(() -> { }).get();
    }

    @Test
    public void errorReportLogsAFramedBlockFromTheExecutor() throws Exception {
        String message = "0123456789".repeat(12);
        ErrorReporter.reportError("t1", new IAdError() {
            public int getErrorId() {
                return 3;
            }

            public String getErrorMessage() {
                return message;
            }
        });
        ErrorReporter.reportError("t2", null);
        drainExecutor();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t1");
        assertEquals(1, logs.size());
        String[] lines = logs.get(0).msg.split("\n");
        assertEquals("+".repeat(50), lines[0]);
        assertEquals("+".repeat(50), lines[lines.length - 1]);
        StringBuilder middle = new StringBuilder();
        for (String line : lines) {
            assertEquals(line, 50, line.length());
            assertTrue(line.startsWith("+") && line.endsWith("+"));
            middle.append(line, 1, 49);
        }
        String text = middle.toString();
        assertTrue(text.contains("the tag id is [ t1 ]"));
        assertTrue(text.contains("the error code is [ 3 ]"));
        assertTrue(text.contains(message));
        assertEquals(7, lines.length);

        List<ShadowLog.LogItem> failed = ShadowLog.getLogsForTag("t2");
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).throwable instanceof NullPointerException);
    }

    @Test
    public void versionsAreKeptForTheSdkAndEachModuleApart() {
        assertEquals(-1, ModuleVersionStore.getSdkVersion(context));
        assertEquals(-1, ModuleVersionStore.getModuleVersion(context, "splash"));

        ModuleVersionStore.setSdkVersion(context, 5);
        ModuleVersionStore.setModuleVersion(context, "splash", 7);
        ModuleVersionStore.setModuleVersion(context, "sdk_", 9);

        assertEquals(5, ModuleVersionStore.getSdkVersion(context));
        assertEquals(7, ModuleVersionStore.getModuleVersion(context, "splash"));
        assertEquals(9, ModuleVersionStore.getModuleVersion(context, "sdk_"));
    }

    @Test
    public void trackerProxyReachesTheTrackerOrOnlyLogsInSdkModeWithoutPlugin() {
        TrackerProxy.getInstance().trackMessage(context, "feed", "shown");
        TrackerProxy.getInstance().trackException(context, "feed", "failed", new IllegalStateException("boom"));
        List<ShadowLog.LogItem> tracked = ShadowLog.getLogsForTag("TrackerImpl");
        assertEquals(2, tracked.size());
        assertTrue(tracked.get(0).msg.contains("shown"));
        assertEquals("boom", tracked.get(1).throwable.getMessage());

        MimoSdkConfig.IS_SDK = true;
        try {
            TrackerProxy.getInstance().trackMessage(context, "feed", "shown");
        } finally {
            MimoSdkConfig.IS_SDK = false;
        }
        assertEquals(2, ShadowLog.getLogsForTag("TrackerImpl").size());
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
    }

    @Test
    public void clientInfoReadsDeviceAppAndNetwork() throws Exception {
        ClientInfo info = new ClientInfo(context);
        JSONObject device = info.buildDeviceInfo();
        assertEquals("android", device.getString("os"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(context.getPackageName(), info.getAppInfo().getString("packageName"));
        assertNotNull(info.getNetworkInfo());
    }

    @Test
    public void crashHandlerTracksTheSdkCrashesAndHandsEveryCrashOn() {
        List<Throwable> handedOn = new ArrayList<>();
        UncaughtHandler handler = new UncaughtHandler((thread, ex) -> handedOn.add(ex));
        RuntimeException sdkCrash = new RuntimeException("sdk");
        sdkCrash.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.xiaomi.ad.feed.Loader", "load", "Loader.java", 10)});
        RuntimeException appCrash = new RuntimeException("app");
        appCrash.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.example.App", "run", "App.java", 5)});

        handler.uncaughtException(Thread.currentThread(), sdkCrash);
        handler.uncaughtException(Thread.currentThread(), appCrash);
        assertEquals(Arrays.asList(sdkCrash, appCrash), handedOn);
        assertEquals(1, ShadowLog.getLogsForTag("TrackerImpl").size());

        context.getSharedPreferences("zeus_config", Context.MODE_PRIVATE).edit().putBoolean("sdk_crash_filter", false).commit();
        handler.uncaughtException(Thread.currentThread(), appCrash);
        assertEquals(2, ShadowLog.getLogsForTag("TrackerImpl").size());
        assertEquals(Arrays.asList(sdkCrash, appCrash, appCrash), handedOn);
    }
}
