/*
 * Runs the device firmware upgrade dialog by exchanging local broadcasts on the
 * "...VbusFirmwareUpdater" action, each carrying a FW_UPGRADE_MESSAGE extra. In PRE_UPGRADE_CHECK,
 * onResume asks whether an upgrade is available. A yes moves to POST_UPGRADE_CHECK and shows the
 * prompt, and a no sends a stop message and closes. In POST_UPGRADE_CHECK, OK opens a warning
 * dialog whose confirm button sends the start message. The stop-update button, completion and
 * failure send the stop message and finish. upgradeStatus survives recreation through the saved
 * instance state, so onResume can restore the screen for the current stage.
 */
package com.solnonia.vtlib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;

public class VbusFirmwareProgressDialogActivity extends BaseDialogActivity {
    private static String logTag = VbusFirmwareProgressDialogActivity.class.getSimpleName();
    /**
     * Current stage of the flow. onCreate replaces this default when a saved state exists.
     */
    private FirmwareUpgradeStatus upgradeStatus = FirmwareUpgradeStatus.PRE_UPGRADE_CHECK;
    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Registered only between onResume and onPause, so messages sent while the activity is paused
     * are never seen here.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This activity sends messages on the same action it listens to, so its own broadcasts
            // arrive here as well. Their values match no case and are ignored.
            switch(intent.getStringExtra("FW_UPGRADE_MESSAGE")) {
                case "FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER":
                    if (intent.getBooleanExtra("FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER", false)) {
                        // The status changes before the prompt is shown. In POST_UPGRADE_CHECK the
                        // OK button opens the confirmation dialog instead of stopping.
                        upgradeStatus = FirmwareUpgradeStatus.POST_UPGRADE_CHECK;
                        showUpgradePrompt();
                    } else {
                        Intent intentstop = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
                        intentstop.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_STOP_UPGRADE");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentstop);
                        finish();
                    }
                    break;
                // Completed and failed share one path: both tell the updater to stop and close the
                // dialog.
                case "FW_UPGRADE_COMPLETED":
                case "FW_UPGRADE_FAILED":
                    Intent intentstop = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
                    intentstop.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_STOP_UPGRADE");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentstop);
                    finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = this.getInflater().inflate(AppResources.Layout.vbus_firmware_update_dialog_layout, null);
        this.messageView = view.findViewById(AppResources.ViewIds.message);
        this.messageView.setText(AppResources.StringResources.vbus_firmware_update_check_msg);
        this.progressBar = view.findViewById(AppResources.ViewIds.progressBar2);
        // OK starts hidden, and showUpgradePrompt makes it visible once an upgrade is known to
        // exist.
        this.setPositiveButton(this.getString(AppResources.StringResources.ok), View.INVISIBLE);
        this.setNeutralButton(this.getString(AppResources.StringResources.stop_update), View.VISIBLE);
        this.setCustomView(view);
        // Touches outside the dialog do not finish it.
        this.setFinishOnTouchOutside(false);
        if(savedInstanceState != null) {
            // The restored value is what the switch in onResume uses to rebuild the right screen.
            this.upgradeStatus = (FirmwareUpgradeStatus) savedInstanceState.getSerializable("FIRMWARE_UPGRADE_STATUS");
        }

    }

    @Override
    protected void onDialogButtonClick(View view, DialogButton button) {
        switch(button) {
            case POSITIVE:
                // In any state except POST_UPGRADE_CHECK, OK behaves like the stop button.
                if (this.upgradeStatus != FirmwareUpgradeStatus.POST_UPGRADE_CHECK) {
                    Intent intentstop = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
                    intentstop.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_STOP_UPGRADE");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentstop);
                    this.finish();
                } else {
                    (new AlertDialog.Builder(this, AppResources.Styles.AppBaseTheme_Dialog_HosRecap)).setTitle(AppResources.StringResources.error).setPositiveButton("WARNING! Firmware Upgrade", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VbusFirmwareProgressDialogActivity.this.upgradeStatus = FirmwareUpgradeStatus.UPGRADE_IN_PROGRESS;
                            VbusFirmwareProgressDialogActivity.this.showUpdateInProgress();
                            Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
                            intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_START_UPGRADE");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            // Finishing right after the start broadcast unregisters the receiver
                            // in onPause, so this activity does not receive the completion or
                            // failure message.
                            finish();
                        }
                    }).setNegativeButton("cancel", (dialog, which) -> {
                        dialog.cancel();
                        finish();
                    }).setMessage("1. Make sure your phone has enough of battery\n2. Do NOT disconnect the bluetooth from your ELD device\n3. Do NOT quit the application during the upgrade ").create().show();
                }
                break;
            case NEUTRAL:
                // The neutral button is the stop-update button set in onCreate.
                Intent intentstop = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
                intentstop.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_STOP_UPGRADE");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentstop);
                this.finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, filter);
        Intent intentstop;
        // PRE_UPGRADE_CHECK sends the availability query and then falls through to the break. The
        // status is not changed here, so each resume in that state sends the query again.
        switch(this.upgradeStatus) {
            case PRE_UPGRADE_CHECK:
                 intentstop = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
                intentstop.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_CHECK_IF_UPGRADE_AVAILABLE");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentstop);
            case UPGRADE_CHECK_IN_PROGRESS:
            default:
                break;
            // The views are rebuilt in onCreate after recreation, so the stage screen has to be
            // reapplied on resume.
            case POST_UPGRADE_CHECK:
                this.showUpgradePrompt();
                break;
            case UPGRADE_IN_PROGRESS:
                this.showUpdateInProgress();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.updateReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("FIRMWARE_UPGRADE_STATUS", this.upgradeStatus);
        super.onSaveInstanceState(outState);
    }

    private void showUpgradePrompt() {
        Log.d(logTag, "Firmware update available");
        this.setPositiveButton(this.getString(AppResources.StringResources.ok), View.VISIBLE);
        VbusDeviceName vbusDeviceInfo = this.getAppPreferences().getVbusDevice();
        // The device label from preferences fills the placeholder in the prompt string.
        this.messageView.setText(String.format(this.getString(AppResources.StringResources.vbus_firmware_prompt), vbusDeviceInfo.getLabel()));
        this.messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The progress bar is removed from its parent, not hidden. The null check lets a second
        // call pass without error once the bar is detached.
        if(this.progressBar.getParent() != null) {
            ((ViewGroup)this.progressBar.getParent()).removeView(this.progressBar);
        }

    }

    private void showUpdateInProgress() {
        // Hides the positive button again so it cannot be pressed during the upgrade.
        this.setPositiveButton("Update", View.INVISIBLE);
        this.messageView.setText(AppResources.StringResources.vbus_firmware_update_msg);
    }

    /**
     * Stages of the upgrade flow. The stage is stored as a Serializable under
     * FIRMWARE_UPGRADE_STATUS.
     */
    public enum FirmwareUpgradeStatus {
        PRE_UPGRADE_CHECK,
        UPGRADE_CHECK_IN_PROGRESS,
        POST_UPGRADE_CHECK,
        UPGRADE_IN_PROGRESS,
    }
}
