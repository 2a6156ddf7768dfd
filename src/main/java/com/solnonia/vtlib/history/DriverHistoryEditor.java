/*
 * Edits a driver's hours-of-service event history stored through a content provider, and keeps the
 * in-memory HOS container and server sync in step with each write. New events get a device-wide
 * sequence number and a checksum before insert. Edits retire a record by closing its validity at
 * "now" and, where needed, insert a replacement in the same batch, so the two intervals meet at
 * one instant. Unidentified-driver hours are accepted, reassigned or rejected, and boundary events
 * are logged around the accepted window. After a successful write, the code builds a ModelChanges
 * set for the session's HOS container and requests an incremental driver-history sync.
 */
package com.solnonia.vtlib.history;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.logformat.LogChecksum;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IModel;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.driverevents.ClearPersonalUseEvent;
import com.solnonia.vtlib.driverevents.ClearYardMovesEvent;
import com.solnonia.vtlib.driverevents.PersonalUseEvent;
import com.solnonia.vtlib.driverevents.ReasonCodeEvent;
import com.solnonia.vtlib.driverevents.YardMovesEvent;
import com.solnonia.vtlib.events.BusProtocolEvent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.model.impl.VbusGpsInfo;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.ServiceLogEntry;
import com.solnonia.vtlib.services.service_logs.model.LogStatus;
import com.solnonia.vtlib.services.service_logs.model.StatusResolver;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.vehicle_list.PortType;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Each instance serves the one user session given to the constructor. Container updates and sync
 * requests go to that session, except where the unidentified-driver session is fetched from the
 * SessionManager and passed explicitly.
 */
public final class DriverHistoryEditor implements EldEventActions {
    /**
     * Only instance of the nested holder, created in the static initializer, which exposes the
     * private static tag and lock.
     */
    public static final Companion Companion;
    /**
     * Static, so every editor instance shares it. assignSequenceNumber synchronizes on it, so the
     * counter read and increment cannot interleave across sessions.
     */
    private static final Object LOCK;
    /**
     * Used as the log tag when a content-provider batch fails.
     */
    private static final String TAG;
    private final Context context;
    private final DailyLogManager dailyLogManager;
    /**
     * Holds the persistent event sequence counter that assignSequenceNumber reads and advances.
     */
    private final AppPreferences devicePrefs;
    /**
     * Does single-row insert and update, and appends insert/update operations to a batch list for
     * applyBatch.
     */
    private final DriverHistoryDao driverHistoryDbHelper;
    /**
     * Supplies the unidentified-driver session, the foreground session and the latest GPS
     * readings.
     */
    private final SessionManager appState;
    private final SyncManager syncHelper;
    private final IUserSession userSession;

    /**
     * Every dependency except the session comes from the VtApplication singleton and its
     * component, so the application must be initialized before an editor is built.
     */
    public DriverHistoryEditor(IUserSession userSession) {
         this.userSession = userSession;
         this.context = VtApplication.getInstance();
        AppComponent appComp = VtApplication.getInstance().getAppComponent();
         this.appState = appComp.getApplicationState();
         this.devicePrefs = appComp.getDevicePrefs();
         this.dailyLogManager = appComp.getDriverDailyUtil();
         this.driverHistoryDbHelper = appComp.getDriverHistoryDbHelper();
         this.syncHelper = appComp.getSyncHelper();
    }

    /**
     * Read from the session on every call rather than cached, so values reflect the session's
     * current preferences.
     */
    public final IUserPreferences getUserPrefs() {
        return userSession.getPreferences();
    }

    /**
     * Also resolved on each call; every change set built in this class is pushed into this
     * container.
     */
    public final IHosContainer getHosContainer() {
        return userSession.getHosContainer();
    }

