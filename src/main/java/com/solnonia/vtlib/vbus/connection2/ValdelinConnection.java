/*
 * Follows the connection status that an external service broadcasts. Each connect registers the
 * status receiver and asks for the current status. When a status report shows the link going up, a
 * CMF reader is built on the worker handler and assigned. When it goes down, notifyError reports
 * the loss and the base class retries connect, which again asks for the status.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BadParcelableException;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.valdelin.mdt.cmfapi.CmfConnectionStatus;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

class ValdelinConnection extends BaseConnection {
    private static final String TAG = "l";
    /**
     * Makes the first status report act even if it matches lmuConnected's default of false. A
     * first "not connected" report still calls notifyError.
     */
    private boolean firstReport = true;

    /**
     * The last reported state. Only a change from this value, or the first report, triggers an
     * action.
     */
    private boolean lmuConnected;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra cannot be unparcelled, extraData stays null and the intent is ignored.
            Parcelable extraData = null;
            try {
                extraData = intent.getParcelableExtra("com.valdelin.mdt.cmf.extra.DATA_NAME");
            } catch (BadParcelableException e) {
                Log.i(TAG, "encountered a bad parcel. unknown msg type.");
            }

            if (extraData instanceof CmfConnectionStatus) {
                CmfConnectionStatus cmfConnectionStatus = (CmfConnectionStatus) extraData;
                Log.d(TAG, "LMU connection status received.");
                // Repeated identical reports do nothing. For example, connected, connected,
                // disconnected builds one reader and then calls notifyError once.
                if (lmuConnected != cmfConnectionStatus.isConnectedToLmu() || firstReport) {
                    firstReport = false;
                    lmuConnected = cmfConnectionStatus.isConnectedToLmu();
                    if (lmuConnected) {
                        // The reader is built and assigned on the worker handler. notifyError
                        // below runs directly on the receiver's thread and relies on the base
                        // lock.
                        getHandler().post(() -> {
                            setLifecycle(getReaderFactory().createCmfReader());
                        });
                    } else {
                        notifyError("Disconnected from LMU4230", true);
                    }
                }
            }
        }
    };

    ValdelinConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            EldMalfunctionDao eldMalfunctionDbHelper, AppPreferences devicePrefs, String deviceId,
            VbusReaderFactory factory) {
        super(selectedVehicle, userSession, deviceId, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, factory);
    }

    @Override protected void connect() {
        super.connect();

        getContext().registerReceiver(
                statusReceiver,
                new IntentFilter("com.valdelin.mdt.cmf.action.RECEIVED_LMU_CONNECT_STATUS")
        );

        // Asks for the current status right after registering, so the reply reaches
        // statusReceiver.
        getContext().sendBroadcast(new Intent("com.valdelin.mdt.cmf.action.REQUEST_LMU_CONNECT_STATUS"));
    }

    @Override public void dispose() {
        // The receiver is unregistered before the base dispose runs, so no further status can
        // build a reader or trigger an error during teardown.
        getContext().unregisterReceiver(statusReceiver);
        super.dispose();
    }
}
