/*
 * Defines an auto-closing alert dialog with a fixed layout and screen name. When its positive
 * button is pressed, it records a Find Parking outcome under that screen name and opens the
 * parking search.
 */
package com.solnonia.vtlib.poi.dialog;

import android.app.Activity;

import com.solnonia.drivertraq.dialogs.AutoCloseDialog;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.poi.PoiActivity;
import com.solnonia.vtlib.util.MixpanelTracker;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HosApproachDialog extends AutoCloseDialog {
    public static final Factory factory = new Factory(null);

    public static final class Factory {

        private Factory() {

        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Attaches the argument bundle that AutoCloseDialog's createArguments builds from id and
         * flag; a dialog made with the bare constructor has no such arguments.
         */
        public final HosApproachDialog newInstance(int id, boolean flag) {
            HosApproachDialog dialog = new HosApproachDialog();
            dialog.setArguments(AutoCloseDialog.companion.createArguments(id, flag));
            return dialog;
        }
    }

    @Override
    public int getLayoutId() {
        return AppResources.Layout.dialog_hos_approach;
    }

    @Override
    public String getScreenName() {
        return "HOS Alert";
    }

    @Override
    public void onPositiveClick() {
        MixpanelTracker.trackEvent(getScreenName(), "Outcome", "Find Parking");
        PoiActivity.PoiActivityCompanion companion = PoiActivity.Companion;
        // The dialog must still be attached: a null activity throws before the parking screen is
        // started.
        Activity activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        companion.startFindParking(activity);
    }
}
