/*
 * Derives a LogStatus from the sticky connection event on the default EventBus and from the
 * application's SessionManager, writing some results back into the session. All logic sits on the
 * static Companion: resolve checks connectivity first, then runs an ordered chain where the first
 * matching case wins.
 */
package com.solnonia.vtlib.services.service_logs.model;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.impl.ConnectionStatus;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public final class StatusResolver {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only ALL_GREEN sets the session timestamp that the six-hour check reads; NO_DATA is
         * stored without a timestamp and UNKNOWN is not stored.
         */
        public final LogStatus resolve() {
            if (!isConnected()) {
                return LogStatus.DISCONNECTED;
            }
            VtApplication vtApplication = VtApplication.getInstance();
            AppComponent appComponent = vtApplication.getAppComponent();
            SessionManager sessionManager = appComponent.getSessionManager();
            LogStatus connectionState = sessionManager.getConnectionState();
            boolean needsRefresh = sessionManager.isNeedsRefresh();
            boolean logoutPending = sessionManager.isLogoutPending();
            double odometer = sessionManager.getOdometer();

            // A green state is reused for six hours before being re-evaluated
            if (Intrinsics.areEqual(connectionState, LogStatus.ALL_GREEN) && sessionManager.getTimestamp().isAfter(DateTime.now().minusHours(6))) {
                return connectionState;
            } else if (needsRefresh && logoutPending) {
                sessionManager.setConnectionState(LogStatus.ALL_GREEN);
                sessionManager.setTimestamp(DateTime.now());
                return LogStatus.ALL_GREEN;
            } else if (odometer > 1) {
                sessionManager.setConnectionState(LogStatus.NO_DATA);
                return LogStatus.NO_DATA;
            } else {
                return LogStatus.UNKNOWN;
            }
        }

        private final boolean isConnected() {
            // A ConnectionStatusHolder must already have been posted as a sticky event, since
            // getStickyEvent returns null when none exists.
            ConnectionStatusHolder connectionStatusHolder = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
            ConnectionStatus connectionStatus = connectionStatusHolder.getConnectionStatus();
            return connectionStatus.isConnected();
        }

    }
}
