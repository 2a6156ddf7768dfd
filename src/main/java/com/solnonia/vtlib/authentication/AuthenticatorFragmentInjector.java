/*
 * Assigns each injectable field of AuthenticatorFragment from outside the class, one static method
 * per field, with no checks or other side effects. The fields are package-private, so these
 * methods work only because this class sits in the same package. Which of them run, and in what
 * order, is up to the caller.
 */
package com.solnonia.vtlib.authentication;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.link.ApiClient;

public final class AuthenticatorFragmentInjector {
  public static void injectContext(AuthenticatorFragment instance, Context context) {
    instance.context = context;
  }
  
  public static void injectPresenter(AuthenticatorFragment instance, AuthCallbacks.CredentialsListener presenter) {
    instance.presenter = presenter;
  }
  
  public static void injectServerPrefs(AuthenticatorFragment instance, AppPreferences serverPrefs) {
    instance.serverPrefs = serverPrefs;
  }
  
  public static void injectFreeRegistrationClient(AuthenticatorFragment instance, ApiClient freeRegistrationClient) {
    instance.freeRegistrationClient = freeRegistrationClient;
  }
  
  /**
   * If called after onAttach, this replaces the SharedPreferences instance that onAttach set.
   */
  public static void injectAccountPrefs(AuthenticatorFragment instance, SharedPreferences accountPrefs) {
    instance.accountPrefs = accountPrefs;
  }
  
  public static void injectAppPrefs(AuthenticatorFragment instance, AppPreferences appPrefs) {
    instance.appPrefs = appPrefs;
  }
  
  public static void injectUserRepository(AuthenticatorFragment instance, EventUploader userRepository) {
    instance.userRepository = userRepository;
  }
}
