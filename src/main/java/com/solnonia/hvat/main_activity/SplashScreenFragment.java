/*
 * Runs the splash screen and carries out what the presenter decides. onCreate injects the
 * presenter and starts the launch work with presenter.login(). The presenter then calls back
 * exactly one of navigateToDrawer, navigateToMain, navigateToLogin, restartApp or showError. All
 * three navigate methods go through startAndFinish, which cancels a notification, clears the task,
 * starts the target and finishes the host activity. The error dialog cannot be cancelled.
 * Confirming it, or a result under request code 1, leads to the login screen.
 */
package com.solnonia.hvat.main_activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.FeatureToggle;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.util.AppVersionUtil;

import javax.inject.Inject;

/**
 * Fragment for displaying the splash screen. This fragment implements the MainActivityArgs interface; it starts the
 * presenter and carries out the navigation and error display that the presenter asks for.
 */
public class SplashScreenFragment extends Fragment implements SplashContract.MainActivityArgs,
        InfoDialog.InfoDialogListener {
    private static final String TAG = "b";

    @Inject
    public SplashContract.MainActivityPresenter presenter;
    @Inject
    public NotificationManager notificationManager;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection must come before presenter.login() below, because the presenter field stays
        // null until inject runs.
        VtApplication.getInstance().getAppComponent().splashScreenComponentBuilder().splashScreenFragment(this).build().inject(this);
        // A retained fragment survives configuration changes, so onCreate and login() do not run a
        // second time when the activity is recreated.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        presenter.login();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View layout = layoutInflater.inflate(R.layout.activity_splash_screen, viewGroup, false);
        String clientTitle = String.format(getString(R.string.version_format),
                AppVersionUtil.getVersionName(getActivity()));
        String appTitle = getResources().getString(R.string.app_name) + " " + clientTitle;
        return layout;
    }

    @Override
    public void showError(LoginPresenter.LoginError error) {
        Bundle args = new Bundle();
        // Together with setCancelable(false), this keeps the user from dismissing the dialog with
        // back or an outside touch. Only the dialog's own actions close it.
        args.putBoolean("EXTRA_IS_CANCELABLE", false);
        InfoDialog dlg = InfoDialog.newInstance(error.title, error.message, null, args);
        dlg.setCancelable(false);
        // Request code 1 ties the dialog to this fragment. onActivityResult checks for the same
        // code.
        dlg.setTargetFragment(this, 1);
        dlg.show(getFragmentManager(), "errorMessageDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 1 comes only from the error dialog set up in showError. Its result sends the user
        // to the login screen.
        if (requestCode == 1) {
            navigateToLogin();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the field does not keep a detached activity context.
        context = null;
    }

    @Override
    public void navigateToDrawer() {
        Intent intent = new Intent(VtApplication.getInstance(), MainActivityDrawer.class);
        intent.putExtra("from_splash_screen", true);
        // The presenter's result can arrive while no activity is attached. In that case the drawer
        // is started without a launch_type extra.
        if (getActivity() != null)
            intent.putExtra("launch_type", getActivity().getIntent().getIntExtra("launch_type", -1));
        // startAndFinish replaces these flags with NEW_TASK | CLEAR_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startAndFinish(intent);
    }

    @Override
    public void navigateToMain() {
        startAndFinish(new Intent(VtApplication.getInstance(), MainActivity.class));
    }

    @Override
    public void navigateToLogin() {
        startAndFinish(new Intent(VtApplication.getInstance(), StartMainActivity.class));
    }

    @Override
    public void restartApp() {
        Activity act;
        // With the toggle off, the app exits through ExitActivity. With it on, the code first
        // tries to relaunch from the package launch intent. Any exception there, such as a null
        // launch intent failing at setFlags, falls back to the same exit path.
        if (!FeatureToggle.isEnabled()) {
            act = getActivity();
        } else {
            try {
                Intent intent = VtApplication.getInstance().getPackageManager().getLaunchIntentForPackage(
                        VtApplication.getInstance().getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);

                if (getActivity() != null)
                    getActivity().finish();
                return;
            } catch (Exception e) {
                act = getActivity();
            }
        }
        ExitActivity.exitApplication(act);
    }

    private void startAndFinish(Intent intent) {
        cancelNotification();
        // CLEAR_TASK, used together with NEW_TASK, removes every activity in the task before the
        // target starts, so back cannot return to the splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void cancelNotification() {
        notificationManager.cancel(15415);
    }

    @Override
    public void onDismissed(DialogFragment fragment) {}

    @Override
    public void onConfirm(DialogFragment fragment) {
        // Confirming the error dialog leads to the same login screen as navigateToLogin.
        startAndFinish(new Intent(VtApplication.getInstance(), StartMainActivity.class));
    }
}
