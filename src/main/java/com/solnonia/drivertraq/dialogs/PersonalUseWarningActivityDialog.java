/*
 * Activity that hosts a yes/no warning about personal use that the driver cannot cancel. Each
 * onStart turns the personal-use flag off in preferences, shows the dialog and registers with
 * EventBus. onStop dismisses the dialog and unregisters, so the two must stay paired. Answering no
 * logs a ClearPersonalUseEvent built from the current vehicle data, and either answer finishes the
 * activity.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.driverevents.ClearPersonalUseEvent;
import com.solnonia.vtlib.events.ToggleState;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.util.LogReportUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class PersonalUseWarningActivityDialog extends AppCompatActivity implements DialogInterface.OnClickListener {
    private IUserSession session;
    private Dialog dialog;

    @Override
    protected void onStart() {
        super.onStart();

        VtApplication application = VtApplication.getInstance();
        AppComponent appComponent = application.getAppComponent();

        session = appComponent.getUserSessionManager().getUserSession();
        // Runs on every start before the driver answers, so the flag is already off whichever
        // button is pressed.
        appComponent.getPreferencesManager().setPersonalUseActive(session, false);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getString(AppResources.StringResources.pc_warning_dialog_title))
                .setMessage(getString(AppResources.StringResources.pc_warning_dialog_message))
                .setPositiveButton(getResources().getString(AppResources.StringResources.yes), this)
                .setNegativeButton(getResources().getString(AppResources.StringResources.no), this)
                .setCancelable(false)
                .create();
        // With cancelable and outside-touch dismissal both off, only the two buttons close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        // EventBus register expects the class to declare a @Subscribe method, which onEvent
        // supplies.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        dialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Subscribe to status changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ToggleState toggleState) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Needs a VbusDataHolder sticky event; its latest vehicle data supplies position and
            // odometer values.
            VbusDataHolder vbusDataHolder = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
            VbusData vbusData = vbusDataHolder.getVbusData();

            // A missing latitude, longitude or odometer reading becomes 0 instead of failing.
            double lat = (vbusData.getLatitude() != null) ? vbusData.getLatitude().doubleValue() : 0d;
            double lon = (vbusData.getLongitude() != null) ? vbusData.getLongitude().doubleValue() : 0d;
            double odometerKm = (vbusData.getOdometerKm() != null) ? vbusData.getOdometerKm().doubleValue() : 0d;
            // Distance is derived from the odometer by LogReportUtils and is 0 when no odometer
            // reading exists.
            double distanceKm = (vbusData.getOdometerKm() != null) ?
                    LogReportUtils.calculateDistance(vbusData.getOdometerKm()) : 0d;
            double ecuOdometerKm = (vbusData.getEcuOdometerKM() != null) ? vbusData.getEcuOdometerKM().doubleValue() : 0d;
            // Engine hours and malfunction details are passed as empty strings or false.
            String engineHours = "";
            String ecuEngineHours = "";
            boolean isMalfunction = false;
            String malfunCode = "";
            String malfunText = "";

            new ClearPersonalUseEvent(session, vbusData, DateTime.now(), engineHours, ecuEngineHours, isMalfunction,
                    malfunCode, GpsSource.EITHER_DEVICE, lat, lon, odometerKm, distanceKm, ecuOdometerKm, malfunText).logDriverEvent();
        }

        // Both buttons end here, closing the activity after any event has been logged.
        finish();
    }
}
