/*
 * Reports firmware update status as in-process broadcasts through LocalBroadcastManager, all on
 * one action string, with the FW_UPGRADE_MESSAGE extra naming the event. Completion and failure
 * call onCleanup after sending, but progress does not. onUpgradeError, onUpgradeStarted,
 * onUpgradeFinished and onCleanup are empty here for subclasses to fill.
 */
package com.solnonia.vtlib.vbus.firmware;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends broadcasts about the firmware update status
 */
public abstract class FirmwareUpdateNotifier {

    protected Context context;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    FirmwareUpdateNotifier(Context ctx) {
        this.context = ctx;
    }

    protected void onUpgradeError() {
    }

    public void onUpgradeStarted() {
    }

    public void onUpgradeFinished() {
    }

    public void notifyCompleted() {
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_COMPLETED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        onCleanup();
    }

    public void notifyFailed() {
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_FAILED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        onCleanup();
    }

    public void notifyProgress(Integer progress) {
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_PROGRESS");
        intent.putExtra("PERCENTAGE", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onCleanup() {

    }
}
