/*
 * Handles the account-manager login screen and, once a login succeeds, signs the chosen account in
 * to the IM SDK. onCreate hosts the login fragment and asks for location and storage permissions;
 * the activity closes if they are refused. A RESULT_OK from onResult records the authenticator
 * result and sets the static loginFinished flag, which StartMainActivity reads. It then looks up
 * the account by the username typed into the fragment, opens a sync dialog, and fetches a token.
 * That token is stored in AppSettings and read back by loginToNim, so the fetch must finish before
 * the IM login runs.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AuthenticatorActivity extends AccountAuthenticatorActivity implements AccountCreator.OnLoginResultListener, SyncProgressDialog.SyncDialogCallback {

    private static final String TAG = AuthenticatorActivity.class.getSimpleName();

    /**
     * Set by finishLogin and cleared by StartMainActivity.startAccountSync, which then opens the
     * account directly instead of showing a second sync dialog.
     */
    public static boolean loginFinished = false;
    private PermissionRequester permissions;
    private AuthenticatorFragment loginFragment;
    private AccountHelper accountLookup;
    private AbortableFuture<LoginInfo> loginFuture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // Status bar colouring needs API 21 or higher, so older devices keep the default colour.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        getWindow().setStatusBarColor(getResources().getColor(AppResources.ColorIds.login_status_bar_color));
        // Without an AUTH_TYPE extra the fragment is built for "Full access", the same token type
        // StartMainActivity passes to addAccount.
        String type = getIntent().getStringExtra("AUTH_TYPE");
        if (type == null) {
            type = "Full access";
        }
        // After recreation the fragment manager already holds the restored fragment, so it is
        // reused; adding another one would stack two login fragments in the content view.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            loginFragment = AuthenticatorFragment.newInstance(type);
            getFragmentManager().beginTransaction().add(android.R.id.content, loginFragment).commit();
        } else {
            loginFragment = (AuthenticatorFragment) getFragmentManager().findFragmentById(android.R.id.content);
        }
        accountLookup = VtApplication.getInstance().getAppComponent().authenticationUtil();
        permissions = new PermissionRequester(this);
        // Request code 1 is routed back through onRequestPermissionsResult to the requester; a
        // grant changes nothing, while a denial of either group closes the login screen.
        permissions.requestPermissions(new PermissionGroup[] {PermissionGroup.Location, PermissionGroup.Storage}, 1, new PermissionCallback() {
            @Override
            public void onPermissionsGranted(int requestCode, List<PermissionGroup> groups) {

            }

            @Override
            public void onPermissionsDenied(int requestCode, List<PermissionGroup> groups) {
                finish();
            }
        });
    }

    /**
     * Called with the result of the login.
     *
     * @param resultCode The resultCode returned.
     * @param result The add account result intent.
     */
    @Override public void onResult(int resultCode, Intent result) {
        // Any result other than RESULT_OK is ignored, so the login screen stays open.
        if (resultCode == RESULT_OK) {
            finishLogin(result);
        }
    }

    /**
     * Set the result that is to be sent as the result of the request that caused this Activity to be launched.
     *
     * @param intent The login result.
     */
    private void finishLogin(Intent intent) {
        Log.d(TAG, "> finishLogin");
        // The extras go back to the AccountManager caller, and the intent becomes the activity
        // result; both must be set before finish() to reach the caller.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        loginFinished = true;
        loginWithSavedAccount();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startSync(Account acct) {
        SyncProgressDialog dialog = SyncProgressDialog.newInstance(acct, SyncType.INCREMENTAL_SYNC, SyncObjectType.USER_PREFERENCE, false, true, true);
        // The tag matches the one StartMainActivity.isSyncDialogShowing looks for.
        // commitAllowingStateLoss lets the dialog be added even after the state is saved, and
        // executePendingTransactions attaches it at once.
        getFragmentManager().beginTransaction().add(dialog, "com.solnonia.vtlib.sync.SyncDialog").commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
    }
    private void loginWithSavedAccount() {
        Log.i(TAG, "==login fragment 137==");
        String username = loginFragment.getEnteredUsername();
        // The account is found by the name typed in the fragment. If no such account exists, the
        // activity closes without a sync or a token fetch.
        final Account acct = accountLookup.getAccountByName(username);
        Log.i(TAG, "=login fragment=account name 152==" + username);
        if (acct != null) {
            Log.i(TAG, "==account name==1111111111===" + acct.name);
            startSync(acct);
            fetchLoginToken(acct);
        } else {
            finish();
        }
    }

    @Override
    public void onSyncCompleted(ArrayList<Account> accounts) {
        Log.i(TAG, "====onSyncComplete===");
        finish();
    }

    /**
     * A failed sync only logs, so unlike completion or skipping the activity stays open.
     */
    @Override
    public void onSyncFailed(ArrayList<Account> accounts) {
        Log.i("wxn", "====onSyncCancelled===");
    }

    @Override
    public void onSyncSkipped(ArrayList<Account> accounts) {
        Log.i("wxn", "====onSyncDismissed===");
        finish();
    }

    private void fetchLoginToken(final Account account) {
        final String name = account.name;
        // Requests the account-info resource with the account name appended, authenticated as that
        // account. The callback runs on OkHttp's worker thread, so loginToNim is also started
        // there.
        loginFragment.userRepository.getCall(account, this.getString(AppResources.StringResources.ap_get_message_account_info) + name, null).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String respStr = response.body().string();
                    try {
                        org.json.JSONObject jsonObject = new org.json.JSONObject(respStr);
                        // getString throws JSONException when "token" is absent, which is caught
                        // below. An empty token skips the IM login.
                        String token = jsonObject.getString("token");
                        if (!TextUtils.isEmpty(token)) {
                            // The account name is stored as the IM account id and the token as its
                            // password, both keyed by the account name for loginToNim to read
                            // back.
                            AppSettings.getInstance().setImAccountInfo(account.name, name);
                            AppSettings.getInstance().setImAccountPassword(account.name, token);
                            loginToNim(account.name);
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    private void loginToNim(final String accountName) {
        //NIM SDK
        LoginInfo info = new LoginInfo(AppSettings.getInstance().getImAccountInfo(accountName), AppSettings.getInstance().getImAccountPassword(accountName));
        loginFuture = NimUIKit.login(info, new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                if (loginFragment != null) {
                    // The IM account becomes the last foreground session only when the fragment's
                    // server preferences show no foreground session yet.
                    if (!loginFragment.serverPrefs.hasForegroundSession()) {
                        AppSettings.getInstance().setLastForegroundSession(accountName);
                    }
                }
                LogUtil.i(TAG, "login success");
            }

            @Override
            public void onFailed(int i) {

                LogUtil.i(TAG, "login onFailed");
            }

            @Override
            public void onException(Throwable throwable) {

                LogUtil.i(TAG, "login onException");
            }
        });
    }
}
