/*
 * Shown when the vehicle bus connection is lost, unless the user earlier chose not to see it
 * again. Its checkbox is offered only while the last HOS event is driving. OK stores the checkbox
 * state as the don't-show-again preference. When the box is checked, OK also logs an on-duty event
 * if the device is still driving and disconnected, and posts FlagWrapper(true). A
 * ConnectionStatusHolder event that reports a connection closes the activity.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.odometer.event.OnDutyEvent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.FlagWrapper;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.VtActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class VbusConnectionFailedActivityDialog extends VtActivity {
    private static io.reactivex.disposables.Disposable retryTimer;
    private static final Duration RETRY_INTERVAL = Duration.standardMinutes(1);
    private Dialog dialog;
    private CheckBox dontShowAgainBox;

    public VbusConnectionFailedActivityDialog() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every instance shares this preference file and key; once true, each later onCreate
        // finishes at once.
        SharedPreferences prefs = this.getSharedPreferences("PREF_VBUS_CONNECTION_FAILED_DIALOG", 0);
        boolean dontShowAgain = prefs.getBoolean("PREF_DONT_SHOW_AGAIN_KEY", false);
        if (dontShowAgain) {
            // This path builds no dialog and leaves dialog null, which onDestroy checks for.
            this.finish();
        } else {
            View view = this.getLayoutInflater().inflate(Layout.dialog_hos_warning, null);
            TextView vbusDataMessage = (TextView) view.findViewById(ViewIds.hosWarningMessageTv);
            this.dontShowAgainBox = (CheckBox) view.findViewById(ViewIds.dontShowAgainCb);
            // The box starts checked only when it is made visible; hidden, it stays unchecked, so OK
            // stores false and later dialogs still show.
            this.dontShowAgainBox.setChecked(this.isLastEventDriving());
            if (this.isLastEventDriving()) {
                this.dontShowAgainBox.setVisibility(View.VISIBLE);
            }

            this.dontShowAgainBox.setText(StringResources.change_status_to_ondufy);
            View okButton = view.findViewById(ViewIds.hosWarningOkButton);
            // The layout's own OK button is hidden, and the dialog's positive button takes its
            // place.
            okButton.setVisibility(View.GONE);
            String message = this.getIntent().getStringExtra("ERROR_MESSAGE");
            // A null ERROR_MESSAGE gives the fixed reconnect text; any non-null extra shows the
            // string resource instead of the extra's own text.
            vbusDataMessage.setText(message == null ? "Lost connection to device. Attempting to reconnect" : this.getString(StringResources.vbus_connection_failed_message));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringResources.warning).setView(view).setPositiveButton(StringResources.ok, (dialog, which) -> {
                SharedPreferences.Editor editor = prefs.edit();
                // Example: with the box checked while driving, true is stored, so later instances
                // finish at once.
                editor.putBoolean("PREF_DONT_SHOW_AGAIN_KEY", this.dontShowAgainBox.isChecked());
                editor.apply();
                if (this.dontShowAgainBox.isChecked()) {
                    this.goOnDutyIfDriving();
                    // FlagWrapper(true) is posted whenever the box is checked, even if
                    // goOnDutyIfDriving posted no event.
                    EventBus.getDefault().post(new FlagWrapper(true));
                }

                this.finish();
            });
            this.dialog = builder.create();
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
            SharedPreferencesUtil.putBoolean("show lost connection dialog", false);
        }
    }

    private void disposeRetryTimer() {
        if (retryTimer != null) {
            retryTimer.dispose();
        }

    }

    private boolean isLastEventDriving() {
        IDriverHistory lastEvent = this.getUserSession().getHosAlgorithm().getDriverHos();
        return lastEvent != null && lastEvent.getEventType() == EventType.Driving;
    }

    public void goOnDutyIfDriving() {
        // Driving and the missing connection are both checked again at click time, so a reconnect
        // in between logs nothing.
        if (this.isLastEventDriving() && !this.isConnectionStatusConnected()) {
            // Needs a VbusDataHolder already posted as a sticky event.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            OnDutyEvent event = new OnDutyEvent(this.getAppState().getForegroundSession(), vbusData, DateTime.now());
            event.logDriverEvent();
            if (this.dialog != null) {
                this.dialog.dismiss();
            }

            this.finish();
        }
    }

    public boolean isConnectionStatusConnected() {
        // Needs a ConnectionStatusHolder already posted as a sticky event; getStickyEvent returns
        // null without one.
        return EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.disposeRetryTimer();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusHolder connectionStatusHolder) {
        if (connectionStatusHolder.getConnectionStatus().isConnected()) {
            this.finish();
        }

    }
}
