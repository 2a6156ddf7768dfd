package com.solnonia.hvat.main_activity_drawer;

import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.remote.UserPreferenceRequest;

/**
 * Each method only assigns one MainActivityDrawer field. The instance must already exist, and
 * nothing else is set up.
 */
public final class MainActivityDrawerInjector {

    public static void injectPresenter(MainActivityDrawer instance, EventUploader presenter) {
        instance.apiService = presenter;
    }

    public static void injectSessionHelper(MainActivityDrawer instance, AccountDetailsRequest sessionHelper) {
        instance.accountService = sessionHelper;
    }

    public static void injectNavigator(MainActivityDrawer instance, UserPreferenceRequest navigator) {
        instance.userPreferenceService = navigator;
    }

}