    @Override
    public IDriverHistory recordEldEvent(IDriverHistory history) {
        DateTime nNow = history.getEventTime();
        // May be null when no active power-on event exists at or before the event time.
        IDriverHos powerOnHos = findPowerOnHos(nNow);

        assignSequenceNumber(history);
        history.setDataCheck(new LogChecksum().computeChecksum(history, powerOnHos, getUserPrefs().getPersonalConveyance()));
        // DIRTY marks the row as pending upload for the incremental sync requested below.
        history.setRestState(RestState.DIRTY);

        Uri saveHistoryUri = driverHistoryDbHelper.insert2(history);
        // The last path segment of the returned uri is the new row id; only a positive id is
        // treated as a stored row before the container and sync are notified.
        if (Long.parseLong(saveHistoryUri.getLastPathSegment()) > 0) {
            ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
            modelChangesBuilder.addCreated(history);

            ModelChanges mc = modelChangesBuilder.build();
            getHosContainer().applyHistoryChanges(mc);

            syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);
        }
        return history;
    }

    /**
     * Supersedes a stored record. The original is reloaded by local id, so the in-memory edits on
     * history are not written to it. The original is closed at "now" and marked InactiveChanged.
     * With createNew the edited record is inserted as a new row in the same batch; without it only
     * the original is retired. Expects history.getLocalId() to name an existing row.
     */
    private final void applyHistoryChange(IDriverHistory history, boolean createNew) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        IDriverHistory origHistory = (IDriverHistory) driverHistoryDbHelper.findById(history.getLocalId());
        // One timestamp serves as both the original's valid end and the replacement's valid begin,
        // so the two validity intervals abut with no gap or overlap.
        DateTime nNow = DateTime.now();

        origHistory.setValidEndTime(nNow);
        origHistory.setRecordStatus(RecordStatus.InactiveChanged);
        origHistory.setRestState(RestState.DIRTY);
        origHistory.setDriverEdit(true);

        // The update is added first, so in the batch results index 0 is the update and index 1 the
        // insert; the result handling below depends on this order.
        driverHistoryDbHelper.addUpdateOperation(operationList, origHistory);
        if (createNew) {
            // localId is the row id here. It is cleared so the insert gets a fresh id, which is
            // read back from the result uri after the batch.
            history.setLocalId(0);
            // Change date, server id and valid end are reset so the inserted row carries none of
            // the server identity or end time of the record it was copied from.
            history.setLastChangedDate(new DateTime(0L));
            history.setRestState(RestState.DIRTY);
            history.setServerId(0);
            history.setValidBeginTime(nNow);
            history.setValidEndTime(null);
            history.setDriverEdit(true);

            // Sequence number and checksum are set after all field resets, so the checksum covers
            // the values actually inserted.
            IDriverHos powerOnHos = findPowerOnHos(history.getEventTime());
            assignSequenceNumber(history);
            history.setDataCheck(new LogChecksum().computeChecksum(history, powerOnHos, getUserPrefs().getPersonalConveyance()));
            driverHistoryDbHelper.addInsertOperation(operationList, history);
        }

        try {
            // Runs both operations through the provider. On RemoteException or
            // OperationApplicationException the failure is logged, and no container update, sync
            // or malfunction cleanup happens.
            ContentProviderResult[] cpr = context.getContentResolver().applyBatch(VtContract.AUTHORITY, operationList);

            ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
            if (createNew) {
                // Index 1 is the insert, so its uri carries the new row id. The new record is
                // reported as created when the update result at index 0 counted rows, and the
                // original as updated when the insert returned a uri.
                history.setLocalId(Long.parseLong(cpr[1].uri.getLastPathSegment()));
                if (cpr[0].count > 0) modelChangesBuilder.addCreated(history);
                if (cpr[1].uri != null) modelChangesBuilder.addUpdated(origHistory);
            } else if (cpr[0].count > 0) {
                modelChangesBuilder.addUpdated(origHistory);
            }

            getHosContainer().applyHistoryChanges(modelChangesBuilder.build());
            syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);
            // Removes malfunction rows tied to the record's current local id and vehicle asset.
            deleteHistoryForAsset(history.getLocalId(), history.getVehicleAssetId());

        } catch (RemoteException | OperationApplicationException e) {
            Log.e(Companion.getTag(), "DriverHistoryUpdate failed", e);
        }
    }

    /**
     * Same supersede-and-insert sequence as applyHistoryChange with a new row always created.
     * After the batch attempt it also writes a data-collection log line for the record.
     */
    public void replaceHistory(IDriverHistory history) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        IDriverHistory origHistory = (IDriverHistory) driverHistoryDbHelper.findById(history.getLocalId());
        DateTime nNow = DateTime.now();

        origHistory.setValidEndTime(nNow);
        origHistory.setRecordStatus(RecordStatus.InactiveChanged);
        origHistory.setRestState(RestState.DIRTY);
        origHistory.setDriverEdit(true);

        driverHistoryDbHelper.addUpdateOperation(operationList, origHistory);
        history.setLocalId(0);
        history.setLastChangedDate(new DateTime(0L));
        history.setRestState(RestState.DIRTY);
        history.setServerId(0);
        history.setValidBeginTime(nNow);
        history.setValidEndTime(null);
        history.setDriverEdit(true);

        IDriverHos powerOnHos = findPowerOnHos(history.getEventTime());
        assignSequenceNumber(history);
        history.setDataCheck(new LogChecksum().computeChecksum(history, powerOnHos, getUserPrefs().getPersonalConveyance()));
        driverHistoryDbHelper.addInsertOperation(operationList, history);

        try {
            ContentProviderResult[] cpr = context.getContentResolver().applyBatch(VtContract.AUTHORITY, operationList);

            // Index 0 is the update of the original and index 1 the insert, matching the order in
            // which the operations were added.
            int inserts = cpr[0].count;
            history.setLocalId(Long.parseLong(cpr[1].uri.getLastPathSegment()));
            ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
            if (inserts > 0) modelChangesBuilder.addCreated(history);
            if (cpr[1].uri != null) modelChangesBuilder.addUpdated(origHistory);

            getHosContainer().applyHistoryChanges(modelChangesBuilder.build());
            syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);

            deleteHistoryForAsset(history.getLocalId(), history.getVehicleAssetId());

        } catch (RemoteException | OperationApplicationException e) {
            Log.e(Companion.getTag(), "DriverHistoryUpdate failed", e);
        }
        // Placed after the try block, so the log line is written whether the batch succeeded or
        // failed.
        logToService(history);
    }

    @Override
    public void recordEldEventAt(DateTime autoDrivingEndTimestamp) {
        IHosAlgorithm hosAlg = getHosContainer().getAlgorithm();
        IDriverHos lastHosDuty = hosAlg.getPreviousDriverHos();
        if (lastHosDuty.getEventType() == EventType.Driving
                && lastHosDuty.getRecordOrigin() == RecordOrigin.Auto
                && lastHosDuty.getEventTime().isAfter(autoDrivingEndTimestamp) == false
                && lastHosDuty.getAutoEventEndTimestamp() == null) {
            lastHosDuty.setAutoEventEndTimestamp(autoDrivingEndTimestamp);
            lastHosDuty.setRestState(RestState.DIRTY);
            // The container and sync are notified only when the row update touched at least one
            // row.
            if (driverHistoryDbHelper.update2(lastHosDuty) > 0) {
                ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
                modelChangesBuilder.addUpdated(lastHosDuty);
                getHosContainer().applyHistoryChanges(modelChangesBuilder.build());

                syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);
            }
        }
    }

    /**
     * Retires a record in place without inserting a replacement. If the update touches no row,
     * nothing else happens. Otherwise the container and sync are notified, and the daily log for
     * the event's day is uncertified.
     */
    public void deactivateHistory(IDriverHistory history) {
        history.setDriverEdit(true);
        history.setValidEndTime(DateTime.now());
        history.setRecordStatus(RecordStatus.InactiveChanged);
        history.setRestState(RestState.DIRTY);
        if (driverHistoryDbHelper.update2(history) == 0) {
            return;
        }

        syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);

        ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
        modelChangesBuilder.addUpdated(history);
        getHosContainer().applyHistoryChanges(modelChangesBuilder.build());

        // Any status change inside a certified day clears that day's certify timestamp and saves
        // it, so the day reads as uncertified until certified again.
        IDriverDaily daily = getHosContainer().getAlgorithm().getDriverDaily(history.getEventTime());
        if (daily.getCertifyTimestamp() != null) {
            daily.setCertifyTimestamp(null);
            dailyLogManager.saveDailyAndSync(userSession, daily);
        }
    }

    /**
     * Mirror of deactivateHistory that sets the record Active. It also stamps the valid end time
     * with "now" and clears the certification of the affected day.
     */
    public void activateHistory(IDriverHistory history) {
        history.setDriverEdit(true);
        history.setValidEndTime(DateTime.now());
        history.setRecordStatus(RecordStatus.Active);
        history.setRestState(RestState.DIRTY);
        if (driverHistoryDbHelper.update2(history) == 0) {
            return;
        }

        syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);

        ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
        modelChangesBuilder.addUpdated(history);
        getHosContainer().applyHistoryChanges(modelChangesBuilder.build());

        IDriverDaily daily = getHosContainer().getAlgorithm().getDriverDaily(history.getEventTime());
        if (daily.getCertifyTimestamp() != null) {
            daily.setCertifyTimestamp(null);
            dailyLogManager.saveDailyAndSync(userSession, daily);
        }
    }

    /**
     * Looks up the event in the algorithm's in-memory list by local id and does nothing when it is
     * absent. It stamps deleted-at and valid-end with the same instant and leaves the record
     * status unchanged. On a successful update, malfunction rows for that record and asset are
     * removed.
     */
    public void markHosInactiveById(long historyId) {
        IDriverHos hosToDelete = getHosContainer().getAlgorithm().getDriverHosById(historyId);
        if (hosToDelete != null) {
            DateTime nNow = DateTime.now();
            hosToDelete.setDeletedAt(nNow);
            hosToDelete.setDriverEdit(true);
            hosToDelete.setValidEndTime(nNow);
            hosToDelete.setRestState(RestState.DIRTY);
            if (driverHistoryDbHelper.update2(hosToDelete) > 0) {
                syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);

                ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
                modelChangesBuilder.addUpdated(hosToDelete);
                getHosContainer().applyHistoryChanges(modelChangesBuilder.build());

                deleteHistoryForAsset(hosToDelete.getLocalId(), hosToDelete.getVehicleAssetId());
            }
        }
    }

    /**
     * Retires every HOS event whose time falls in the daily's 24-hour window. The Joda Interval
     * includes its start and excludes its end, so with a daily starting at midnight, an event at
     * the next midnight belongs to the following day and is kept.
     */
    public void reprocessDaily(IDriverDaily daily) {
        DateTime dailyStart = daily.getStartDateTime();
        DateTime dailyEnd = dailyStart.plusDays(1);

        Interval intv = new Interval(dailyStart, dailyEnd);
        IHosAlgorithm hosAlg = getHosContainer().getAlgorithm();
        List<IDriverHos> historyList = hosAlg.getHosList();

        // The list size is read once before the loop, so the loop covers the entries present when
        // it starts.
        for (int i = 0, historyListSize = historyList.size(); i < historyListSize; i++) {
            IDriverHos h = historyList.get(i);

            if (intv.contains(h.getEventTime())) {
                markHosInactiveById(h.getLocalId());
            }
        }
    }

    /**
     * Passes a null IFTA state, so no state code is added to the end record's location.
     */
    public boolean acceptUnidentifiedHours(IDriverHistory requestedHistory, long duration, boolean createNewHistory, IDriverHistory endHistory, String location) {
        return acceptUnidentifiedHoursWithState(requestedHistory, duration, createNewHistory, endHistory, location, null);
    }

    /**
     * Returns false only when resolveUnidentifiedHours refuses the window; both other outcomes
     * return true.
     */
    public final boolean acceptUnidentifiedHoursWithState(IDriverHistory requestedHistory, long duration, boolean createNewHistory, IDriverHistory endHistory, String location, IftaState state) {
        // Holds the user server id of the unidentified-driver session, which is compared with the
        // requested record's owner below.
        long loggedInDriverId = appState.getUnidentifiedDriverSession().getPreferences().getUserServerId();
        IHosAlgorithm unidentifiedHosAlg = appState.getUnidentifiedDriverSession().getHosAlgorithm();
        // Entries in the unidentified session's algorithm sharing the requested record's uuid;
        // empty when that session has no algorithm.
        List<IDriverHos> dupList = unidentifiedHosAlg != null
                ? unidentifiedHosAlg.getDriverHosList(requestedHistory.getUuid())
                : Collections.<IDriverHos>emptyList();

        // A record owned by someone other than the unidentified session, with no matching uuid
        // there, is activated directly without any window processing.
        if (loggedInDriverId != requestedHistory.getUserServerId() && dupList.size() <= 0) {
            replaceActiveHistory(requestedHistory);
            return true;
        }

        boolean otherDriver = false;
        // Reaching here with differing ids means duplicates exist; the record is then reactivated
        // rather than reassigned to the current driver.
        if (loggedInDriverId != requestedHistory.getUserServerId()) {
            otherDriver = true;
        }

        return resolveUnidentifiedHours(requestedHistory, duration, createNewHistory, endHistory, otherDriver, location, state);
    }

    /**
     * Applies accepted unidentified hours to this session's log. It builds a time window, refuses
     * when automatic driving overlaps it, then logs boundary events, accepts the record, and
     * re-establishes whatever status should follow the window end.
     */
    private final boolean resolveUnidentifiedHours(IDriverHistory requestedHistory, long duration, boolean createNewHistory, IDriverHistory endHistory, boolean otherDriver, String note, IftaState state) {
        // Window runs from one second before the event to duration plus one millisecond later.
        // Example: event at 08:00:00 and duration 3,600,000 ms give start 07:59:59.000 and end
        // 08:59:59.001.
        DateTime startTime = requestedHistory.getEventTime().minusSeconds(1);
        DateTime endTime = startTime.plus(duration + 1);

        IHosAlgorithm hosAlg = userSession.getHosAlgorithm();
        List<IDriverHos> historyList = hosAlg.getHosList();

        // Boundary indexes in the session's list come from the helper for the window start and
        // window end.
        int prevIdx = HosHistoryUtils.Companion.findLastIndexBefore(historyList, startTime);
        int endIdx = HosHistoryUtils.Companion.findLastIndexBefore(historyList, endTime);
        if (prevIdx <= endIdx) {
            // Scans from the start index to the end index inclusive. An Active automatic driving
            // entry anywhere in that span makes the whole acceptance return false before anything
            // is written.
            for (int i = prevIdx; i < historyList.size(); i++) {
                IDriverHos h = historyList.get(i);
                if (h.getEventType() == EventType.Driving && h.getRecordOrigin() == RecordOrigin.Auto && h.getRecordStatus() == RecordStatus.Active) {
                    return false;
                }
                if (i == endIdx) {
                    break;
                }
            }
        }

        // The entry found for the window start; its type, flags and end time choose the branch
        // below.
        IDriverHos prevHistory = historyList.get(prevIdx);
        IDriverHos nextHistory = null;

        // Current vehicle-bus snapshot from the sticky event. It is passed to every event logged
        // below, and its asset id and VIN are overwritten before ECU events.
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        requestedHistory.setNote("unassigned hour accepted: " + requestedHistory.getNote());
        requestedHistory.setDistanceLastGpsKm(0);

        // The accepted span lies inside an ongoing personal-conveyance period that outlasts the
        // window, so the record is accepted without boundary events.
        if (prevHistory.isPersonalConveyance() && createNewHistory && prevHistory.getEndTimestamp().isAfter(endTime)) {
            if (otherDriver) {
                replaceActiveHistory(requestedHistory);
            } else {
                acceptAsUnidentified(requestedHistory, false);
            }
        } else if (prevHistory.getEventType() == requestedHistory.getEventType() && prevHistory.getEndTimestamp().isAfter(endTime) && createNewHistory == false) {
            if (otherDriver) {
                replaceActiveHistory(requestedHistory);
            } else {
                acceptAsUnidentified(requestedHistory, false);
            }
        } else {
            // Only when both a note and an end record are given. The note becomes the end record's
            // location; with a state, its code is appended after a comma, so note X with code Y
            // gives "X,Y".
            if (note.isEmpty() == false && endHistory != null) {
                endHistory.setLatitude(1001);
                endHistory.setLongitude(1001);
                endHistory.setLocation(note);

                if (state != null) {
                    endHistory.setIftaState(state);
                    endHistory.setLocation(note + "," + state.getCode());
                }
            }
            sendPreviousEvents(requestedHistory, prevHistory, vbusData, startTime, endTime, createNewHistory, endHistory, note);

            // A new row is inserted for the accepted record only when its type differs from the
            // entry in effect at the window start.
            if (prevHistory.getEventType() != requestedHistory.getEventType()) {
                if (otherDriver) {
                    replaceActiveHistory(requestedHistory);
                } else {
                    acceptAsUnidentified(requestedHistory, true);
                }
            } else {
                if (otherDriver) {
                    replaceActiveHistory(requestedHistory);
                } else {
                    acceptAsUnidentified(requestedHistory, false);
                }
            }

            DateTime prevEndTime = prevHistory.getEndTimestamp();
            // Runs when the previous entry ended by the window end, or shares the requested type.
            // Otherwise the previous entry's status is logged again at the window end so it
            // resumes after the accepted hours.
            if (!prevEndTime.isAfter(endTime) || prevHistory.getEventType() == requestedHistory.getEventType()) {
                for (int i = prevIdx + 1; i < historyList.size(); i++) {
                    nextHistory = historyList.get(i);

                    // Only special, personal use and yard move events are adjusted here
                    if (!(nextHistory.isStatusActive() || nextHistory.getEventType() == EventType.PersonalUse || nextHistory.getEventType() == EventType.ClearPU || nextHistory.getEventType() == EventType.YardMoves || nextHistory.getEventType() == EventType.ClearYM)) {
                        continue;
                    }

                    // Entries lying strictly inside the window are retired, because the accepted
                    // hours replace them.
                    if (nextHistory.getEventTime().isAfter(startTime) && nextHistory.getEndTimestamp().isBefore(endTime)) {
                        deactivateHistory(nextHistory);
                        continue;
                    }

                    // An entry that straddles the window end is retired and re-logged as a fresh
                    // ECU event at the window end, together with any personal-use or yard-move
                    // state. The scan then stops.
                    if (nextHistory.getEventTime().isBefore(endTime) && nextHistory.getEndTimestamp().isAfter(endTime)) {
                        deactivateHistory(nextHistory);
                        sendGpsEvents(nextHistory, vbusData, endTime);
                        vbusData.setVehicleAssetId(nextHistory.getVehicleAssetId());
                        vbusData.setVin(nextHistory.getVin());

                        EventType eventType = nextHistory.getEventType();
                        String editReasonCode = nextHistory.getEditReasonCode();
                        // Location and note come from the end record when given, otherwise from
                        // the straddling entry. Odometer and coordinates fall back to the previous
                        // entry instead.
                        String location = endHistory == null ? nextHistory.getLocation() : endHistory.getLocation();
                        String note1 = endHistory == null ? nextHistory.getNote() : endHistory.getNote();
                        double odometer = endHistory != null ? endHistory.getOdometerKm() : prevHistory.getOdometerKm();
                        double vbusOdometerKm = endHistory != null ? endHistory.getVbusOdometerKm() : prevHistory.getVbusOdometerKm();
                        double lat = endHistory != null ? endHistory.getLatitude() : prevHistory.getLatitude();
                        double lon = endHistory != null ? endHistory.getLongitude() : prevHistory.getLongitude();
                        RecordOrigin recordOrigin = RecordOrigin.FromUnidentifiedDriver;
                        sendEcuEvent(context, userSession, vbusData, eventType, editReasonCode, location, note1, endTime, odometer, 0, vbusOdometerKm, lat, lon, 0, recordOrigin);

                        break;
                    }

                    // Stops at the first entry starting at or after the window end.
                    if (!nextHistory.getEventTime().isBefore(endTime)) {
                        break;
                    }
                }
            } else {
                // The previous entry's vehicle and event type are re-logged at the window end,
                // using the same end-record fallbacks as the loop above.
                vbusData.setVehicleAssetId(prevHistory.getVehicleAssetId());
                vbusData.setVin(prevHistory.getVin());

                EventType eventType = prevHistory.getEventType();
                String editReasonCode = prevHistory.getEditReasonCode();
                String location = endHistory == null ? prevHistory.getLocation() : endHistory.getLocation();
                String note1 = endHistory == null ? prevHistory.getNote() : endHistory.getNote();
                double odometer = endHistory != null ? endHistory.getOdometerKm() : prevHistory.getOdometerKm();
                double vbusOdometerKm = endHistory != null ? endHistory.getVbusOdometerKm() : prevHistory.getVbusOdometerKm();
                double lat = endHistory != null ? endHistory.getLatitude() : prevHistory.getLatitude();
                double lon = endHistory != null ? endHistory.getLongitude() : prevHistory.getLongitude();
                RecordOrigin recordOrigin = RecordOrigin.FromUnidentifiedDriver;
                sendEcuEvent(context, userSession, vbusData, eventType, editReasonCode, location, note1, endTime, odometer, 0, vbusOdometerKm, lat, lon, 0, recordOrigin);
            }
        }

        return true;
    }

    /**
     * Only for an entry that runs past the window end. Personal use and yard moves are each
     * re-logged at the window end using the entry's location, coordinates and odometers, but the
     * vehicle-bus odometer comes from the current snapshot. The two checks are independent, so an
     * entry flagged for both logs both events.
     */
    private final void sendGpsEvents(IDriverHos nextHistory, VbusData vbusData, DateTime endTime) {
        if (nextHistory.getEndTimestamp().isAfter(endTime)) {
            if (nextHistory.isPersonalConveyance()) {
                String location = nextHistory.getLocation();
                String note = nextHistory.getNote();
                String editReasonCode = nextHistory.getEditReasonCode();
                GpsSource gpsSource = GpsSource.EITHER_DEVICE;
                double lat = nextHistory.getLatitude();
                double lon = nextHistory.getLongitude();
                double odometerKm = nextHistory.getOdometerKm();
                double physicalOdometerKm = nextHistory.getPhysicalOdometerKm();
                double vbusOdometerKm = vbusData.getOdometerKm();
                String odometerSource = "";
                double elapsedTime = 0;
                new PersonalUseEvent(userSession, vbusData, endTime, location, note, false, editReasonCode, gpsSource, lat, lon, odometerKm, physicalOdometerKm, vbusOdometerKm, odometerSource, elapsedTime).logDriverEvent();
            }
            if (nextHistory.isYardMoves()) {
                String location = nextHistory.getLocation();
                String note = nextHistory.getNote();
                String editReasonCode = nextHistory.getEditReasonCode();
                GpsSource gpsSource = GpsSource.EITHER_DEVICE;
                double lat = nextHistory.getLatitude();
                double lon = nextHistory.getLongitude();
                double odometerKm = nextHistory.getOdometerKm();
                double physicalOdometerKm = nextHistory.getPhysicalOdometerKm();
                double vbusOdometerKm = vbusData.getOdometerKm();
                String odometerSource = "";
                double elapsedTime = 0;
                new YardMovesEvent(userSession, vbusData, endTime, location, note, false, editReasonCode, gpsSource, lat, lon, odometerKm, physicalOdometerKm, vbusOdometerKm, odometerSource, elapsedTime).logDriverEvent();
            }
        }
    }

    /**
     * The event is logged as an editable reason-code event with odometer source "ECU" and GPS
     * source EITHER_DEVICE.
     */
    private final void sendEcuEvent(Context context, IUserSession userSession, VbusData vbusData, EventType eventType, String editReasonCode, String location, String note, DateTime endTime, double odometer, double physicalOdometerKm, double vbusOdometerKm, double lat, double lon, double elapsedTime, RecordOrigin recordOrigin) {
        boolean editable = true;
        String odometerSource = "ECU";
        GpsSource gpsSource = GpsSource.EITHER_DEVICE;
        // Callers in this class pass FromUnidentifiedDriver as the origin and zero for the
        // physical odometer and elapsed time.
        new ReasonCodeEvent(userSession, vbusData, editable, eventType, editReasonCode, gpsSource, lat, lon, location, note, odometer, odometerSource, physicalOdometerKm, vbusOdometerKm, endTime, elapsedTime, recordOrigin).logDriverEvent();
    }

    /**
     * Logs status events at the edges of the accepted window; the three blocks are independent.
     * Personal use (when no new row is made) and yard moves are cleared at the window start and
     * restarted at the window end when the previous entry outlasts the window. When a new row is
     * made and the previous entry is not personal use, a personal-use period is opened at the
     * start and cleared at the end.
     */
    private final void sendPreviousEvents(IDriverHistory requestedHistory, IDriverHos prevHistory, VbusData vbusData, DateTime startTime, DateTime endTime, boolean createNewHistory, IDriverHistory endHistory, String note) {
        if (prevHistory.isPersonalConveyance() && !createNewHistory) {
            // The clear event at the window start carries an empty location; the restart event at
            // the window end uses the previous entry's location.
            String location = "";
            String note1 = prevHistory.getNote();
            String editReasonCode = prevHistory.getEditReasonCode();
            GpsSource gpsSource = GpsSource.EITHER_DEVICE;
            double lat = prevHistory.getLatitude();
            double lon = prevHistory.getLongitude();
            double odometerKm = prevHistory.getOdometerKm();
            double physicalOdometerKm = prevHistory.getPhysicalOdometerKm();
            double vbusOdometerKm = prevHistory.getVbusOdometerKm();
            String odometerSource = prevHistory.getOdometerSource();
            new ClearPersonalUseEvent(userSession, vbusData, startTime, location, note1, false, editReasonCode, gpsSource, lat, lon, odometerKm, physicalOdometerKm, vbusOdometerKm, odometerSource).logDriverEvent();

            if (prevHistory.getEndTimestamp().isAfter(endTime)) {
                String location2 = prevHistory.getLocation();
                String note2 = prevHistory.getNote();
                String editReasonCode2 = prevHistory.getEditReasonCode();
                GpsSource gpsSource2 = prevHistory.getGpsSource();
                // Falls back to EITHER_DEVICE when the stored record has no GPS source.
                if (gpsSource2 == null) {
                    gpsSource2 = GpsSource.EITHER_DEVICE;
                }
                double lat2 = prevHistory.getLatitude();
                double lon2 = prevHistory.getLongitude();
                double odometerKm2 = prevHistory.getOdometerKm();
                double physicalOdometerKm2 = prevHistory.getPhysicalOdometerKm();
                double vbusOdometerKm2 = prevHistory.getVbusOdometerKm();
                String odometerSource2 = prevHistory.getOdometerSource();
                new PersonalUseEvent(userSession, vbusData, endTime, location2, note2, false, editReasonCode2, gpsSource2, lat2, lon2, odometerKm2, physicalOdometerKm2, vbusOdometerKm2, odometerSource2).logDriverEvent();
            }
        }
        if (prevHistory.isYardMoves()) {
            String location = prevHistory.getLocation();
            String note1 = prevHistory.getNote();
            String editReasonCode = prevHistory.getEditReasonCode();
            GpsSource gpsSource = prevHistory.getGpsSource();
            if (gpsSource == null) {
                gpsSource = GpsSource.EITHER_DEVICE;
            }
            double lat = prevHistory.getLatitude();
            double lon = prevHistory.getLongitude();
            double odometerKm = prevHistory.getOdometerKm();
            double physicalOdometerKm = prevHistory.getPhysicalOdometerKm();
            double vbusOdometerKm = prevHistory.getVbusOdometerKm();
            String odometerSource = prevHistory.getOdometerSource();
            new ClearYardMovesEvent(userSession, vbusData, startTime, location, note1, false, editReasonCode, gpsSource, lat, lon, odometerKm, physicalOdometerKm, vbusOdometerKm, odometerSource).logDriverEvent();

            if (prevHistory.getEndTimestamp().isAfter(endTime)) {
                String location2 = prevHistory.getLocation();
                String note2 = prevHistory.getNote();
                String editReasonCode2 = prevHistory.getEditReasonCode();
                GpsSource gpsSource2 = prevHistory.getGpsSource();
                if (gpsSource2 == null) {
                    gpsSource2 = GpsSource.EITHER_DEVICE;
                }
                double lat2 = prevHistory.getLatitude();
                double lon2 = prevHistory.getLongitude();
                double odometerKm2 = prevHistory.getOdometerKm();
                double physicalOdometerKm2 = prevHistory.getPhysicalOdometerKm();
                double vbusOdometerKm2 = prevHistory.getVbusOdometerKm();
                String odometerSource2 = prevHistory.getOdometerSource();
                new YardMovesEvent(userSession, vbusData, endTime, location2, note2, false, editReasonCode2, gpsSource2, lat2, lon2, odometerKm2, physicalOdometerKm2, vbusOdometerKm2, odometerSource2).logDriverEvent();
            }
        }
        if (createNewHistory && !prevHistory.isPersonalConveyance()) {
            // The opening personal-use event uses the requested record's own location, coordinates
            // and odometers.
            String location = requestedHistory.getLocation();
            String note1 = requestedHistory.getNote();
            String editReasonCode = requestedHistory.getEditReasonCode();
            GpsSource gpsSource = requestedHistory.getGpsSource();
            if (gpsSource == null) {
                gpsSource = GpsSource.EITHER_DEVICE;
            }
            double lat = requestedHistory.getLatitude();
            double lon = requestedHistory.getLongitude();
            double odometerKm = requestedHistory.getOdometerKm();
            double physicalOdometerKm = requestedHistory.getPhysicalOdometerKm();
            double vbusOdometerKm = requestedHistory.getVbusOdometerKm();
            String odometerSource = requestedHistory.getOdometerSource();
            new PersonalUseEvent(userSession, vbusData, startTime, location, note1, false, editReasonCode, gpsSource, lat, lon, odometerKm, physicalOdometerKm, vbusOdometerKm, odometerSource).logDriverEvent();

            // Without an end record, the closing event gets an empty location, a fixed note, 1001
            // for both coordinates, zero odometers and an empty odometer source.
            String location2 = endHistory == null ? "" : endHistory.getLocation();
            String note2 = endHistory == null ? "accept unassinged hour" : endHistory.getNote();
            GpsSource gpsSource2 = GpsSource.EITHER_DEVICE;
            double lat2 = endHistory != null ? endHistory.getLatitude() : 1001;
            double lon2 = endHistory != null ? endHistory.getLongitude() : 1001;
            double odometerKm2 = endHistory != null ? endHistory.getOdometerKm() : 0;
            double physicalOdometerKm2 = endHistory != null ? endHistory.getPhysicalOdometerKm() : 0;
            double vbusOdometerKm2 = endHistory != null ? endHistory.getVbusOdometerKm() : 0;
            String odometerSource2 = endHistory != null ? endHistory.getOdometerSource() : null;
            if (odometerSource2 == null) {
                odometerSource2 = "";
            }
            String editReasonCode2 = "";
            new ClearPersonalUseEvent(userSession, vbusData, endTime, location2, note2, false, editReasonCode2, gpsSource2, lat2, lon2, odometerKm2, physicalOdometerKm2, vbusOdometerKm2, odometerSource2).logDriverEvent();
        }
    }

    /**
     * Resolves a record with exactly one of three outcomes. If the record belongs to the
     * unidentified session's user, the current user is added to its ignore list. If the
     * unidentified session holds a record with the same uuid, the change is accepted. Otherwise it
     * is rejected. Without an unidentified algorithm, a record that passes the first test is
     * always rejected.
     */
    public void handleHistoryRequest(IDriverHistory requestedHistory) {
        IUserSession unidentifiedDriverSession = appState.getUnidentifiedDriverSession();
        IHosAlgorithm hosAlg = unidentifiedDriverSession.getHosAlgorithm();
        List<IDriverHos> dupList = null;
        if (hosAlg != null) {
            dupList = hosAlg.getDriverHosList(requestedHistory.getUuid());
        }

        if (requestedHistory.getUserServerId() == unidentifiedDriverSession.getPreferences().getUserServerId()) {
            appendSessionUser(requestedHistory, unidentifiedDriverSession);
        } else if (dupList != null && dupList.size() > 0) {
            acceptHistoryChange(unidentifiedDriverSession, requestedHistory);
        } else {
            rejectHistory(requestedHistory);
        }
    }

    /**
     * Adds the current user's id to a comma-separated ignore list: an empty list with user 42
     * becomes "42", and "17" becomes "17,42". Sync is requested for the unidentified session, not
     * this editor's session.
     */
    private final void appendSessionUser(IDriverHistory history, IUserSession unidentifiedSession) {
        if (TextUtils.isEmpty(history.getIgnoredUserIds()) == true) {
            history.setIgnoredUserIds("" + getUserPrefs().getUserServerId());
        } else {
            history.setIgnoredUserIds(history.getIgnoredUserIds() + "," + getUserPrefs().getUserServerId());
        }
        history.setRestState(RestState.DIRTY);
        if (driverHistoryDbHelper.update2(history) > 0) {
            ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
            modelChangesBuilder.addUpdated(history);
            getHosContainer().applyHistoryChanges(modelChangesBuilder.build());

            syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, unidentifiedSession);
        }
    }

    /**
     * Closes the record at "now" as InactiveChangeRejected, without inserting anything.
     */
    private final void rejectHistory(IDriverHistory history) {
        history.setRecordStatus(RecordStatus.InactiveChangeRejected);
        history.setValidEndTime(DateTime.now());
        history.setRestState(RestState.DIRTY);
        if (driverHistoryDbHelper.update2(history) > 0) {
            syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);

            ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
            modelChangesBuilder.addUpdated(history);
            getHosContainer().applyHistoryChanges(modelChangesBuilder.build());
        }
    }

    /**
     * Accepts a proposed change into the unidentified driver's log. The stored original takes the
     * proposal's note and is closed as InactiveChangeRejected. The proposal is inserted as a new
     * Active row owned by the unidentified session's user, with its note cleared. Update and
     * insert run in one batch, in that order.
     */
    private final void acceptHistoryChange(IUserSession unidentifiedDriverSession, IDriverHistory requestedHistory) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        DateTime nNow = DateTime.now();
        IDriverHistory origHistory = (IDriverHistory) driverHistoryDbHelper.findById(requestedHistory.getLocalId());

        origHistory.setNote(requestedHistory.getNote());
        origHistory.setRecordStatus(RecordStatus.InactiveChangeRejected);
        origHistory.setRestState(RestState.DIRTY);
        origHistory.setValidEndTime(nNow);

        driverHistoryDbHelper.addUpdateOperation(operationList, origHistory);
        requestedHistory.setLocalId(0);
        requestedHistory.setLastChangedDate(new DateTime(0L));
        requestedHistory.setNote("");
        requestedHistory.setRecordStatus(RecordStatus.Active);
        requestedHistory.setRestState(RestState.DIRTY);
        requestedHistory.setServerId(0);
        requestedHistory.setUserServerId(unidentifiedDriverSession.getPreferences().getUserServerId());
        requestedHistory.setUsername(unidentifiedDriverSession.getPreferences().getUsername());
        requestedHistory.setValidBeginTime(nNow);
        requestedHistory.setValidEndTime(null);

        driverHistoryDbHelper.addInsertOperation(operationList, requestedHistory);

        try {
            ContentProviderResult[] cpr = context.getContentResolver().applyBatch(VtContract.AUTHORITY, operationList);
            requestedHistory.setLocalId(Long.parseLong(cpr[1].uri.getLastPathSegment()));

            ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();
            // Only the original is reported to the container, as deleted, and only when the insert
            // returned a uri.
            if (cpr[1].uri != null) modelChangesBuilder.addDeleted(origHistory);

            getHosContainer().applyHistoryChanges(modelChangesBuilder.build());
            syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);
            // Both sessions are synced, because the retired original and the inserted row belong
            // to the unidentified driver's data.
            syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, unidentifiedDriverSession);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(Companion.getTag(), "DriverHistoryUpdate failed", e);
        }
    }

    /**
     * Deletes malfunction rows matching both a history id and an asset id, and does nothing when
     * the asset is null. Callers pass a history local row id. Example: id 57 and asset 3 give
     * selection "driver_history_uuid==? and asset_id==?" with arguments "57" and "3".
     */
    private final void deleteHistoryForAsset(long hist_uuid, Long assetId) {

        if (assetId == null) return;

        String[] cols = {"driver_history_uuid==?", "asset_id==?"};
        String selection = TextUtils.join(" and ", cols);
        String[] args = {String.valueOf(hist_uuid), String.valueOf(assetId.longValue())};

        ContentResolver resolver = context.getContentResolver();
        resolver.delete(VtContract.EldMalfunction2.CONTENT_URI, selection, args);
    }

    /**
     * Updates in place rather than inserting. The helper finds the latest active edit matching the
     * record, which is retired as InactiveChanged. The given record is then made Active with a
     * fresh begin time and sequence number. Only updates that touched a row are reported to the
     * container.
     */
    private final void replaceActiveHistory(IDriverHistory history) {
        ModelChanges.Builder modelChangesBuilder = new ModelChanges.Builder<IModel>();

        IDriverHos active = HosHistoryUtils.Companion.findLatestActiveEdit(getHosContainer().getAlgorithm(), new DriverHos(history));
        if (active != null) {
            active.setRecordStatus(RecordStatus.InactiveChanged);
            active.setValidEndTime(DateTime.now());
            active.setRestState(RestState.DIRTY);

            if (driverHistoryDbHelper.update2(active) > 0) {
                modelChangesBuilder.addUpdated(active);
            }
        }

        history.setRecordStatus(RecordStatus.Active);
        history.setValidBeginTime(DateTime.now());
        history.setRestState(RestState.DIRTY);
        assignSequenceNumber(history);

        if (driverHistoryDbHelper.update2(history) > 0) {
            modelChangesBuilder.addUpdated(history);
        }

        getHosContainer().applyHistoryChanges(modelChangesBuilder.build());
        syncHelper.requestDriverHistorySync(SyncType.INCREMENTAL_SYNC, userSession);
    }

    /**
     * Reassigns the record to the current session's user, marks its origin as
     * FromUnidentifiedDriver, zeroes engine hours and GPS distance, and hands it to
     * applyHistoryChange. Sync is then requested separately for the unidentified driver account's
     * history.
     */
    private final void acceptAsUnidentified(IDriverHistory requestedHistory, boolean createNewHistory) {
        requestedHistory.setRecordOrigin(RecordOrigin.FromUnidentifiedDriver);
        requestedHistory.setUserServerId(getUserPrefs().getUserServerId());
        requestedHistory.setUsername(getUserPrefs().getUsername());
        requestedHistory.setEngineHours(new Duration(0L));
        requestedHistory.setDistanceLastGpsKm(0);
        requestedHistory.setEngineHours(Duration.ZERO);
        applyHistoryChange(requestedHistory, createNewHistory);

        VtApplication application = VtApplication.getInstance();
        AppComponent appComponent = application.getAppComponent();
        AccountHelper accountGeneral = appComponent.getAccountGeneral();
        syncHelper.requestSyncForAccount(accountGeneral.getUnidentifiedDriverAccount(), SyncObjectType.DRIVER_HISTORY, SyncType.INCREMENTAL_SYNC);
    }

    /**
     * Returns the newest Active PowerOn or PowerOnRP event at or before the given time, or null.
     * Example: PowerOn 06:00, Driving 07:00 and PowerOn 12:00, with time 09:00, returns the 06:00
     * entry. The 12:00 entry is later than the time, and the 07:00 entry is not a power-on.
     */
    private final IDriverHos findPowerOnHos(DateTime nNow) {
        IHosAlgorithm hosAlg = getHosContainer().getAlgorithm();
        List<IDriverHos> historyList = hosAlg.getHosList();

        // Newest entries first
        for (int i = historyList.size() - 1; i >= 0; i--) {
            IDriverHos h = historyList.get(i);
            if (h.getRecordStatus() == RecordStatus.Active && h.getEventTime().isAfter(nNow) == false) {
                EventType etype = h.getEventType();
                if (etype == EventType.PowerOn || etype == EventType.PowerOnRP) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * Hands out the stored counter value and stores the next one, under the shared static lock.
     * Example: a counter of 100 gives the record 100 and leaves 101 stored.
     */
    private final void assignSequenceNumber(IDriverHistory history) {
        synchronized (Companion.getLock()) {
            long seqNum = devicePrefs.getSequenceNumber();
            history.setEventSequenceIdentifier(Long.valueOf(seqNum));
            devicePrefs.setSequenceNumber(seqNum + 1);
        }
    }

    /**
     * Vehicle-bus fields are used only while connected. Otherwise placeholders are written: empty
     * strings, -1 for the numeric counters, '*' for the ignition flag, and null for bus speed and
     * odometer.
     */
    private final void logToService(IDriverHistory history) {
        // Builds one data collection log line for the history and saves it
        String timeFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        LogStatus currentStatus = StatusResolver.Companion.resolve();
        VtApplication vTrackingApplication = VtApplication.getInstance();
        AppComponent appComponent = vTrackingApplication.getAppComponent();
        SessionManager applicationState = appComponent.getApplicationState();
        AssetManager assetManager = appComponent.getAssetManager();
        // The asset comes from the foreground session, which need not be this editor's session.
        IAsset primaryAsset = assetManager.getPrimaryAsset(applicationState.getForegroundSession());

        String nowText = DateTime.now().toString(timeFormat);
        EventType historyEventType = history != null ? history.getEventType() : null;
        String eventCode = historyEventType != null ? String.valueOf(historyEventType.getCode()) : null;

        DateTime vbusDateTime = isConnected() ? vbusData.getTimestamp() : null;
        String vbusTimeText = vbusDateTime == null ? "" : vbusDateTime.toString(timeFormat);

        String vehicleName = isConnected() ? vbusData.getVin() : "";
        String assetName = primaryAsset != null ? primaryAsset.getName() : null;

        int eventCounter = isConnected() ? vbusData.getOriginSpeed() : -1;
        double lastReportedLat = isConnected() ? vbusData.getLatitude() : -1.0;

        String odometerSourceCode = "";
        String odometerSource = history != null ? history.getOdometerSource() : null;
        // Maps odometer source names to one-letter codes. Unknown names, a null source or a
        // disconnected bus leave the code empty.
        if (odometerSource != null && isConnected()) {
            switch (odometerSource) {
                case "Manual":
                    odometerSourceCode = "M";
                    break;
                case "ManualChange":
                    odometerSourceCode = "C";
                    break;
                case "ECU":
                    odometerSourceCode = "E";
                    break;
                case "GPS":
                    odometerSourceCode = "G";
                    break;
                default:
                    break;
            }
        }

        char engineFlag = isConnected() ? (vbusData.isIgnitionOn() ? 'Y' : 'N') : '*';
        Double vbusSpeed = isConnected() ? vbusData.getVehicleSpeedKph() : null;
        Double vbusOdometer = isConnected() ? vbusData.getOdometerKm() : null;
        double currentLatitude = applicationState.getGpsLocationInfo().getLatitude();
        double currentLongitude = applicationState.getGpsLocationInfo().getLongitude();
        int recordNumber = isConnected() ? vbusData.getOriginRpm() : -1;

        // Port type code: '2' for OBD2, '6' for PIN6, '9' for PIN9, and '?' for any other value or
        // when there is no primary asset.
        char portType = PortType.OBD2.getLabel().equals(primaryAsset != null ? primaryAsset.getPortType() : null) ? '2' : PortType.PIN6.getLabel().equals(primaryAsset != null ? primaryAsset.getPortType() : null) ? '6' : PortType.PIN9.getLabel().equals(primaryAsset != null ? primaryAsset.getPortType() : null) ? '9' : '?';
        String protocol;
        BusProtocolEvent eventBusProtocol = EventBus.getDefault().getStickyEvent(BusProtocolEvent.class);
        // Protocol code: 'c' for OBD2, 'b' for J1708, 'a' for J1939, and 'd' when the protocol is
        // missing or unrecognized.
        char inspectionSource = eventBusProtocol != null && (protocol = eventBusProtocol.getProtocol()) != null ? protocol.equals("OBD2") ? 'c' : protocol.equals("J1708") ? 'b' : protocol.equals("J1939") ? 'a' : 'd' : 'd';

        String deviceId = DeviceUtils.getDeviceId();
        String firmwareVersion = isConnected() ? vbusData.getFirmwareVersion() : "";

        char statusFlag;
        // Connection status code: 'N' disconnected, 'V' all green, 'X' no data, '?' for any other
        // status.
        switch (currentStatus) {
            case DISCONNECTED:
                statusFlag = 'N';
                break;
            case ALL_GREEN:
                statusFlag = 'V';
                break;
            case NO_DATA:
                statusFlag = 'X';
                break;
            default:
                statusFlag = '?';
                break;
        }

        double engineHours;
        // On OBD2 ports engine hours come from a per-asset preference keyed by asset name; other
        // port types use the bus total.
        if (PortType.OBD2.getLabel().equals(primaryAsset != null ? primaryAsset.getPortType() : null)) {
            IAsset asset = appComponent.getAssetManager().getPrimaryAsset(applicationState.getForegroundSession());
            String assetKey = "";
            if (asset != null) {
                assetKey = asset.getName();
            }
            // Stored value is in milliseconds; converted to hours
            long engineSeconds = SharedPreferencesUtil.getLong("vehicle_last_engine_hours" + DeviceUtils.toKeySuffix(assetKey), 0L) / 1000;
            long secondsPerHour = 3600;
            long wholeHours = engineSeconds / secondsPerHour;
            // Example: 5,400,000 stored gives 5,400 seconds and 1 whole hour, then (5,400 - 3,600)
            // / 3,600 + 1 = 1.5 hours.
            engineHours = (engineSeconds - secondsPerHour * wholeHours) / 60.0 / 60 + wholeHours;
        } else {
            engineHours = vbusData.getEngineTotalHours();
        }

        VbusGpsInfo latestGPS = applicationState.getVbusGpsInfo();
        GpsLocationInfo gpsInfo = applicationState.getGpsLocationInfo();
        // Dilution of precision from the vehicle GPS and accuracy from the mobile location; each
        // is null when its source is missing.
        Double DOP = latestGPS != null ? Double.valueOf(latestGPS.getDop()) : null;
        Double gpsAccuracy = gpsInfo != null ? gpsInfo.getAccuracy() : null;

        ServiceLogEntry entry = new ServiceLogEntry();
        entry.setLogTime(nowText);
        entry.setVbusTime(vbusTimeText);
        entry.setVin(vehicleName);
        entry.setAssetVin(assetName);
        entry.setEventCode(eventCode);
        entry.setVbusSpeed(eventCounter);
        entry.setLatitude(lastReportedLat);
        Double historyElapsed = history != null ? history.getOdometerKm() : null;
        entry.setOdometerKm(historyElapsed.doubleValue());
        entry.setOdometerSource(odometerSourceCode);
        entry.setEventType(engineFlag);
        entry.setSpeed(vbusSpeed);
        entry.setOdometer(vbusOdometer);
        entry.setFuelAmount(DOP);
        entry.setMobileLatitude(Double.valueOf(currentLatitude));
        entry.setMobileLongitude(Double.valueOf(currentLongitude));
        entry.setFuelCost(gpsAccuracy);
        // The event status and diagnostic code are the same constants on every line written here.
        entry.setEventStatus('0');
        entry.setDiagnosticCode('*');
        entry.setRpm(recordNumber);
        entry.setPortType(portType);
        entry.setProtocol(inspectionSource);
        entry.setRemarks(deviceId);
        entry.setFirmwareVersion(firmwareVersion);
        entry.setConnectionStatus(statusFlag);
        entry.setEngineHours(engineHours);

        Log.d("apollo", "LogsData: " + entry.getText());
        // Logs the line text first, then whether saving the data-collection log succeeded.
        Log.d("apollo", "Logs save success: " + LogFileWriter.saveDataCollectionLog(entry));
    }

    /**
     * Reads the sticky connection event on every call, so each field in logToService checks the
     * connection state when that field is built.
     */
    private final boolean isConnected() {
        ConnectionStatusHolder event = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
        return event.getConnectionStatus().isConnected();
    }

    /**
     * Private constructor; the single instance is made in the static initializer and gives the
     * class access to the private tag and lock.
     */
    public static final class Companion {
        private Companion() {
        }

        private final String getTag() {
            return DriverHistoryEditor.TAG;
        }

        private final Object getLock() {
            return DriverHistoryEditor.LOCK;
        }
    }

    static {
         // Runs once at class load, so the tag, companion and lock exist before any instance can
         // log or take a sequence number.
         TAG = "b";
         Companion = new Companion();
         LOCK = new Object();
    }
}
