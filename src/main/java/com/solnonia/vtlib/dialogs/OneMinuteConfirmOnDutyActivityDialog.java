/*
 * Asks whether to go on duty while the vehicle is stationary. Both answers first send a local
 * STOP_ON_DUTY_CHAIN_SUBSCRIPTION broadcast; yes then logs an on-duty event with the latest sticky
 * vehicle data, and both finish the activity. A local KILL_CONFIRM_ON_DUTY_DIALOG broadcast closes
 * the activity without any answer. Its receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.driverevents.OnDutyEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.util.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class OneMinuteConfirmOnDutyActivityDialog extends BaseActivity {
    private static final String TAG = OneMinuteConfirmOnDutyActivityDialog.class.getSimpleName();
    /**
     * Finishing here also leads to onStop, which dismisses the dialog, so no answer is logged.
     */
    private BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OneMinuteConfirmOnDutyActivityDialog.this.finish();
        }
    };
    private Dialog dialog;

    public OneMinuteConfirmOnDutyActivityDialog() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.killReceiver, new IntentFilter("KILL_CONFIRM_ON_DUTY_DIALOG"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringResources.vehicle_stationary).setMessage(StringResources.vehicle_stationary_message).setCancelable(false).setPositiveButton(StringResources.yes, (dialog, which) -> {
            // The stop broadcast is sent before the on-duty event is logged.
            this.stopOnDutyChain();
            this.goOnDuty();
            this.finish();
        }).setNegativeButton(StringResources.no, (dialog, which) -> {
            this.stopOnDutyChain();
            this.finish();
        });
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.killReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void goOnDuty() {
        DateTime now = DateTime.now();
        Log.i(TAG, "Go OnDuty: " + now.toString("hh:mm:ss"));
        // Needs a VbusDataHolder already posted as a sticky event; without one getStickyEvent
        // returns null and getVbusData cannot be reached.
        VbusDataHolder holder = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
        VbusData data = holder.getVbusData();
        (new OnDutyEvent(this.getAppState().getForegroundSession(), data, DateTime.now())).logDriverEvent();
    }

    private void stopOnDutyChain() {
        Intent intent = new Intent("STOP_ON_DUTY_CHAIN_SUBSCRIPTION");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
