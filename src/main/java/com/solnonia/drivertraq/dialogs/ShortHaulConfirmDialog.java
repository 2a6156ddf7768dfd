/*
 * Yes/no dialog that sets today's short-haul exception. No removes ShortHaulNoLog from today's
 * daily, yes adds it only when the user's country is USA, and either answer saves and syncs the
 * daily.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.DailyLogManager;

import org.joda.time.DateTime;

public class ShortHaulConfirmDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private DailyLogManager logManager;

    public ShortHaulConfirmDialog() {

    }

    public static ShortHaulConfirmDialog newInstance() {
        return new ShortHaulConfirmDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate because onClick needs it to persist the change.
        logManager = getApplicationComponent().getDailyLogManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(AppResources.StringResources.ed_confirmation_dialog_title))
                .setMessage(getString(AppResources.StringResources.ed_confirmation_dialog_message))
                .setPositiveButton(getResources().getString(AppResources.StringResources.yes), this)
                .setNegativeButton(getResources().getString(AppResources.StringResources.no), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Works on the daily for the current moment, not on a chosen day.
        IDriverDaily daily = getHosAlgorithm().getDriverDaily(DateTime.now());

        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                daily.getExceptions().remove(HosException.ShortHaulNoLog);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (getUserPreferences().getCountry() == Country.USA) {
                    // Outside the USA, a yes leaves the exceptions unchanged, yet the daily is
                    // still saved below.
                    daily.getExceptions().add(HosException.ShortHaulNoLog);
                }
                break;
        }

        // Runs after either button, so every answer saves and syncs the daily.
        logManager.saveDailyAndSync(getUserSession(), daily);
        dialog.dismiss();
    }
}
