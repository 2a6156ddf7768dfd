/*
 * Declares two Dagger bindings for the main activity screen: the Intent that started the
 * fragment's activity, and the MainActivityPresenter. The presenter is a LoginPresenter built from
 * that Intent and eleven other dependencies. Because the Intent binding feeds the presenter
 * binding, the presenter can only be built while the fragment is attached.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hvat.main_activity.LoginPresenter;
import com.solnonia.hvat.main_activity.SplashContract;
import com.solnonia.hvat.main_activity.SplashScreenFragment;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.UserPermissionChecker;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module for MainActivity.
 */

@Module
public abstract class MainActivityModule {

    @Provides
    static Intent provideIntent(SplashScreenFragment fragment) {
        // getActivity() returns null when the fragment is not attached, so this binding must only
        // be requested between attach and detach.
        return fragment.getActivity().getIntent();
    }

    @Provides
    static SplashContract.MainActivityPresenter createPresenter(
        SplashContract.MainActivityArgs mainActivityArgs,
        Intent intent,
        SessionManager sessionManager,
        AccountHelper authManager,
        UserPermissionChecker clock,
        SyncManager syncAdapter,
        AccountCreator authTokenManager,
        Context context,
        HosAccountProperties deviceInfo,
        UserPreferenceProvider userPreferenceProvider,
        AppPreferences appPreferences,
        SchedulerProvider locationTracker
    ) {
        // LoginPresenter receives authTokenManager before syncAdapter, which is the reverse of
        // this method's parameter order. Keep the constructor's order when editing either list.
        return new LoginPresenter(mainActivityArgs,
            intent,
            sessionManager,
            authManager,
            clock,
            authTokenManager,
            syncAdapter,
            context,
            deviceInfo,
            userPreferenceProvider,
            appPreferences,
            locationTracker
        );
    }
}
