/* Stand-in for the NetEase NIM chat SDK (not served by Maven Central): keeps the IM login and messages in memory. */
package com.netease.nimlib.sdk;

public class SDKOptions {
    public String sdkStorageRootPath;
}
