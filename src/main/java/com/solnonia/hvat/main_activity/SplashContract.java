package com.solnonia.hvat.main_activity;

/**
 * Contract between the splash screen and its presenter.
 */
public interface SplashContract {

    /**
     * The splash view: where to go after the launch work, or which error to show.
     */
    interface MainActivityArgs {
        void showError(LoginPresenter.LoginError error);

        void navigateToDrawer();

        void navigateToMain();

        void navigateToLogin();

        void restartApp();
    }

    /**
     * Does the launch work of the intent the splash screen was started with.
     */
    interface MainActivityPresenter {
        void login();
    }
}
