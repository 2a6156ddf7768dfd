/*
 * Single shared controller for tracker firmware upgrades, built on the TrackerService singleton.
 * checkForUpdates runs an availability query off the main thread and posts the answer as a sticky
 * EnabledFlag on the default EventBus. startUpgrade and startUpgradeFromFile start an upgrade only
 * when the tracker reports a connection. An IllegalStateException from TrackerService while
 * starting an upgrade routes to onUpgradeError, which cancels the upgrade.
 */
package com.solnonia.vtlib.vbus.firmware;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pt.sdk.TrackerService;
import com.solnonia.vtlib.events.EnabledFlag;
import com.solnonia.vtlib.util.FileUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Checks for firmware updates, notifies status updates and starts upgrades
 */
public class FirmwareUpdater extends FirmwareUpdateNotifier {
    private static FirmwareUpdater instance;
    private static final String TAG = "b";
    private static boolean checkInProgress;

    private FirmwareUpdater(Context context) {
        // Keeps the application context rather than the one passed in, so the shared instance does
        // not hold on to a caller's Activity.
        super(context.getApplicationContext());
        Log.d(TAG, "INSTANTIATED");
    }

    public static FirmwareUpdater getInstance(Context context) {
        if (instance == null) {
            synchronized (FirmwareUpdater.class) {
                if (instance == null) {
                    instance = new FirmwareUpdater(context);
                }
            }
        }
        return instance;
    }

    public void checkForUpdates() {
        Log.d(TAG, "Checking if connected for updates");
        // Check if there is update, send event with the availability result
        if (!checkInProgress) {
            checkInProgress = true;
            new CheckUpdateTask().execute();
        }
    }

    public void startUpgrade() {
        try {
            if (TrackerService.getInstance().isConnected()) {
                TrackerService.getInstance().upgrade();
            }
        } catch (IllegalStateException visError) {
            onUpgradeError();
        }
    }

    public void startUpgradeFromFile() {
        try {
            if (TrackerService.getInstance().isConnected()) {
                // The name read from disk and the name sent to the tracker are the same fixed
                // string.
                byte[] data = FileUtils.readFileAsByteArray("PT30_L65_V1_1_39.exf");
                String filename = "PT30_L65_V1_1_39.exf";
                Long uid = 0L;
                TrackerService.getInstance().upgrade(filename, uid, data);
            }
        } catch (IllegalStateException visError) {
            onUpgradeError();
        }
    }

    @Override
    public void onUpgradeError() {
        super.onUpgradeError();
        try {
            // Cancel can itself throw IllegalStateException, which is swallowed here so this
            // handler does not rethrow it.
            TrackerService.getInstance().cancelUpgrade();
        } catch (IllegalStateException visError) {
            // ignored
        }
    }

    private static class CheckUpdateTask extends AsyncTask<Void, Void, Void> {
        private boolean upgradeAvailable;

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "ChkUpdateTask doInBackground");
            try {
                // If the query throws IllegalStateException, the field keeps its default of false,
                // so a false flag is still posted.
                upgradeAvailable = TrackerService.getInstance().isUpgradeAvailable();
            } catch (IllegalStateException visError) {
                String msg = visError.getLocalizedMessage();
                Log.d(TAG, "onPostExecute: ERROR " + msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Log.d(TAG, "Update check successful upgrade availability: " + upgradeAvailable);
            // The event is sticky, so subscribers that register later still receive the last
            // result. onPostExecute runs on the main thread, where the flag is cleared.
            EventBus.getDefault().postSticky(new EnabledFlag(upgradeAvailable));
            checkInProgress = false;
        }
    }


}
