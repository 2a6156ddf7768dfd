package com.solnonia.vtlib.chat;

import android.content.Context;

import com.netease.nimlib.sdk.SDKOptions;

/**
 * Options the chat SDK is started with.
 */
public final class ChatSdkOptions {

    private ChatSdkOptions() {
    }

    public static SDKOptions create(Context context) {
        SDKOptions options = new SDKOptions();
        // The SDK keeps its files in the app's own storage.
        options.sdkStorageRootPath = context.getFilesDir().getPath() + "/nim";
        return options;
    }
}
