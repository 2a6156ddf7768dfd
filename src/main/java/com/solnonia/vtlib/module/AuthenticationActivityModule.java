/*
 * Builds the login presenter for the authentication screen and exposes the hosting activity's
 * launch intent for injection. A boolean extra on that intent decides whether the presenter runs
 * in add-account mode.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.remote.AccountPropertyApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.AuthCallbacks.CredentialsListener;
import com.solnonia.vtlib.authentication.AuthCallbacks.LoginFragmentListener;
import com.solnonia.vtlib.authentication.AuthenticatorFragment;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.scheduler.SchedulerProvider;

public abstract class AuthenticationActivityModule {
   /**
    * A null intent, or one without the "IS_ADDING_ACCOUNT" extra, gives false, so the presenter
    * falls back to the non-adding path.
    */
   static CredentialsListener createAuthenticationPresenter(LoginFragmentListener view, SessionManager sessionManager, AccountCreator accountCreator, SchedulerProvider schedulerProvider, Context context, AccountPropertyApi accountPropertyApi, Intent intent, AccountHelper accountHelper) {
      boolean isAddingAccount;
      if (intent != null) {
         isAddingAccount = intent.getBooleanExtra("IS_ADDING_ACCOUNT", false);
      } else {
         isAddingAccount = false;
      }

      // The fully qualified name is needed because the imported AccountCreator is the util type
      // passed in as a collaborator, which is a different class.
      return new com.solnonia.vtlib.authentication.AccountCreator(view, sessionManager, accountCreator, context, accountPropertyApi, accountHelper, schedulerProvider, isAddingAccount);
   }

   /**
    * Call this only while the fragment is attached: getActivity() returns null otherwise, and this
    * line then throws NullPointerException.
    */
   static Intent getActivityIntent(AuthenticatorFragment fragment) {
      return fragment.getActivity().getIntent();
   }
}
