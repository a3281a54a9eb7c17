/*
 * Stand-in for the Duoku SDK (sign-in and pay center), which can't be had here: only the members
 * that DuokuPlatform calls. The SDK answers in JSON through this callback.
 */
package com.duoku.platform;

public interface IDKSDKCallBack {
    void onResponse(String paramString);
}
