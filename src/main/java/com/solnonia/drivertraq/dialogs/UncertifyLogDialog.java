package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.solnonia.drivertraq.main.MainDashboardFragment;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.DailyLogManager;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

/**
 * Dialog that displays a confirmation to uncertify a log.
 */

public class UncertifyLogDialog extends BaseDialogFragment {

    private LocalDate logDate;
    private DailyLogManager dailyLogStore;

    /**
     * Instantiates a dialog that will display a confirmation to uncertify a log.
     * @param logDate of log to uncertify.
     * @return A new UncertifyDialogInstance.
     */
    public static UncertifyLogDialog newInstance(LocalDate logDate) {
        // With null extras the dialog shows the default message.
        return newInstance(logDate, null);
    }

    /**
     * Instantiates a dialog that will display a confirmation to uncertify a log.
     * @param logDate of log to uncertify.
     * @param bundle may contain a "message" entry that overrides the default message.
     * @return A new UncertifyDialogInstance.
     */
    public static UncertifyLogDialog newInstance(LocalDate logDate, Bundle bundle) {
        Bundle args = new Bundle();
        // The date is stored serialized and read back in onCreateDialog.
        args.putSerializable("date", logDate);

        args.putBundle("extras", bundle);

        UncertifyLogDialog dialog = new UncertifyLogDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so it is ready before any button click can use it.
        dailyLogStore = getApplicationComponent().getDriverDailyUtil();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        logDate = (LocalDate)b.getSerializable("date");

        // Use the message from the extras, or the default one
        String message;
        Bundle extras = b.getBundle("extras");
        // Missing extras and an empty "message" both fall back to the default text.
        if (extras == null) {
            extras = new Bundle();
        }
        message = extras.getString("message");
        if (TextUtils.isEmpty(message)) {
            message = getResources().getString(AppResources.StringResources.uncertify_log_message_default);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(getString(AppResources.StringResources.uncertify_daily_log))
                .setMessage(message)
                .setPositiveButton(getString(AppResources.StringResources.uncertify_now), new UncertifyClickListener())
                .setNegativeButton(getString(AppResources.StringResources.cancel), new CancelClickListener());
        return builder.create();
    }

    private class CancelClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // do nothing
        }
    }

    private class UncertifyClickListener implements DialogInterface.OnClickListener {

        /**
         * Clears certification and all five duration totals, then saves and syncs. After that it
         * notifies the dashboard and shows a confirmation.
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(logDate);
            driverDaily.setCertified(false);
            driverDaily.setTotalDrivingHours(null);
            driverDaily.setTotalOnDutyNDHours(null);
            driverDaily.setTotalOffDutyHours(null);
            driverDaily.setTotalSleeperHours(null);
            driverDaily.setTotalWaitingAtWellSiteHours(null);
            dailyLogStore.saveDailyAndSync(getUserSession(), driverDaily);
            InfoDialog infoDialog = InfoDialog.newInstance(
                    null,
                    getString(AppResources.StringResources.uncertify_log_success_message),
                    getString(AppResources.StringResources.ok),
                    null
            );
            EventBus.getDefault().post(new MainDashboardFragment.UncertifiedLogsEvent());
            infoDialog.show(getActivity().getFragmentManager(), null);

            AppPreferences pref = getApplicationComponent().getPreferencesManager();
            // Each confirm raises the stored count by one, for example from 2 to 3.
            int count = pref.getUncertifiedCount();
            pref.setUncertifiedCount(++count);
        }
    }
}
