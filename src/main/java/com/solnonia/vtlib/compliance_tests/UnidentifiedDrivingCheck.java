/*
 * Checks for unidentified driving on a Handler once a minute, from start until stop removes the
 * queued callback. isViolated weighs three inputs: whether an open DiagUnidentified event exists,
 * the session's isTracking flag, and how long driving entries overlap the last 24 hours. When it
 * reports no violation, it may close the newest open DiagUnidentified event once recent driving is
 * short enough, and then requests an incremental malfunction sync. Driving time comes from driver
 * history, where an off-duty entry directly before a driving entry can move that entry's start
 * back. The age of the open event comes from a content-provider query.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Periodic check for unidentified driving. It reports a violation when more than 30 minutes of
 * driving fall in the last 24 hours and there is neither an open DiagUnidentified event nor the
 * rest flag from getUserSession().
 */
public class UnidentifiedDrivingCheck extends ComplianceCheck implements Monitor {
    /**
     * Sets both the delay before the first run after start and the gap between later runs.
     */
    private static final Duration CHECK_INTERVAL = Duration.standardMinutes(1);

    /**
     * Driving in the 24-hour window must exceed this; exactly 30 minutes is not a violation.
     */
    private final Duration RESTING_THRESHOLD = Duration.standardMinutes(30);
    private final Handler handler;
    private final DriverHistoryDao driverHistoryStore;
    private final SyncManager syncManager;
    private Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            // The finally block reschedules even when runCheck throws. Removing pending callbacks
            // first leaves exactly one queued copy, even after start was called twice.
            try {
                UnidentifiedDrivingCheck.this.runCheck();
            } finally {
                UnidentifiedDrivingCheck.this.handler.removeCallbacks(UnidentifiedDrivingCheck.this.periodicCheck);
                UnidentifiedDrivingCheck.this.handler.postDelayed(UnidentifiedDrivingCheck.this.periodicCheck, UnidentifiedDrivingCheck.CHECK_INTERVAL.getMillis());
            }

        }
    };

    public UnidentifiedDrivingCheck(IUserSession session, Handler handler, DriverHistoryDao driverHistoryStore, EldMalfunctionDao eldMalfunctionDao, AppPreferences prefs, SyncManager syncAdapter) {
        super(session, EventType.DiagUnidentified, eldMalfunctionDao, prefs);
        this.handler = handler;
        this.driverHistoryStore = driverHistoryStore;
        this.syncManager = syncAdapter;
    }

    @Override
    public void start() {
        // Only the first delay is queued here; every later run is queued by periodicCheck itself.
        this.handler.postDelayed(this.periodicCheck, CHECK_INTERVAL.getMillis());
    }

    @Override
    public void stop() {
        // Removes every queued run of periodicCheck from the handler.
        this.handler.removeCallbacks(this.periodicCheck);
    }

    @Override
    public boolean isViolated(VbusData vbusData) {
        long driverId = this.getDriverId().longValue();
        // If the newest open DiagUnidentified event began more than 7 days ago, both the
        // open-event result and the isTracking result are ignored, so driving time alone decides.
        boolean isEventOldThanWeek = this.isEventOlderThanWeek(driverId, EventType.DiagUnidentified);
        boolean hasMalfunction = this.getProvider().hasOpenEvent(driverId, EventType.DiagUnidentified);
        boolean isRested = this.getUserSession().isTracking();
        if (isEventOldThanWeek) {
            hasMalfunction = false;
            isRested = false;
        }

        // Example: 40 minutes of driving within the last 24 hours is longer than 30 minutes, so
        // isDriven is true.
        boolean isDriven = this.drivingDurationSince(driverId, Duration.standardHours(24L)).isLongerThan(this.RESTING_THRESHOLD);

        if (!hasMalfunction && !isRested && isDriven) {
            return true;
        }
        else {
            // Clearing is considered only when the newest event's getEndTimestamp() is null.
            EldMalfunction malfunction = this.getProvider().findLastByType(driverId, EventType.DiagUnidentified);
            if (malfunction != null && malfunction.getEndTimestamp() == null) {
                // An open malfunction is cleared once driving over the last 8 days is at most 15 minutes
                boolean mayCancelMalfunction = !this.drivingDurationSince(driverId, Duration.standardDays(8L)).isLongerThan(Duration.standardMinutes(15L));
                // Example: 10 minutes of driving in 8 days allows clearing; 20 minutes keeps the
                // event open.
                if (mayCancelMalfunction) {
                    (new MalfunctionClearEvent(this.getUserSession(), vbusData, malfunction, DateTime.now())).logDriverEvent();
                    this.syncManager.requestEldMalfunctionSync(SyncType.INCREMENTAL_SYNC, this.getUserSession());
                }
            }
            return false;
        }

    }

    /**
     * Adds up how much of each driving entry lies inside the window from now minus since up to
     * now. Entries come from the DAO and are filtered to the current user when the list is not
     * empty. The merge loop may rewrite an entry's start time and location before it is measured.
     */
    private Duration drivingDurationSince(long asset, Duration since) {
        SessionManager sessionManager = VtApplication.getInstance().getAppComponent().getSessionManager();
        List<IDriverHistory> historyList = this.driverHistoryStore.findDrivingEvents(asset, sessionManager, true);
        if (historyList.size() > 0) {
            // An empty list skips the filter and leads to a zero duration.
            historyList = DeviceUtils.filterHistory(historyList, this.getUserPreferences().getUserServerId(), true);
        }

        // A driving event that follows an off-duty event is extended back to the off-duty start
        int i;
        // The bound of size - 1 keeps i + 1 in range. Only off-duty entries whose getEventTime() is not
        // after VbusDataCache.getAssetConnectTime() are merged.
        for (i = 0; i < historyList.size() - 1; ++i) {
            if (!historyList.get(i).getEventTime().isAfter(VbusDataCache.getAssetConnectTime()) && historyList.get(i).getEventType() == EventType.OffDuty && historyList.get(i + 1).getEventType() == EventType.Driving) {
                // Example: off-duty at 08:00 followed by driving at 08:20 makes the driving entry
                // start at 08:00 with the off-duty location. The entry objects themselves are
                // changed.
                historyList.get(i + 1).setEventTime(historyList.get(i).getEventTime());
                historyList.get(i + 1).setLocation(historyList.get(i).getLocation());
            }
        }

        i = 0;
        DateTime to = DateTime.now();
        DateTime from = to.minus(since);
        Interval interval = new Interval(from, to);
        Duration duration = new Duration(0L);

        while (true) {
            while (i < historyList.size()) {
                IDriverHistory history = historyList.get(i++);
                if (history.getEventType() == EventType.Driving) {
                    try {
                        // Only the part inside the window counts. Driving from 25 hours ago to 23
                        // hours ago adds 1 hour to a 24-hour window.
                        Interval overlap = interval.overlap(new Interval(history.getEventTime(), history.getEventEndTime()));
                        // overlap returns null when the two intervals don't meet, and that entry
                        // adds nothing.
                        if (overlap != null) {
                            duration = duration.plus(overlap.toDuration());
                        }
                    } catch (IllegalArgumentException e) {
                        // Joda throws this when an entry ends before it starts; that entry is
                        // skipped and the sum goes on.
                        e.printStackTrace();
                    }
                }
            }

            return duration;
        }
    }

    /**
     * True only when an open event of this type exists and its begin time plus 7 days is earlier
     * than now. With no open event, lastEventStart gives -1 and the result is false.
     */
    private boolean isEventOlderThanWeek(long driverId, EventType type) {
        long lastTimestamp = this.lastEventStart(driverId, type);
        if (lastTimestamp != -1L) {
            DateTime lastDate = new DateTime(lastTimestamp);
            DateTime now = DateTime.now().toDateTime(DateTimeZone.getDefault());
            if (now.compareTo(lastDate.plusDays(7)) == 1) {
                return true;
            }
        }

        return false;
    }

    private long lastEventStart(long driverId, EventType eventType) {
        long timestamp = -1L;
        // Selects open events (no end timestamp) of this type and asset that are not in the
        // DELETING rest state, newest begin time first, at most one row.
        String[] whereArray = new String[]{"event_type==?", "asset_id==?", "rest_state!=?", "end_timestamp IS NULL"};
        String[] selectionArguments = new String[]{eventType.name(), String.valueOf(driverId), RestState.DELETING.name()};
        String where = TextUtils.join(" and ", whereArray);
        ContentResolver contentResolver = this.getContext().getContentResolver();
        Cursor cur = contentResolver.query(VtContract.EldMalfunction2.CONTENT_URI, null, where, selectionArguments, "begin_timestamp DESC Limit 1");

        try {
            int startCol = cur.getColumnIndex("begin_timestamp");
            cur.moveToFirst();

            // With at most one row, the loop reads that row's begin_timestamp, or leaves -1 when
            // the cursor is empty.
            while (true) {
                if (cur.isAfterLast()) {
                    return timestamp;
                }

                timestamp = cur.getLong(startCol);
                cur.moveToNext();
            }
        } catch (Exception e) {
            // Any failure while reading, including a null cursor, lands here, and the method
            // returns whatever value was read before it.
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }

        }

        return timestamp;
    }
}
