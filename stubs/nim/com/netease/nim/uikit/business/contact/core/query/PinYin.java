/* Stand-in for the NetEase NIM chat SDK (not served by Maven Central): keeps the IM login and messages in memory. */
package com.netease.nim.uikit.business.contact.core.query;

import android.content.Context;

/** Contact-name sorting; the stand-in sorts by the names themselves, so there is nothing to load. */
public class PinYin {
    private static boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }

    public static boolean validate() {
        return initialized;
    }
}
