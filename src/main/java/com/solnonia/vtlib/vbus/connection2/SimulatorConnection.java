/*
 * Connection with no physical link. connect runs the base connect, then installs a simulator
 * reader from the shared reader factory through setLifecycle.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

class SimulatorConnection extends BaseConnection {

    SimulatorConnection(
            IAsset asset,
            IUserSession userSession,
            Handler handler,
            AppPreferences appPreferences,
            DeviceManagerConnectionStatusDbAdapter deviceManagerConnectionStatusDbAdapter,
            EldMalfunctionDao eldMalfunctionDao,
            String deviceDescription,
            VbusReaderFactory vbusReaderFactory) {
        // Its constructor takes appPreferences before the status adapter and DAO, and
        // ConnectionFactory passes arguments in that order.
        super(asset, userSession, deviceDescription, handler, deviceManagerConnectionStatusDbAdapter, eldMalfunctionDao, appPreferences, vbusReaderFactory);
    }

    @Override protected void connect() {
        // As in the other connections, the base connect runs before the reader is installed.
        super.connect();

        setLifecycle(getReaderFactory().createSimulatorReader());
    }
}
