/*
 * Shows a three-step connection checklist for the configured device: device found, connected and
 * GPS acquired. The checklist is updated from ConnectionStatusHolder events posted on EventBus.
 * onCreate first draws the state held in the sticky event, then later posts update it. For each
 * step the status has reached, the step's spinner is hidden and its check mark is shown. The
 * dialog closes on OK, on any VbusDataHolder event, or on a broadcast with the
 * HOS_ELD_LOGIN_RESULT action. Both subscriptions made in onCreate are released in onDestroy.
 */
package com.solnonia.vtlib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.diagnostics.DiagnosticLog;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VbusProgressDialogActivity extends BaseDialogActivity {
    private static final String logTag = VbusProgressDialogActivity.class.getName();
    private VbusDeviceName vbusDeviceInfo;
    private View contentView;
    /**
     * Any broadcast matching the filter closes the dialog, whatever the intent carries.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.vbusDeviceInfo = this.getAppPreferences().getVbusDevice();
        this.contentView = this.getInflater().inflate(AppResources.Layout.vbus_connection_progress_dialog_layout, null);
        TextView lookingForDeviceTV = this.contentView.findViewById(AppResources.ViewIds.lookingForDeviceTV);
        lookingForDeviceTV.setText(String.format(this.getString(AppResources.StringResources.vbus_progress_msg_step_1), this.vbusDeviceInfo.getLabel()));
        this.setPositiveButton(this.getString(AppResources.StringResources.ok), View.VISIBLE);
        this.setNeutralButton(this.getString(AppResources.StringResources.stop_connection), View.VISIBLE);
        this.setNegativeButton(this.getString(AppResources.StringResources.debug), View.VISIBLE);
        this.setCustomView(this.contentView);
        this.setFinishOnTouchOutside(false);
        // Registered for the whole lifetime of the activity, not only while resumed, so status
        // posts keep updating the views in the background.
        EventBus.getDefault().register(this);
        // Registered through the Context, not LocalBroadcastManager, so it receives system-wide
        // broadcasts with this action.
        registerReceiver(finishReceiver, new IntentFilter("com.solnonia.intent.action.HOS_ELD_LOGIN_RESULT"));
        // Reading the sticky event makes the checklist show progress that was reached before this
        // dialog opened.
        this.updateProgress(EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(finishReceiver);
    }

    /**
     * Delivered on the main thread because it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectionStatusHolder event) {
        FileLogger.logEvent(logTag, "updateProgressMessage" + "---event.getConnectionStatus()--" + event.getConnectionStatus());
        this.updateProgress(event.getConnectionStatus());
    }

    /**
     * The arrival of vehicle data alone closes the dialog, whatever the event contains.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final VbusDataHolder event) {
        FileLogger.logEvent(logTag, "line 85 VbusChangedEvent--------");
        this.finish();
    }

    @Override
    protected void onDialogButtonClick(View view, DialogButton button) {
        switch(button) {
            case POSITIVE:
                this.finish();
                break;
            case NEUTRAL:
                // Stopping disables the connection preference and stops the service before the
                // dialog closes.
                this.getAppPreferences().setVbusConnectionEnabled(false);
                this.getApplicationComponent().getVbusManager().setVbusServiceRunning(false, this.getUserSession());
                this.finish();
                break;
            case NEGATIVE:
                // Opens the debug screen on top of this dialog, which stays open.
                Intent intent = new Intent(this, VbusServiceDebugActivity.class);
                this.startActivity(intent);
                break;
            default:
                // Buttons not handled here go to the base class.
                super.onDialogButtonClick(view, button);
        }

    }

    /**
     * The three checks are independent, not else-if, so one status can tick several steps in a
     * single call. Nothing here restores a spinner, so a step stays ticked once set.
     */
    private void updateProgress(ConnectionStatus connectionStatus) {
        if(connectionStatus.isDeviceFoundOrLater()) {
            this.showDeviceFound();
        }

        if(connectionStatus.isDataReceivedOrLater()) {
            this.showConnected();
        }

        if(connectionStatus.isGpsAcquired()) {
            this.showGpsAcquired();
        }

    }

    /**
     * Runs on every status update that passes the check, so the same text is written to
     * DiagnosticLog each time.
     */
    private void showDeviceFound() {
        // The spinner is made INVISIBLE, not GONE, so it keeps its space.
        this.contentView.findViewById(AppResources.ViewIds.lookingForDevicePB).setVisibility(View.INVISIBLE);
        this.contentView.findViewById(AppResources.ViewIds.lookingForDeviceCheck).setVisibility(View.VISIBLE);
        TextView lookingForDeviceTV = this.contentView.findViewById(AppResources.ViewIds.lookingForDeviceTV);
        lookingForDeviceTV.setText(String.format(this.getString(AppResources.StringResources.vbus_progress_msg_step_1_completed), this.vbusDeviceInfo.getLabel()));
        DiagnosticLog.logMessage(String.format(this.getString(AppResources.StringResources.vbus_progress_msg_step_1_completed), this.vbusDeviceInfo.getLabel()));
    }

    private void showConnected() {
        this.contentView.findViewById(AppResources.ViewIds.connectingPB).setVisibility(View.INVISIBLE);
        this.contentView.findViewById(AppResources.ViewIds.connectingCheck).setVisibility(View.VISIBLE);
        TextView connectingTV = this.contentView.findViewById(AppResources.ViewIds.connectingTV);
        connectingTV.setText(AppResources.StringResources.vbus_progress_msg_step_2_completed);
        // setText takes the resource id directly, while DiagnosticLog needs the resolved string.
        DiagnosticLog.logMessage(this.getString(AppResources.StringResources.vbus_progress_msg_step_2_completed));
    }

    private void showGpsAcquired() {
        this.contentView.findViewById(AppResources.ViewIds.waitingForGpsPB).setVisibility(View.INVISIBLE);
        this.contentView.findViewById(AppResources.ViewIds.waitingForGpsCheck).setVisibility(View.VISIBLE);
        TextView waitingForGpsTV = this.contentView.findViewById(AppResources.ViewIds.waitingForGpsTV);
        waitingForGpsTV.setText(AppResources.StringResources.vbus_progress_msg_step_3_completed);
        DiagnosticLog.logMessage(this.getString(AppResources.StringResources.vbus_progress_msg_step_3_completed));
    }
}
