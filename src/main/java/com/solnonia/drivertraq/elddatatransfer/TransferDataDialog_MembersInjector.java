/*
 * Sets dependencies on a TransferDataDialog through static methods, each of which assigns one
 * parameter straight into the matching field of the dialog. The assignments reach the dialog's
 * fields directly, so those fields can't be private, and the two classes share a package. No
 * method checks its argument, so passing null leaves that field null. Each method touches a single
 * field, so they can run in any order.
 */
package com.solnonia.drivertraq.elddatatransfer;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.remote.FmcsaClient;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.UserProvider;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

import javax.inject.Provider;

public final class TransferDataDialog_MembersInjector {
    private Provider<AppPreferences> devicePrefsProvider;

    private Provider<DeviceUtils> appUtilsProvider;

    private Provider<AssetDbHelper> assetDbHelperProvider;

    private Provider<UserProvider> userDbHelperProvider;

    private Provider<DriverHistoryDao> driverHistoryDbHelperProvider;

    private Provider<NetworkUtils> networkUtilsProvider;

    private Provider<AccountHelper> accountGeneralProvider;

    private Provider<UserPermissionChecker> userUtilsProvider;

    private Provider<FmcsaClient> fmcsaApiRequestProvider;

    /**
     * A later call replaces any value already set.
     */
    public static void injectDevicePrefs(TransferDataDialog transferDataDialog, AppPreferences devicePrefs) {
        transferDataDialog.devicePrefs = devicePrefs;
    }

    public static void injectAppUtils(TransferDataDialog transferDataDialog, DeviceUtils appUtils) {
        transferDataDialog.appUtils = appUtils;
    }

    public static void injectAssetDbHelper(TransferDataDialog transferDataDialog, AssetDbHelper assetDbHelper) {
        transferDataDialog.assetDbHelper = assetDbHelper;
    }

    /**
     * The field keeps the name userDbHelper but is typed as UserProvider, and the parameter
     * matches it.
     */
    public static void injectUserDbHelper(TransferDataDialog transferDataDialog, UserProvider userDbHelper) {
        transferDataDialog.userDbHelper = userDbHelper;
    }

    public static void injectDriverHistoryDbHelper(TransferDataDialog transferDataDialog,
                                                   DriverHistoryDao driverHistoryDbHelper) {
        transferDataDialog.driverHistoryDbHelper = driverHistoryDbHelper;
    }

    public static void injectNetworkUtils(TransferDataDialog transferDataDialog, NetworkUtils networkUtils) {
        transferDataDialog.networkUtils = networkUtils;
    }

    public static void injectAccountGeneral(TransferDataDialog transferDataDialog,
                                            AccountHelper accountGeneral) {
        transferDataDialog.accountGeneral = accountGeneral;
    }

    /**
     * The field userUtils holds a UserPermissionChecker.
     */
    public static void injectUserUtils(TransferDataDialog transferDataDialog, UserPermissionChecker userUtils) {
        transferDataDialog.userUtils = userUtils;
    }

    /**
     * Sets the client that the dialog reaches through fmcsaApiRequest.
     */
    public static void injectFmcsaApiRequest(TransferDataDialog transferDataDialog, FmcsaClient fmcsaApiRequest) {
        transferDataDialog.fmcsaApiRequest = fmcsaApiRequest;
    }

}
