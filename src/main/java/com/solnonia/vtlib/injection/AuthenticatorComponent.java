/*
 * Declares a subcomponent that injects an AuthenticatorFragment; its builder takes that fragment
 * before build() creates the component.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.vtlib.authentication.AuthenticatorFragment;

public interface AuthenticatorComponent {

    void inject(AuthenticatorFragment fragment);

    interface AuthenticatorComponentBuilder {

        AuthenticatorComponentBuilder authentication(AuthenticatorFragment fragment);
        AuthenticatorComponent build();
    }
}
