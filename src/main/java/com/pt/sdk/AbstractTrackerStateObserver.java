package com.pt.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Handy class for tracking tracker event notifications. Provides callbacks for
 * the following events:
 * <ul>
 * <li>onConnected(): Tracker has been connected
 * <li>onDisconnected(): Tracker has been disconnected
 * <li>onError(). Some error occured
 * </ul>
 * when these notifications are received through the registered broadcast
 * receiver.
 * <p>
 * Meant to be extended by implementations that will handle these callbacks
 * that receive status information from the tracker.
 */
public abstract class AbstractTrackerStateObserver extends BroadcastReceiver {

	/**
	 * Actions not listed below are ignored; which actions arrive at all is set by the filter from
	 * TrackerModel.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.pt.UART.ACTION_GATT_CONNECTED")) {
			onConnected();
		} else if (action.equals("com.pt.UART.ACTION_GATT_DISCONNECTED")) {
			onDisconnected();
		} else if (action.equals("com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED")) {
			onDiscovered();
		} else if (action.equals("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART")) {
			// Without the extras the code defaults to 9 and the cause is null.
			onError(new TSError(intent.getIntExtra("errorCode",
					9), intent
					.getStringExtra("errorCause")));
		} else if (action.equals("com.pt.FUP.ACTION_UPLOAD_PROGRESS")) {
			onFwUpgradeProgress(intent.getIntExtra("progress", 0));
		} else if (action.equals("com.pt.FUP.ACTION_UPLOAD_COMPLETED")) {
			onFwUpgradeCompleted();
		} else if (action.equals("com.pt.FUP.ACTION_UPLOAD_FAILED")) {
			// A missing code defaults to -8 here, unlike the UART error above.
			onFwUpgradeFailed(new TSError(intent.getIntExtra("errorCode",
					-8), intent
					.getStringExtra("errorCause")));
		} else if (action.equals("com.pt.UART.DEVICE_SYNC_OK")) {
			onSynced();
		} else if (action.equals("com.pt.UART.DEVICE_SYNC_FAIL")) {
			// A sync failure carries no code or cause.
			onError(new TSError());
		} else if (action.equals("com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED")) {
			onFwUptodate();
		} else if (action.equals("com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED")) {
			onDiagsDump(intent.getStringExtra("filename"));
		} else if (action.equals("com.pt.FUP.ACTION_DIAG_DUMP_FAILED")) {
			onDiagsDumpFailed(new TSError(intent.getIntExtra("errorCode",
					-8), intent
					.getStringExtra("errorCause")));
		}
	}

	/**
	 * Register this object as a local receiver of tracker events.
	 * 
	 * @param ctx
	 *            - the context used for registration.
	 */
	public void register(Context ctx) {
		// Only broadcasts sent through LocalBroadcastManager in this process reach this receiver.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(this,
				TrackerModel.getTrackerEventsIntentFilter());

	}

	/**
	 * Stops all callbacks; pair each register call with this one so the receiver is not kept after
	 * its owner ends.
	 */
	public void unregister(Context ctx) {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
	}

	/**
	 * Called upon tracker connection.
	 */
	public abstract void onConnected();

	/**
	 * Called upon tracker disconnection.
	 */
	public abstract void onDisconnected();

	/**
	 * Called when GATT Services have been discovered.
	 */
	public abstract void onDiscovered();

	/**
	 * Called when an error is reported, e.g. the device does not support UART
	 * or the sync failed.
	 */
	public abstract void onError(TSError error);

	/**
	 * Called when an upgrade is executing on the tracker.
	 * 
	 * @param progress
	 *            Upgrade progress as reported in the notification
	 */
	public abstract void onFwUpgradeProgress(Integer progress);

	public abstract void onFwUpgradeCompleted();

	public abstract void onFwUpgradeFailed(TSError error);

	public abstract void onSynced();

	public abstract void onFwUptodate();

	/**
	 * Optional, unlike the abstract callbacks: the default ignores the event, so only subclasses
	 * that request diagnostics dumps need to override it.
	 */
	public void onDiagsDump(String filename) {

	}

	public void onDiagsDumpFailed(TSError error) {

	}
}
