/*
 * Detects required fields missing from one driver history record and reports them as a DiagMissing
 * event. The constructor builds the list of field checks once: date/time and user name always,
 * location only after the session has run over a minute, and engine hours, odometer and VIN only
 * when the stored data parameters include them. isViolated runs every check and collects the names
 * of missing fields, which getDetails joins into the text of the logged event.
 */
package com.solnonia.vtlib.compliance_tests;

import android.text.TextUtils;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.connection2.DataParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class MissingDataCheck extends ComplianceCheck {
    private final List<FieldCheck> checks = new ArrayList<>();
    private final List<String> missingFields = new ArrayList<>();
    /**
     * Captured once at construction, so later changes to the stored driver id do not reach this
     * instance.
     */
    private final Long driverId;

    public MissingDataCheck(IDriverHistory history, IUserSession session, EldMalfunctionDao provider, AppPreferences preferences) {
        super(session, EventType.DiagMissing, provider, preferences);

        this.driverId = getDriverId();

        checks.add(new DateTimeCheck(history));
        checks.add(new UserNameCheck(history));

        // only check location once the session has been running for at least a minute
        if (session.getStartTime().plusMinutes(1).isBeforeNow()) {
            // LocationCheck can move the session start time forward, which keeps location out of
            // instances built within the following minute.
            checks.add(new LocationCheck(history, driverId, provider, session));
        }

        // These parameters decide which optional field checks are added below.
        Set<DataParameter> params = getPreferences().getDataParameters();

        if (DataParameter.hasEngineHours(params)) {
            checks.add(new EngineHoursCheck(history));
        }
        if (DataParameter.hasOdometer(params)) {
            checks.add(new OdometerCheck(history));
        }
        if (DataParameter.hasVin(params)) {
            checks.add(new VinCheck(history));
        }
    }

    @Override
    protected boolean isApplicable() {
        // Adds power on, a non-exempt driver and no open MalRecord event, the type
        // StorageSpaceCheck logs, to the base conditions.
        return super.isApplicable()
                && isPowerOn()
                && !getUserPreferences().getExemptDriver()
                && !getProvider().hasOpenEvent(driverId, EventType.MalRecord);
    }

    @Override
    protected boolean isViolated(VbusData data) {
        boolean isViolated = false;

        // Every check runs even after one fails, so all missing fields are listed and
        // LocationCheck's side effect happens whenever location is missing.
        for (FieldCheck check : checks) {
            if (check.isMissing()) {
                missingFields.add(check.getFieldName());
                isViolated = true;
            }
        }

        return isViolated;
    }

    @Override
    protected String getDetails() {
        // Names follow the order of checks; example: missing VIN and location gives "Missing:
        // Location, Vin".
        return "Missing: " + TextUtils.join(", ", missingFields);
    }

    /**
     * Each subclass tests one field of the history record and supplies the name used in the
     * details text.
     */
    private static abstract class FieldCheck {
        public abstract boolean isMissing();

        public abstract String getFieldName();
    }

    private static class VinCheck extends FieldCheck {
        private final IDriverHistory history;

        VinCheck(IDriverHistory history) {
            this.history = history;
        }

        @Override
        public boolean isMissing() {
            // A null or empty VIN counts as missing.
            return TextUtils.isEmpty(history.getVin());
        }

        @Override
        public String getFieldName() {
            return "Vin";
        }
    }

    private static class UserNameCheck extends FieldCheck {
        private final IDriverHistory history;

        UserNameCheck(IDriverHistory history) {
            this.history = history;
        }

        @Override
        public boolean isMissing() {
            return TextUtils.isEmpty(history.getUsername());
        }

        @Override
        public String getFieldName() {
            return "UserName";
        }
    }

    private static class OdometerCheck extends FieldCheck {
        private final IDriverHistory history;

        OdometerCheck(IDriverHistory history) {
            this.history = history;
        }

        @Override
        public boolean isMissing() {
            RecordOrigin recordOrigin = history.getRecordOrigin();

            // Records from the driver or from an edit request are exempt; for other origins an
            // odometer of exactly 0 km counts as missing.
            return recordOrigin != RecordOrigin.Driver &&
                    !(history.getRecordOrigin() == RecordOrigin.EditRequest) &&
                    (history.getOdometerKm() == 0);
        }

        @Override
        public String getFieldName() {
            return "Odometer";
        }
    }

    private static class LocationCheck extends FieldCheck {
        private final IDriverHistory history;
        private final EldMalfunctionDao provider;
        private final Long driverId;
        private final IUserSession session;

        LocationCheck(IDriverHistory history, Long driverId, EldMalfunctionDao provider, IUserSession session) {
            this.history = history;
            this.driverId = driverId;
            this.provider = provider;
            this.session = session;
        }

        @Override
        public boolean isMissing() {
            // Not reported while a MalPos event is open, so a position malfunction is not also
            // listed as missing data.
            boolean isMissing = !provider.hasOpenEvent(driverId, EventType.MalPos) &&
                    TextUtils.isEmpty(history.getLocation());

            if (isMissing) {
                // reset start time so that the location check is skipped
                // for another minute
                session.setStartTime(DateTime.now());
            }

            return isMissing;
        }

        @Override
        public String getFieldName() {
            return "Location";
        }
    }

    private static class EngineHoursCheck extends FieldCheck {
        private final IDriverHistory history;

        EngineHoursCheck(IDriverHistory history) {
            this.history = history;
        }

        @Override
        public boolean isMissing() {
            RecordOrigin recordOrigin = history.getRecordOrigin();

            // Same origin exemption as the odometer check; a null or zero engine-hours duration
            // counts as missing.
            return recordOrigin != RecordOrigin.Driver &&
                    !(history.getRecordOrigin() == RecordOrigin.EditRequest) &&
                    (history.getEngineHours() == null || history.getEngineHours().isEqual(Duration.ZERO));
        }

        @Override
        public String getFieldName() {
            return "EngineHours";
        }
    }

    private static class DateTimeCheck extends FieldCheck {
        private final IDriverHistory history;

        DateTimeCheck(IDriverHistory history) {
            this.history = history;
        }

        @Override
        public boolean isMissing() {
            // A null time, or one at 0 ms since the epoch, counts as missing.
            return history.getEventTime() == null || history.getEventTime().getMillis() == 0L;
        }

        @Override
        public String getFieldName() {
            return "DateTime";
        }
    }
}
