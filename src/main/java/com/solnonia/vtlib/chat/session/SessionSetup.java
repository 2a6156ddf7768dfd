/*
 * Sets a plain SessionCustomization, with the UI kit's defaults, as the shared customization for
 * every one-to-one (P2P) chat session when init is called.
 */
package com.solnonia.vtlib.chat.session;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.session.SessionCustomization;

/**
 * Look of the one-to-one chat screens.
 */
public final class SessionSetup {

    private SessionSetup() {
    }

    public static void init() {
        NimUIKit.setCommonP2PSessionCustomization(new SessionCustomization());
    }
}
