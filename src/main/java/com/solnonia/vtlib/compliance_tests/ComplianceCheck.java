/*
 * Base for compliance checks: runCheck gates on isApplicable, reads the latest vehicle bus data,
 * asks the subclass's isViolated, and on a violation logs a DeviceOutOfServiceEvent with the event
 * type given at construction and the text from getDetails. Subclasses narrow or replace
 * isApplicable and use the protected accessors for the session, preferences, DAO and context. Bus
 * data and connection status come from sticky EventBus events, while the current asset and power
 * state come from the application's SessionManager.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.Context;

import com.solnonia.model.IAsset;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.malfunction.DeviceOutOfServiceEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public abstract class ComplianceCheck {
    private final IUserSession session;
    private final EventType eventType;
    private final EldMalfunctionDao provider;

    private final SessionManager appState;
    private final AppPreferences preferences;
    private final Context context;


    public ComplianceCheck(IUserSession session, EventType eventType, EldMalfunctionDao provider, AppPreferences preferences) {
        this.session = session;
        this.eventType = eventType;
        this.provider = provider;
        this.preferences = preferences;

        // Context and SessionManager come from the application-wide component rather than the
        // constructor, so construction depends on VtApplication.getInstance() already holding that
        // component.
        AppComponent component = VtApplication.getInstance().getAppComponent();
        context = component.getContext();
        appState = component.getSessionManager();
    }

    protected IUserSession getUserSession() {
        return session;
    }

    protected IUserPreferences getUserPreferences() {
        return session.getPreferences();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * The driver id is read from AppPreferences, not from the session; null means no driver, which
     * makes the default isApplicable false.
     */
    protected Long getDriverId() {
        return preferences.getDriverId();
    }

    protected RegulationMode getRegulationMode() {
        IAsset asset = appState.getCurrentAsset();
        // With no current asset the mode falls back to AOBRD, so the default isApplicable stays
        // false until an ELD asset is selected.
        return asset == null ? RegulationMode.AOBRD : asset.getRegulationModeValue();
    }

    protected EldMalfunctionDao getProvider() {
        return provider;
    }

    protected AppPreferences getPreferences() {
        return preferences;
    }

    protected abstract boolean isViolated(VbusData data);

    /**
     * @return True if the check applied, was violated and a DeviceOutOfServiceEvent was logged.
     */
    public boolean runCheck() {
        if (isApplicable()) {
            VbusData data = getVbusData();

            // getDetails is read only after isViolated has run, so subclasses can gather their
            // details while testing for the violation.
            if (isViolated(data)) {
                new DeviceOutOfServiceEvent(session,
                        data,
                        eventType,
                        getDetails(),
                        DateTime.now()).logDriverEvent();

                return true;
            }
        }

        return false;
    }

    protected boolean isApplicable() {
        // Short-circuits left to right, so the connection status is read only when the mode is ELD
        // and a driver id exists.
        return getRegulationMode() == RegulationMode.ELD && getDriverId() != null && isVbusConnected();
    }

    protected String getDetails() {
        // Empty by default; subclasses override this to put a reason on the logged event.
        return "";
    }

    protected VbusData getVbusData() {
        // Reads the latest sticky VbusDataHolder from the default EventBus instead of subscribing,
        // so the value is whatever was posted last.
        VbusDataHolder vbusDataHolder = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
        return vbusDataHolder.getVbusData();
    }

    private boolean isVbusConnected() {
        ConnectionStatusHolder statusHolder = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
        return statusHolder.getConnectionStatus().isConnected();
    }

    /**
     * Package-private so subclasses in this package, such as the missing-data check, can also
     * require power to be on.
     */
    boolean isPowerOn() {
        return appState.isPowerOn();
    }
}
