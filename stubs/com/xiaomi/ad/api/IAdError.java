/* Stand-in for the ad SDK's error type (the SDK is not rebuilt). */
package com.xiaomi.ad.api;

public interface IAdError {
    int getErrorId();

    String getErrorMessage();
}
