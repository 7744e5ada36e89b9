/* Stand-in for the ad SDK's plugin (the SDK is not rebuilt): a plugin gives its class loader. */
package com.miui.zeus.pm.manager;

public interface Plugin {
    ClassLoader getClassLoader();
}
