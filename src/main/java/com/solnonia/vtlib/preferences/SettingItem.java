package com.solnonia.vtlib.preferences;

/**
 * One row of the settings list: title, summary, icon resource (-1 for none) and the action id
 * that picks the screen (SettingSubActivity's fragment_type), or -1 for the night-mode switch row.
 */
public class SettingItem {
    public final String title;
    public final String summary;
    public final int iconResId;
    public final int actionId;

    public SettingItem(String title, String summary, int iconResId, int actionId) {
        this.title = title;
        this.summary = summary;
        this.iconResId = iconResId;
        this.actionId = actionId;
    }
}
