/*
 * Reports how long an asset's current open device-manager connection has lasted, from its stored
 * begin timestamp to now, returning zero when there is no asset or no open connection record.
 */
package com.solnonia.vtlib.util;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.impl.DeviceManagerConnectionStatus;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ConnectionDurationCalculator {

    private final DeviceManagerConnectionStatusDbAdapter statusProvider;

    public ConnectionDurationCalculator(DeviceManagerConnectionStatusDbAdapter statusProvider) {
        this.statusProvider = statusProvider;
    }

    public Duration getConnectionDuration(IAsset asset) {
        if (asset == null) {
            return Duration.ZERO;
        }

        DeviceManagerConnectionStatus status = statusProvider.findOpenByAssetId(asset.getLocalId());

        if (status == null) {
            return Duration.ZERO;
        }

        // Measured at call time, so repeated calls return growing values; a begin timestamp later
        // than the device clock gives a negative Duration.
        return new Duration(status.getBeginTimestamp(), DateTime.now());
    }
}
