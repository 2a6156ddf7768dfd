/*
 * Sets a plain SessionCustomization, with the UI kit's defaults, as the shared customization for
 * every team chat session when init is called.
 */
package com.solnonia.vtlib.chat;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.session.SessionCustomization;

/**
 * Look of the group chat screens.
 */
public final class ChatCustomization {

    private ChatCustomization() {
    }

    public static void init() {
        NimUIKit.setCommonTeamSessionCustomization(new SessionCustomization());
    }
}
