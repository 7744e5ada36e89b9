/* Stand-in for the ad SDK's task base (the SDK is not rebuilt): runs execute() and logs a failure. */
package com.miui.zeus.utils.task;

import com.miui.zeus.log.Logger;

public abstract class TaskRunnable implements Runnable {
    private final String tag;
    private final String name;

    public TaskRunnable(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    protected abstract void execute() throws Exception;

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            Logger.logThrowable(tag, "task " + name + " failed", e);
        }
    }
}
