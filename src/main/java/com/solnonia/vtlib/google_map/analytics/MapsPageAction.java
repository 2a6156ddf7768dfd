/*
 * Holds the fixed page action name that MapActionRegistry sends as the first argument of every
 * maps analytics event.
 */
package com.solnonia.vtlib.google_map.analytics;

public final class MapsPageAction {
    private static final String PAGE_ACTION_NAME = "Maps Page Action";
    public static final MapsPageAction INSTANCE = new MapsPageAction();

    private MapsPageAction() {
    }

    public final String getPageActionName() {
        return PAGE_ACTION_NAME;
    }
}
