/*
 * Asks the user to confirm logout, optionally offering to switch the driver off duty, and on
 * confirmation notifies the host and ends the NIMClient auth session. newInstance stores the
 * account in the arguments. onCreateDialog inflates the layout and decides the checkbox visibility
 * from user preferences and HOS state supplied by BaseDialogFragment. The Logout button wraps the
 * account in a one-item list for the activity's LogoutDialogListener and then clears session
 * state.
 */
package com.solnonia.vtlib.dialogs;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.AppSettings;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.ArrayList;

public class LogoutDialog extends BaseDialogFragment {
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_IS_HIDDEN = "isHidden";

    public interface LogoutDialogListener {
        void onLogout(DialogFragment fragment, ArrayList<Account> accounts, boolean shouldSwitchOffDutyAtLogout);
    }

    /**
     * Read in the Logout click handler, so onCreateDialog must assign it before any click can
     * happen.
     */
    private CheckBox createOffDutyOnLogout;

    public static LogoutDialog newInstance(Account account) {

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_HIDDEN, false);
        args.putParcelable(ARG_ACCOUNT, account);

        LogoutDialog dialog = new LogoutDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // When the isHidden argument is true, the dialog window is hidden while the fragment stays
        // added.
        if (getArguments().getBoolean(ARG_IS_HIDDEN)) {
            getDialog().hide();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_logout, null);

        createOffDutyOnLogout = (CheckBox) layout.findViewById(R.id.cb_logout_go_off_duty);
        // Starts unchecked. The option is made visible only when driver logs are shown and the
        // current driver event type is not OffDuty; otherwise it keeps the visibility set in the
        // layout.
        createOffDutyOnLogout.setChecked(false);

        if (getUserPreferences().getShowDriverLogs() && getHosContainer().getAlgorithm().getDriverHos().getEventType() !=
                EventType.OffDuty) {

            createOffDutyOnLogout.setVisibility(View.VISIBLE);
        }

        TextView customTitle = DeviceUtils.createTitleView(
                getActivity(),
                R.color.dvir_4c5c6c_day_afb9c2_night,
                R.color.bg_white_day_293035_night, getString(R.string.logout), Gravity.CENTER_VERTICAL | Gravity.LEFT);

        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(customTitle)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.logout), (dialog1, which) -> {
                    Activity activity = getActivity();
                    // Only the activity is notified and no target fragment is consulted. Without a
                    // listener, the logout steps below still run.
                    if ((activity instanceof LogoutDialogListener)) {
                        Account account = (Account) getArguments().getParcelable(ARG_ACCOUNT);

                        // The listener takes a list, so the single account given to newInstance is
                        // wrapped in one.
                        ArrayList<Account> accounts = new ArrayList<Account>();
                        accounts.add(account);

                        ((LogoutDialogListener) activity).onLogout(LogoutDialog.this, accounts, createOffDutyOnLogout.isChecked());
                    }
                    // These steps run whether or not the activity was notified. The dialog is
                    // dismissed even after state is saved, the NIMClient auth service logs out,
                    // and the stored last foreground session is cleared.
                    dismissAllowingStateLoss();
                    NIMClient.getService(AuthService.class).logout();
                    AppSettings.getInstance().setLastForegroundSession(null);
                }).setNegativeButton(getString(R.string.cancel), (dialog1, which) -> {
                    dismiss();
                }).create();
    }
}
