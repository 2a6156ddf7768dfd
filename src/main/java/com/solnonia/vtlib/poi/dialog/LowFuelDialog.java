/*
 * Shows an auto-closing low-fuel alert whose title names a tank number; its positive button
 * records a Find Fuel Station outcome and opens the fuel-station search. Factory.newInstance
 * stores the tank number under "tank_num" alongside the AutoCloseDialog arguments. setupViews
 * reads it back after the base class has set up the view and formats it into the title string.
 */
package com.solnonia.vtlib.poi.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.AutoCloseDialog;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.poi.PoiActivity;
import com.solnonia.vtlib.util.MixpanelTracker;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LowFuelDialog extends AutoCloseDialog {
    public static final Factory factory = new Factory(null);
    private TextView titleView;

    @Override
    public int getLayoutId() {
        return AppResources.Layout.dialog_low_fuel;
    }

    @Override
    public String getScreenName() {
        return "Low Fuel Alert";
    }

    @Override
    public void setupViews(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.setupViews(view, savedInstanceState);
        View titleViewFound = view.findViewById(AppResources.ViewIds.title);
        Intrinsics.checkExpressionValueIsNotNull(titleViewFound, "view.findViewById(R.id.title)");
        this.titleView = (TextView) titleViewFound;
        // With no arguments bundle the tank number is -1, while a bundle lacking "tank_num" yields
        // Bundle's default of 0.
        Bundle arguments = this.getArguments();
        int tankNumber;
        if (arguments != null) {
            tankNumber = arguments.getInt("tank_num");
        } else {
            tankNumber = -1;
        }

        titleViewFound = this.titleView;
        if (titleViewFound == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleView");
        }

        view = titleViewFound;
        // The title string resource is formatted with the tank number as its single format
        // argument.
        String title = this.getString(AppResources.StringResources.home_alert_fuel_title, tankNumber);
        ((TextView) view).setText(title);
    }

    @Override
    public void onPositiveClick() {
        MixpanelTracker.trackEvent(getScreenName(), "Outcome", "Find Fuel Station");
        PoiActivity.PoiActivityCompanion companion = PoiActivity.Companion;
        // A detached dialog has a null activity, which throws here before the fuel-station screen
        // opens.
        Activity activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        companion.startFuelStation(activity);
    }

    public static final class Factory {

        private Factory() {

        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final LowFuelDialog newInstance(int id, boolean flag, int tankNumber) {
            LowFuelDialog dialog = new LowFuelDialog();
            Bundle bundle = AutoCloseDialog.companion.createArguments(id, flag);
            // This key must match the one setupViews reads, or the title falls back to 0.
            bundle.putInt("tank_num", tankNumber);
            dialog.setArguments(bundle);
            return dialog;
        }
    }
}
