/*
 * Connects to a tracker over Bluetooth through the TrackerService SDK and turns SDK state
 * callbacks into connection progress and errors. connectToDevice asks the SDK to connect by
 * address and arms a 15-second timeout. The observer's onConnected cancels that timeout and starts
 * a firmware check, and onSynced configures periodic events and installs the tracker reader via
 * setLifecycle. Disconnects, SDK errors, connect failures and timeouts all go through notifyError,
 * which closes the SDK link before the base class handles the error. The observer registered in
 * registerObserver is removed in dispose, and the SDK is disconnected there.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.pt.sdk.AbstractTrackerStateObserver;
import com.pt.sdk.SystemVar;
import com.pt.sdk.TSError;
import com.pt.sdk.TrackerService;
import com.pt.sdk.request.SetSystemVar;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;
import com.solnonia.vtlib.vbus.firmware.FirmwareUpdater;

import org.jetbrains.annotations.NotNull;
import org.joda.time.Duration;

class TrackerBluetoothConnector extends BluetoothConnection {
    private static final String TAG = "y";

    private final TrackerStateObserver stateObserver = new TrackerStateObserver();
    private static final Duration RETRY_DELAY = Duration.standardSeconds(2);
    private static final Duration TIMEOUT_DELAY = Duration.standardSeconds(15);
    /**
     * Posted from connectToDevice and cancelled in onConnected; if it runs, the connection is
     * reported as timed out with reconnect requested.
     */
    private final Runnable timeoutRunnable = () ->
            notifyError("Connection timeout. Reconnecting...", true);
    /**
     * Driven from the observer: an update check on connect, an upgrade error on disconnect or SDK
     * error, and notifications on upgrade progress, completion and failure.
     */
    private final FirmwareUpdater firmwareUpdater;

    TrackerBluetoothConnector(@NotNull IAsset selectedVehicle,
                              @NotNull IUserSession userSession,
                              @NotNull Handler eldTaskHandler,
                              @NotNull DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
                              @NotNull EldMalfunctionDao eldMalfunctionDbHelper,
                              @NotNull AppPreferences devicePrefs,
                              @NotNull String managerName,
                              @NotNull VbusReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, eldTaskHandler, connectionStatusDbHelper,
                eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);

        firmwareUpdater = FirmwareUpdater.getInstance(getContext());
    }

    @Override
    public int getHysteresisCount() {
        // Always reports the fixed value 5.
        return 5;
    }

    @Override
    protected void registerObserver() {
        stateObserver.register(getContext());
    }

    @Override
    protected void connectToDevice(@NotNull BluetoothDevice device) {
        try {
            TrackerService.getInstance().connect(device.getAddress());
            // Removing first keeps a single pending timeout even if connectToDevice is called
            // again before the earlier one fired.
            getHandler().removeCallbacks(timeoutRunnable);
            getHandler().postDelayed(timeoutRunnable, TIMEOUT_DELAY.getMillis());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the SDK connect call is reported at once with reconnect
            // requested.
            notifyError(String.format("Failed to connect to %s. Reconnecting...", getDeviceName()), true);
        }
    }

    @Override
    public void stop() {
        // Only halts the firmware helper. The SDK link stays up until dispose or an error.
        firmwareUpdater.onCleanup();
    }

    @Override
    public void notifyError(@NotNull String errorMessage, boolean retry) {
        // Once isDisposed() is true, errors from late SDK callbacks or the timeout are dropped.
        if (isDisposed()) {
            return;
        }

        try {
            // Any failure while closing is only printed, so super.notifyError runs whether or not
            // the close succeeds.
            TrackerService.getInstance().close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.notifyError(errorMessage, retry);
    }

    @Override
    public void dispose() {
        super.dispose();

        stateObserver.unregister(getContext());
        TrackerService.getInstance().disconnect();
    }

    private class TrackerStateObserver extends AbstractTrackerStateObserver {

        @Override
        public void onConnected() {
            Log.e(TAG, "connect");
            // The link is up, so the pending timeout is cancelled before the firmware check
            // starts.
            getHandler().removeCallbacks(timeoutRunnable);
            firmwareUpdater.checkForUpdates();
            SharedPreferencesUtil.putBoolean("show lost connection dialog", true);
        }

        @Override
        public void onSynced() {
            SetSystemVar setSystemVar = new SetSystemVar();
            setSystemVar.setBoolean(SystemVar.EVENT, true);

            // RETRY_DELAY converted to whole seconds gives 2 for the periodic event gap.
            int eventGap = (int) RETRY_DELAY.getStandardSeconds();
            setSystemVar.setValue(SystemVar.PERIODIC_EVENT_GAP, eventGap);
            // Sent with no response handler; the reader is installed right after, without waiting
            // for a reply.
            TrackerService.getInstance().sendRequest(setSystemVar, null, 2000);

            setLifecycle(getReaderFactory().createTrackReader());
        }

        @Override
        public void onDisconnected() {
            firmwareUpdater.onUpgradeError();
            notifyError(
                    String.format("Disconnected from %s. Reconnecting...", getDeviceName()), true);
        }

        @Override
        public void onError(TSError error) {
            com.solnonia.vtlib.diagnostics.DiagnosticLog.logMessage("onError!!!!  " + error.mCode + " " + error.mCause);
            Log.e(TAG, "Error: " + error.mCode + " " + error.mCause);
            firmwareUpdater.onUpgradeError();
            // Unlike a disconnect, an SDK error reports with reconnect not requested.
            notifyError(String.format("Error Occurred. %s connection will be reset.", getDeviceName()), false);
        }

        @Override
        public void onDiscovered() {
        }

        @Override
        public void onFwUpgradeCompleted() {
            firmwareUpdater.notifyCompleted();
        }

        @Override
        public void onFwUpgradeFailed(TSError error) {
            Log.e(TAG, "Error: " + error.mCode + " " + error.mCause);
            firmwareUpdater.notifyFailed();
        }

        @Override
        public void onFwUpgradeProgress(Integer progress) {
            firmwareUpdater.notifyProgress(progress);
        }

        @Override
        public void onFwUptodate() {
            Log.d(TAG, "Pacific Track Firmware Up To Date");
        }
    }
}
