/* Stand-in for the ad SDK's plugin manager (the SDK is not rebuilt): no plugin is installed. */
package com.miui.zeus.pm.manager;

public class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public Plugin getPlugin(String updateInfo) {
        return null;
    }
}
