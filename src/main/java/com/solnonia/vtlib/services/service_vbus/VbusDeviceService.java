/*
 * Ties one asset's VBUS connection to a processing monitor across a preference-watcher start/stop
 * lifecycle. onStart builds the connection from the asset and the watcher's handler, then hands
 * it, with the user session, to the monitor factory. onStop disposes the monitor and
 * resetConnection stops the connection. Both read fields that only onStart sets, so calling either
 * before onStart fails with a null reference.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.PreferenceWatcher;
import com.solnonia.vtlib.vbus.connection2.ConnectionFactory;
import com.solnonia.vtlib.vbus.connection2.VbusConnection;

class VbusDeviceService extends PreferenceWatcher {
    private final VbusProcessingFactory monitorFactory;
    private VbusConnection connection;
    private VbusProcessing monitor;
    private final IAsset asset;
    private final ConnectionFactory componentFactory;

    VbusDeviceService(
            Context context,
            Handler handler,
            IUserSession session,
            AppPreferences vbusPreferences,
            SharedPreferences preferences,
            IAsset asset,
            ConnectionFactory vbusConnectionComponentFactory,
            VbusProcessingFactory monitorFactory) {
        super(context, handler, session, vbusPreferences, preferences);
        this.asset = asset;
        componentFactory = vbusConnectionComponentFactory;
        this.monitorFactory = monitorFactory;
    }

    @Override
    protected void onStart() {
        // The connection must be built first because the monitor factory takes it as an argument.
        connection = componentFactory.createConnection(asset, getHandler());
        monitor = monitorFactory.create(getUserSession(), connection);
    }

    @Override
    protected void onStop() {
        monitor.dispose();
    }

    /**
     * The driver's ELD login was recorded; the monitor keeps running for the logged-in session.
     */
    void onDriverLoggedIn() {
    }

    void resetConnection() {
        connection.stop();
    }
}
