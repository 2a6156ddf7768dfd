package com.solnonia.vtlib.authentication;

/**
 * Callback interfaces shared by the login screens.
 */
public interface AuthCallbacks {
    /**
     * Callback for when credentials are entered.
     */
    interface CredentialsListener {
        void onCredentials(String username, String password);
        /**
         * Variant that also carries the account type and auth token type.
         */
        void onCredentials(String username, String password, final String accountType, final String authTokenType);
    }

    /**
     * Callbacks from the login fragment.
     */
    interface LoginFragmentListener extends AccountCreator.OnLoginResultListener {
        void onLoginWithoutSync(String username);

        void onConnectivityError(String username);

        void onLoadingChanged(boolean loading);

        void onAppOutdated(String message);

        void onLoginError(String errorMessage);
    }
}
