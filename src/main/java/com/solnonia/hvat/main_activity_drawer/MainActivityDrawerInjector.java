/*
 * Assigns three service fields directly on a MainActivityDrawer instance, one static method per
 * field, so those fields must be reachable from this package.
 */
package com.solnonia.hvat.main_activity_drawer;

import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.remote.UserPreferenceRequest;

public final class MainActivityDrawerInjector {

    public static void injectApiService(MainActivityDrawer instance, EventUploader apiService) {
        instance.apiService = apiService;
    }

    public static void injectAccountService(MainActivityDrawer instance, AccountDetailsRequest accountService) {
        instance.accountService = accountService;
    }

    public static void injectUserPreferenceService(MainActivityDrawer instance, UserPreferenceRequest userPreferenceService) {
        instance.userPreferenceService = userPreferenceService;
    }

}
