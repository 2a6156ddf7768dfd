/*
 * Forwards the current vbus connection status to the integration publisher. Each call writes a log
 * line, reads the sticky ConnectionStatusHolder from the default EventBus and publishes its
 * status, with no reply to the sender.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.logging2.FileLogger;

import org.greenrobot.eventbus.EventBus;

public class VbusConnectionChangedReceiver extends AbstractReceiver {
    private final IntegrationPointsPublisher integrationPointsPublisher;

    //region Public Methods

    VbusConnectionChangedReceiver(Context context, IntegrationPointsPublisher integrationPointsPublisher, Intent intent) {
        super(context, intent);
        this.integrationPointsPublisher = integrationPointsPublisher;
    }

    @Override
    public void validateSession() {
        FileLogger.logEvent("VbusConnectionChangedReceiver","go 34----------");
        // A sticky event is the last one posted for its class, so the published status is the most
        // recent one known.
        ConnectionStatusHolder holder = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
        integrationPointsPublisher.publishConnectionStatus(holder.getConnectionStatus());
    }

    //endregion
}
