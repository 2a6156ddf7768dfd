/*
 * Describes one navigation drawer entry: its id, title, icon, fragment class, arguments and
 * feature flags. createFragment builds the fragment through reflection, and isVisible decides by
 * id whether the entry shows for the given user preferences and for whether today can be edited.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.util.HosAccountProperties;

class DrawerItem {
    private final int id;
    private final String title;
    private final int iconResId;
    private final boolean requiresDutyStatus;
    private final Bundle arguments;
    private final Class<? extends Fragment> fragmentClass;
    private final HosAccountProperties featureFlags;

    DrawerItem(
            boolean requiresDutyStatus,
            HosAccountProperties featureFlags,
            int id,
            String title,
            int iconResId,
            Class<? extends Fragment> fragmentClass,
            Bundle arguments
            ) {
        this.requiresDutyStatus = requiresDutyStatus;
        this.featureFlags = featureFlags;
        this.id = id;
        this.title = title;
        this.iconResId = iconResId;
        this.fragmentClass = fragmentClass;
        this.arguments = arguments;
    }

    int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * The class needs an accessible no-argument constructor. On failure the error is logged and
     * null is returned, so callers must check. The stored arguments are not attached here.
     */
    Fragment createFragment() {
        Fragment fragment = null;

        try {
            fragment = fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(DrawerItem.class.getSimpleName(), "Error creating fragment for drawerItem.", e);
        }

        return fragment;
    }

    /**
     * Id 2 with canEditToday false is hidden whatever the documents flag says, and id 9 also needs
     * requiresDutyStatus. Ids 0 and 1 both follow the driver-logs preference, and ids 13 and 14
     * follow canEditToday alone.
     */
    boolean isVisible(IUserPreferences userPreferences, boolean canEditToday) {
        // Items without a rule here are always visible.
        switch (id) {
            case 0:
                return userPreferences.getShowDriverLogs();
            case 1:
                return userPreferences.getShowDriverLogs();
            case 2:
                return canEditToday && featureFlags.isDocumentsShown();
            case 5:
                return userPreferences.getShowJobSiteActivity();
            case 7:
                return userPreferences.getShowAlertsActivity();
            case 9:
                return userPreferences.getShowLocationActivity() && requiresDutyStatus;
            case 11:
                return featureFlags.isDvirShown() && canEditToday;
            case 12:
                return userPreferences.getShowWorkOrderActivity();
            case 13:
            case 14:
                return canEditToday;
            case 25:
                return userPreferences.getShowReferral();
            default:
                return true;
        }
    }
}
