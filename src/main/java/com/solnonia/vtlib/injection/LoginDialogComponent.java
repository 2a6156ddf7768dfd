/*
 * Declares a subcomponent that injects a LoginTaskActivityDialog and, separately, an account
 * authenticator; its builder's only method is build().
 */
package com.solnonia.vtlib.injection;

import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;

public interface LoginDialogComponent {

    void inject(LoginTaskActivityDialog dialog);
    void injectAuthenticator(SolnoNiaAccountAuthenticator authenticator);

    interface LoginDialogComponentBuilder {
        LoginDialogComponent build();
    }
}
