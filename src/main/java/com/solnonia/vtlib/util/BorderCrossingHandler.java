/*
 * Tracks the IFTA jurisdiction the vehicle is in as location updates arrive and, when the state or
 * country changes, records the crossing for every user session and adjusts each driver's country
 * and cycle. onLocationChanged skips repeated coordinates, resolves the point through
 * IftaStateLocator and compares it with the last resolved jurisdiction. notifyCrossing then logs a
 * location event and a BorderCrossingEvent per session, updates preferences and the day's log, may
 * open a rules-warning screen, and saves and syncs when anything changed. The last coordinates and
 * jurisdiction are stored only when the lookup resolves, so the first resolved point seeds the
 * baseline without firing a crossing.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.Intent;

import com.solnonia.geo.ifta.IftaJurisdiction;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.dialogs.SwitchRulesWarningDialogActivity;
import com.solnonia.vtlib.driverevents.BorderCrossingEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class BorderCrossingHandler {

    private final Context context;
    private final SessionManager appState;
    private final DailyLogManager driverDailyUtil;
    private final SyncManager syncHelper;
    /**
     * Null until the first successful lookup; it is the old side of every crossing comparison.
     */
    private IftaJurisdiction lastCrossingState;
    /**
     * Both coordinates start at 0.0, so an update at exactly 0,0 before any lookup has succeeded
     * is skipped by the equality check.
     */
    private double lastLongitude;
    private double lastLatitude;

    public BorderCrossingHandler(Context context, SessionManager appState, DailyLogManager driverDailyUtil, SyncManager syncHelper) {
        this.context = context;
        this.appState = appState;
        this.driverDailyUtil = driverDailyUtil;
        this.syncHelper = syncHelper;
    }

    public final void onLocationChanged(VbusData vbusData, double latitude, double longitude) {
        // Exact double equality, so any change in either coordinate triggers a new lookup.
        if (this.lastLatitude == latitude && this.lastLongitude == longitude) return;

        // When findState yields null nothing below runs, and the previous jurisdiction and
        // coordinates stay as the baseline.
        IftaJurisdiction newState = IftaStateLocator.findState(latitude, longitude);

        if (newState != null) {
            // A crossing is a change of state or of country; moving between two states of the same
            // country fires, as does a change of country with the same state value.
            if (this.lastCrossingState != null && (!Intrinsics.areEqual(newState.getState(), this.lastCrossingState.getState())
                    || !Intrinsics.areEqual(newState.getCountry(), this.lastCrossingState.getCountry()))) {
                notifyCrossing(vbusData, newState, this.lastCrossingState);

            }

            // Stored whether or not a crossing fired, so the next update compares against this
            // point.
            this.lastLongitude = longitude;
            this.lastLatitude = latitude;
            this.lastCrossingState = newState;
        }
    }

    private void notifyCrossing(VbusData data, IftaJurisdiction newJurisdiction, IftaJurisdiction oldJursidiction) {
        Set<IUserSession> sessions = appState.getUserSessions();
        // Used to pick each driver's daily; the driver event below takes its own fresh timestamp.
        DateTime now = DateTime.now();

        for (IUserSession userSession : sessions) {
            IDriverDaily daily = userSession.getHosAlgorithm().getDriverDaily(now);
            IUserPreferences userPrefs = userSession.getPreferences();

            // Inserted inside the loop, so one location event is written per session; the text
            // uses each jurisdiction's toString.
            LocationEventUtils.getInstance().insertLocationEvent("Crossed from" + oldJursidiction + " to " + newJurisdiction, "ifta");
            new BorderCrossingEvent(userSession, data, DateTime.now(), newJurisdiction, oldJursidiction).logDriverEvent();

            // Both updates run before the check, so the country change and the cycle change are
            // applied even when the warning is not shown.
            boolean updatedCountry = updateCountry(userPrefs, newJurisdiction);
            boolean updatedCycle = updateCycle(userPrefs, daily, newJurisdiction);
            // The warning screen opens only for online sessions whose cycle changed.
            if (userSession.isOnline() && updatedCycle) {
                showRulesWarning();
            }

            // Either change saves the daily and requests an incremental preference sync for that
            // session.
            if (updatedCountry || updatedCycle) {
                driverDailyUtil.saveDailyAndSync(userSession, daily);
                syncHelper.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, userSession);
            }
        }
    }

    //Returns true if updated country
    private boolean updateCountry(IUserPreferences userPrefs, IftaJurisdiction newJurisdiction) {
        // Only Canada and USA are handled; any other country returns false and leaves the
        // preference unchanged.
        if (Intrinsics.areEqual(newJurisdiction.getCountry(), Country.Canada) && !Intrinsics.areEqual(userPrefs.getCountry(), Country.Canada)) {
            userPrefs.setCountry(Country.Canada);
            return true;
        } else if (Intrinsics.areEqual(newJurisdiction.getCountry(), Country.USA) && !Intrinsics.areEqual(userPrefs.getCountry(), Country.USA)) {
            userPrefs.setCountry(Country.USA);
            return true;
        }

        return false;
    }

    //Returns true if updated cycle
    private boolean updateCycle(IUserPreferences userPrefs, IDriverDaily daily, IftaJurisdiction newJurisdiction) {
        // The daily's cycle for the new country is compared with the preference cycle of the
        // user's country, which updateCountry may just have changed.
        Cycle newCycle = daily.getCycle(newJurisdiction.getCountry());

        // For Canada the preference cycle is copied onto the daily only; the preference itself is
        // left as it is.
        if(Intrinsics.areEqual(userPrefs.getCountry(), Country.Canada)) {
            Cycle cycle = userPrefs.getCycleCan();

            if (!Intrinsics.areEqual(newCycle, cycle)) {
                daily.setCycleCan(cycle);
                return true;
            }
        }

        if(Intrinsics.areEqual(userPrefs.getCountry(), Country.USA)) {
            // For the USA the preference cycle is passed through toUsCycle and the result is
            // written to both the preference and the daily.
            Cycle cycle = HosExceptionChecks.toUsCycle(userPrefs.getCycleUsa());

            if (!Intrinsics.areEqual(newCycle, cycle)) {
                userPrefs.setCycleUsa(cycle);
                daily.setCycleUsa(cycle);
                return true;
            }
        }

        return false;
    }

    private void showRulesWarning() {
        Intent intent = new Intent(context, SwitchRulesWarningDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity Context;
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing warning screen forward, closing activities
        // above it, instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
