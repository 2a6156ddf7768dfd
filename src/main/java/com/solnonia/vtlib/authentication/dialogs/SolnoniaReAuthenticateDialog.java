/*
 * Shows a prompt that cannot be dismissed: touches outside do not finish it and the back button
 * does nothing, so its single button is the only way out. Pressing that button removes each
 * account whose name equals the current session token. It also sets the server password-changed
 * preference to false and restarts at StartMainActivity.
 */
package com.solnonia.vtlib.authentication.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.util.VtActivity;

public class SolnoniaReAuthenticateDialog extends VtActivity implements View.OnClickListener {

    private AccountHelper accountHelper;
    private UserPreferenceProvider preferences;
    private AccountManager accountManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.reauthenticate);

        setFinishOnTouchOutside(false);

        preferences = getApplicationComponent().getUserPreferenceProvider();
        accountHelper = getApplicationComponent().getAuthenticationUtil();
        accountManager = accountHelper.getAccountManager();

        Button okOnClickListener = (Button) findViewById(AppResources.ViewIds.reauthenticate_btn);
        okOnClickListener.setOnClickListener(this);

    }


    /**
     * Left empty so the back button cannot close the prompt.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.ViewIds.reauthenticate_btn) {
            // The session token is compared with account names, which hold the login email.
            // removeAccount gets no callback, so removal finishes asynchronously while this method
            // continues.
            String userEmailAddress = getUserSession().getToken();
            for (Account account: accountHelper.getAccounts()){
                if (userEmailAddress.equals(account.name)) {
                    accountManager.removeAccount(account, null, null);
                }
            }

            preferences.setBoolPreference(getUserServerId(), getString(AppResources.StringResources.preference_server_password_changed_key), false);


            //go to sign in page
            Intent loginIntent = new Intent(getBaseContext(), StartMainActivity.class);
            // NEW_TASK accompanies the base-context intent, and CLEAR_TOP removes activities above
            // an existing StartMainActivity.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            finish();
        }
    }

}
