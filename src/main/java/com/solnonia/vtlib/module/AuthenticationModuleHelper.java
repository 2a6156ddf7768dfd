/*
 * Static builders for two authentication objects. One is a SessionApiClient that wraps the given
 * ApiClient together with two strings read from the app's string resources. The other is an
 * AccountCreator assembled from that client and its account, request, session, sync and preference
 * collaborators.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.authenticator.SessionApiClient;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.remote.UserRequest;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

public abstract class AuthenticationModuleHelper {

  /**
   * The two strings come from R.string.api_login and R.string.api_accept_eula, resolved through
   * the given Context each time this runs. The constructor receives them after the ApiClient, in
   * that order.
   */
  static SessionApiClient provideSessionApiClient(Context context, ApiClient apiClient) {
    return new SessionApiClient(apiClient
        ,
        context.getResources().getString(R.string.api_login),
        context.getResources().getString(R.string.api_accept_eula));
  }

  /**
   * All nine arguments go straight to the AccountCreator constructor in the same order, so
   * changing one list means changing the other.
   */
  static AccountCreator provideAccountCreator(
      Context context,
      AccountHelper accountHelper,
      SessionApiClient sessionApiClient,
      UserPermissionsRequest userPermissionsRequest,
      AccountDetailsRequest accountDetailsRequest,
      UserRequest userRequest,
      SessionManager sessionManager,
      SyncManager syncManager,
      AppPreferences appPreferences) {
    return new AccountCreator(context,
        accountHelper,
        sessionApiClient,
        userPermissionsRequest,
        accountDetailsRequest,
        userRequest,
        sessionManager,
        syncManager,
        appPreferences);
  }
}
