/*
 * Assigns dependencies straight into the fields of a LoginTaskActivityDialog through one static
 * setter per field, so those fields must be visible to this class in the same package. Each setter
 * is a bare assignment: it keeps no state of its own, passes a null straight through, and
 * overwrites whatever the field held. Calls can therefore come in any order, and a repeated call
 * keeps the last value. The setters must run before the dialog reads these fields.
 */
package com.solnonia.hos_integration.dialogs;

import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

import javax.inject.Provider;

public final class LoginTaskActivityDialog_MembersInjector {
   private Provider<AccountCreator> accountCreatorProvider;
   private Provider<AccountHelper> accountGeneralProvider;
   private Provider<HosAccountProperties> acctPropUtilsProvider;
   private Provider<DeviceUtils> appUtilsProvider;
   private Provider<AppPreferences> devicePrefsProvider;
   private Provider<NetworkUtils> networkUtilsProvider;
   private Provider<AccountProvider> loggedInUserDbHelperProvider;
   private Provider<SyncManager> syncHelperProvider;
   private Provider<UserPreferenceProvider> userPrefsDbHelperProvider;
   private Provider<UserPermissionChecker> userUtilsProvider;


   /**
    * Static and taking the target instance, so a caller can set one dependency on an existing
    * dialog without creating this class.
    */
   public static void setAccountCreator(LoginTaskActivityDialog dialog, AccountCreator accountCreator) {
      dialog.accountCreator = accountCreator;
   }

   /**
    * Setter and field names differ from the type they hold: accountGeneral holds an AccountHelper,
    * and the same is true of syncHelper, acctPropUtils, appUtils, devicePrefs, userPrefsDbHelper,
    * userUtils and loggedInUserDbHelper.
    */
   public static void setAccountGeneral(LoginTaskActivityDialog dialog, AccountHelper accountGeneral) {
      dialog.accountGeneral = accountGeneral;
   }

   public static void setSyncHelper(LoginTaskActivityDialog dialog, SyncManager syncHelper) {
      dialog.syncHelper = syncHelper;
   }

   public static void setAcctPropUtils(LoginTaskActivityDialog dialog, HosAccountProperties acctPropUtils) {
      dialog.acctPropUtils = acctPropUtils;
   }

   public static void setAppUtils(LoginTaskActivityDialog dialog, DeviceUtils appUtils) {
      dialog.appUtils = appUtils;
   }

   public static void setDevicePrefs(LoginTaskActivityDialog dialog, AppPreferences devicePrefs) {
      dialog.devicePrefs = devicePrefs;
   }

   public static void setNetworkUtils(LoginTaskActivityDialog dialog, NetworkUtils networkUtils) {
      dialog.networkUtils = networkUtils;
   }

   public static void setUserPrefsDbHelper(LoginTaskActivityDialog dialog, UserPreferenceProvider userPrefsDbHelper) {
      dialog.userPrefsDbHelper = userPrefsDbHelper;
   }

   public static void setUserUtils(LoginTaskActivityDialog dialog, UserPermissionChecker userUtils) {
      dialog.userUtils = userUtils;
   }

   public static void setLoggedInUserDbHelper(LoginTaskActivityDialog dialog, AccountProvider loggedInUserDbHelper) {
      dialog.loggedInUserDbHelper = loggedInUserDbHelper;
   }
}
