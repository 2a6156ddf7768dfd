/*
 * Non-cancelable prompt with three buttons: ok reports acceptance and opens the system
 * notification settings, while next-time and close both report a dismissal. Each button ends with
 * dismissAllowingStateLoss, and so does onStop, so the dialog does not outlast its host stopping,
 * for example after the settings screen opens. onActivityCreated clears the window background and
 * centres the window.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.analytics.EventReporter;
import com.solnonia.vtlib.permission.PermissionRequester;

public final class NotificationPermissionDialog extends BaseDialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(this.getActivity());
        dialog.setContentView(AppResources.Layout.dialog_notification_permission);
        // Both the fragment flag and the dialog flag are set, and outside touches are ignored as
        // well.
        this.setCancelable(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Buttons are found through the decor view because the layout was set with setContentView
        // rather than inflated here.
        this.bindButtons(dialog.getWindow().getDecorView());
        return dialog;
    }

    private final void bindButtons(final View view) {
        view.findViewById(AppResources.ViewIds.ok_btn).setOnClickListener((new View.OnClickListener() {


            @Override
            public final void onClick(View it) {
                EventReporter.INSTANCE.reportNotificationPermissionAccepted();
                PermissionRequester.openNotificationSettings(getActivity());
                // The state-loss variant lets the dismissal go through even after the host's state
                // has been saved, as can happen once the settings screen is in front.
                NotificationPermissionDialog.this.dismissAllowingStateLoss();
            }
        }));
        view.findViewById(AppResources.ViewIds.next_time).setOnClickListener((new View.OnClickListener() {


            @Override
            public final void onClick(View it) {
                EventReporter.INSTANCE.reportNotificationPermissionDismissed();
                NotificationPermissionDialog.this.dismissAllowingStateLoss();
            }
        }));
        view.findViewById(AppResources.ViewIds.closeBtn).setOnClickListener((new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                EventReporter.INSTANCE.reportNotificationPermissionDismissed();

                NotificationPermissionDialog.this.dismissAllowingStateLoss();
            }
        }));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            // With a transparent window background the layout's own shape shows.
            window.setBackgroundDrawableResource(AppResources.ColorIds.transparent);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.dismissAllowingStateLoss();
    }
}
