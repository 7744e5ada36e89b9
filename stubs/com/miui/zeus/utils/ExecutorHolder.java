/* Stand-in for the ad SDK's background executor (the SDK is not rebuilt): one worker thread. */
package com.miui.zeus.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "zeus-executor");
        thread.setDaemon(true);
        return thread;
    });
}
