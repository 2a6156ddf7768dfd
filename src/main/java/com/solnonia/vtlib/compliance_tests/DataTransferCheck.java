/*
 * Tracks whether driving data can be transferred, using a ping to an FMCSA client every five
 * minutes and local broadcasts that report transfer monitoring, success and failure. Runs are
 * throttled by DataTransferMonitoring records in the malfunction DAO. A failure opens an
 * UnconfirmedDataTransfer record, which escalates to a MalTransfer event once it has stayed open
 * longer than three days, and may also log a DiagTransfer event. A success closes open
 * DiagTransfer and MalTransfer events and the open unconfirmed record. start begins polling and
 * receiving, stop ends both, and isApplicable refreshes the driverId that all other methods share.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.FmcsaPingResponseModel;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.malfunction.DeviceOutOfServiceEvent;
import com.solnonia.vtlib.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.remote.FmcsaClient;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.NetworkUtils;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DataTransferCheck extends ComplianceCheck implements Monitor {
    // threshold for recording malfunction event after unconfirmed data transfer event
    private static final org.joda.time.Duration malfunctionThreshold = Duration.standardDays(3);
    // polling interval for fmcsa ping request
    private static final org.joda.time.Duration retryInterval = Duration.standardMinutes(5);
    private static final String TAG = "d";
    /**
     * Minimum gap between monitoring runs while no unconfirmed record is open.
     */
    private static final Duration dataTransferWindow = Duration.standardDays(7);
    /**
     * Shorter gap used while an unconfirmed record is still open, so a pending failure is retried
     * once a day instead of once a week.
     */
    private static final Duration unconfirmedWindow = Duration.standardHours(24);

    private final HosAccountProperties deviceInfo;
    private final NetworkUtils transferStatus;
    private final FmcsaClient pingClient;

    /**
     * Message from the last failed ping status; getDetails hands it to the DiagTransfer event that
     * runCheck logs.
     */
    private String pingError;
    /**
     * Set by isApplicable and used by isViolated, the receiver and the helpers, so isApplicable
     * has to run first in each pass.
     */
    private Long driverId;
    private Handler handler;

    public DataTransferCheck(HosAccountProperties deviceInfo,
                             AppPreferences preferences,
                             EldMalfunctionDao provider,
                             FmcsaClient pingClient,
                             NetworkUtils transferStatus,
                             IUserSession session,
                             Handler handler) {
        super(session, EventType.DiagTransfer, provider, preferences);
        this.deviceInfo = deviceInfo;
        this.pingClient = pingClient;
        this.transferStatus = transferStatus;
        this.handler = handler;
    }


    @Override
    public void start() {
        // start polling
        handler.post(pingTask);

        // listen for data transfer monitoring, success and failure broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.DATA_TRANSFER_MONITORING_ACTION");
        filter.addAction("com.solnonia.vtlib.DATA_TRANSFER_SUCCESS_ACTION");
        filter.addAction("com.solnonia.vtlib.DATA_TRANSFER_FAILURE_ACTION");
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // inside this process reach the receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(transferReceiver, filter);
    }

    @Override
    public void stop() {
        // Removing the pending callback ends the self-rescheduling poll loop.
        handler.removeCallbacks(pingTask);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(transferReceiver);
    }

    @Override
    protected boolean isApplicable() {
        // Refreshes the shared driverId as a side effect before it is tested.
        driverId = getDriverId();

        // Unlike the base check this does not require a bus connection; it also excludes exempt
        // drivers and sessions where isRecording is true.
        return getRegulationMode() == RegulationMode.ELD &&
                driverId != null &&
                !getUserPreferences().getExemptDriver() &&
                !getUserSession().isRecording();
    }

    @Override
    protected boolean isViolated(VbusData data) {
        // Do not attempt ping if there's no connection to server
        if (!transferStatus.isNetworkConnected()) {
            // Returning here stores no monitoring run, so the next poll tries again.
            return false;
        }

        DateTime now = DateTime.now();

        // Find last unconfirmed event and whether it is still open
        EldMalfunction unconfirmedEvent = getProvider().findLastByType(driverId, EventType.UnconfirmedDataTransfer);
        // An unconfirmed record is open while its end timestamp is null; clearMalfunction closes
        // it by setting that timestamp.
        boolean unconfirmedIsOpen = unconfirmedEvent != null && unconfirmedEvent.getEndTimestamp() == null;

        // Find last monitoring event
        EldMalfunction monitoringEvent = getProvider().findLastByType(driverId, EventType.DataTransferMonitoring);
        if (monitoringEvent != null) {
            Duration monitoringDuration = new Duration(monitoringEvent.getBeginTimestamp(), now);

            // don't check the diagnostic if it was run recently
            // last run differs depending on whether there was an open unconfirmed event
            if (!(unconfirmedIsOpen && monitoringDuration.isShorterThan(unconfirmedWindow)) &&
                    !(!unconfirmedIsOpen && monitoringDuration.isShorterThan(dataTransferWindow))) {
                // The run is recorded before pinging, so the throttle applies whether the ping
                // succeeds or fails.
                startMonitoring(now, driverId);
            } else {
                // try again later
                return false;
            }
        } else {
            // store the fact that we just ran this check
            startMonitoring(now, driverId);
        }

        boolean isOutOfServiceDiagOrMal = false;
        // Any exception from here through the status switch counts as a failed transfer in the
        // catch below.
        try {
            VbusDeviceType deviceType = getPreferences().getVbusDeviceType().get();
            String vbusSerial = deviceInfo.getEldIdentifier();
            // The device type picks which registration id is sent with the serial.
            String macAddress = deviceInfo.getEldRegistrationId(deviceType);
            FmcsaPingResponseModel pingResponse = pingClient.ping(getUserSession().getAccount(), vbusSerial, macAddress);

            // A null response is neither success nor failure. The run recorded above is taken
            // back, so nothing is recorded, and the next poll tries again.
            if (pingResponse == null) {
                // The latest monitoring record here is the one startMonitoring inserted above,
                // since driverId passed isApplicable and is not null.
                getProvider().deleteById(getProvider().findLastByType(driverId, EventType.DataTransferMonitoring).getLocalId());
                // try again later
                return false;
            }

            FmcsaPingResponseModel.DiagnosticResponseStatus diagnosticStatus = pingResponse.getDiagnosticStatus();
            // Only Success returns early; each other status stores a message and falls through to
            // mark the ping as failed.
            switch (diagnosticStatus) {
                case Success:
                    // on success, clear any open DiagTransfer and MalTransfer events
                    // and any open UnconfirmedDataTransfer event
                    endTransfers(driverId);
                    // Both branches return false, so a successful ping never logs an event.
                    if (unconfirmedIsOpen) {
                        // clear unconfirmed event, nothing else to do
                        clearMalfunction(unconfirmedEvent, now);
                        return false;
                    }
                    return false;
                case InvalidRegistrationData:
                    pingError = pingResponse.getMessage();
                    break;
                case ELDDecertified:
                    pingError = pingResponse.getMessage();
                    break;
                case UnexpectedError:
                    pingError = pingResponse.getMessage();
                    break;
                default:
                    // Catches statuses that have no case here and puts their name in the details.
                    pingError = "Unknown diagnostic status: " + diagnosticStatus.name();
                    break;
            }

            isOutOfServiceDiagOrMal = true;
        } catch (Exception e) {
            // The failure is reported to logcat, the file log and Crashlytics, and then handled
            // like a failed ping status.
            Log.e(TAG, "Unknown error occurred. Ping Request", e);
            FileLogger.logException(e);
            Crashlytics.logException(new ReportException("Unknown error occurred. Ping Request", e));
            isOutOfServiceDiagOrMal = true;
        }

        // Handle failed ping using elapsed time since beginning of last open event
        if (isOutOfServiceDiagOrMal) {
            // Opens or escalates the unconfirmed record whether or not a DiagTransfer event
            // follows.
            handleFailure(now, unconfirmedEvent, data);
        }

        // runCheck logs a DiagTransfer event only when neither a DiagTransfer nor a MalTransfer
        // event is already open for this driver.
        return isOutOfServiceDiagOrMal &&
                !getProvider().hasOpenEvent(driverId, EventType.DiagTransfer) &&
                !getProvider().hasOpenEvent(driverId, EventType.MalTransfer) &&
                !getUserSession().isRecording();
    }

    @Override
    protected String getDetails() {
        // Gives an empty string when no ping message has been stored.
        return pingError == null ? "" : pingError;
    }

    private void handleFailure(DateTime now, EldMalfunction lastEvent, VbusData data) {
        // With no unconfirmed record, or only a closed one, a new one is opened now and nothing
        // else happens; otherwise the age of the open record decides whether to escalate.
        if (lastEvent == null || lastEvent.getEndTimestamp() != null) {
            startUnconfirmed(driverId, now);
            return;
        }

        if (!getProvider().hasOpenEvent(driverId, EventType.MalTransfer)) {
            // log a malfunction once the open unconfirmed event
            // has lasted longer than the malfunction threshold
            Duration malDuration = new Duration(lastEvent.getBeginTimestamp(), now);
            // Example: a record opened 3 days and 1 hour ago is longer than the 3-day threshold,
            // so a MalTransfer event is logged; exactly 3 days is not longer, so it waits. This is
            // tested only while no MalTransfer event is open.
            if (malDuration.isLongerThan(malfunctionThreshold)) {
                new DeviceOutOfServiceEvent(
                        getUserSession(),
                        data,
                        EventType.MalTransfer,
                        now).logDriverEvent();
            }
        }
    }

    private void startUnconfirmed(Long driverId, DateTime now) {
        // No end timestamp is set, so the record stays open until clearMalfunction sets one.
        EldMalfunction.Builder builder = new EldMalfunction.Builder()
                .setVehicleAssetId(driverId)
                .setBeginTimestamp(now)
                .setEventType(EventType.UnconfirmedDataTransfer)
                .setUserServerId(getUserPreferences().getUserServerId());

        getProvider().insert2(builder.build());
    }

    private void clearMalfunction(EldMalfunction malfunction, DateTime endDateTime) {
        // Copies the existing record with only its end time set, then passes the copy to update2.
        EldMalfunction.Builder builder = new EldMalfunction.Builder(malfunction).setEndTimestamp(endDateTime);

        getProvider().update2(builder.build());
    }

    private void startMonitoring(DateTime now, Long driverId) {
        // driverId can be null
        if (driverId == null) {
            return;
        }

        // Begin and end are both now, so a monitoring record is a closed point in time that the
        // throttle reads only by its begin timestamp.
        EldMalfunction.Builder builder = new EldMalfunction.Builder()
                .setVehicleAssetId(driverId)
                .setBeginTimestamp(now)
                .setEndTimestamp(now)
                .setEventType(EventType.DataTransferMonitoring)
                .setUserServerId(getUserPreferences().getUserServerId());

        getProvider().insert2(builder.build());
    }

    private void endTransfers(Long driverId) {
        if (driverId == null) {
            return;
        }
        // Each open DiagTransfer or MalTransfer record is closed by logging a
        // MalfunctionClearEvent for it, stamped with the current bus data.
        for (EldMalfunction malfunction : getProvider().findOpenByTypes(driverId,
                new EventType[]{EventType.DiagTransfer, EventType.MalTransfer})) {
            new MalfunctionClearEvent(getUserSession(), getVbusData(), malfunction, DateTime.now()).logDriverEvent();
        }
    }

    /**
     * Applies the same rules as the ping path: a monitoring broadcast records a run, a success
     * clears events, and a failure goes through handleFailure and may log DiagTransfer with the
     * sender's message.
     */
    private BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isApplicable also refreshes driverId, which every branch below uses.
            if (!isApplicable() || action == null) {
                return;
            }

            DateTime now = DateTime.now();
            EldMalfunction unconfirmedEvent = getProvider().findLastByType(driverId, EventType.UnconfirmedDataTransfer);

            switch (action) {
                case "com.solnonia.vtlib.DATA_TRANSFER_MONITORING_ACTION":
                    // Recording a run here pushes the next ping-based check back by the 24-hour or
                    // 7-day window.
                    startMonitoring(now, driverId);
                    break;
                case "com.solnonia.vtlib.DATA_TRANSFER_SUCCESS_ACTION":
                    // Clears open transfer events and any open unconfirmed event when data transfer is successful
                    endTransfers(driverId);
                    if (unconfirmedEvent != null && unconfirmedEvent.getEndTimestamp() == null) {
                        clearMalfunction(unconfirmedEvent, now);
                    }
                    break;
                case "com.solnonia.vtlib.DATA_TRANSFER_FAILURE_ACTION":
                    VbusData data = getVbusData();
                    handleFailure(now, unconfirmedEvent, data);

                    // check diagnostic
                    if (!getProvider().hasOpenEvent(driverId, EventType.DiagTransfer)
                            && !getUserSession().isRecording()) {
                        // Falls back to an empty message when the intent has no extras or no
                        // failure-message extra.
                        String failMessage = intent.getExtras() == null ?
                                "" : intent.getExtras().getString("com.solnonia.vtlib.EXTRA_FAILURE_MESSAGE", "");

                        new DeviceOutOfServiceEvent(
                                getUserSession(),
                                data,
                                EventType.DiagTransfer,
                                failMessage,
                                now).logDriverEvent();
                    }
                    break;
            }
        }
    };

    private Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            try {
                // finally reschedules even when runCheck throws; removing pending callbacks first
                // keeps a single poll queued.
                runCheck();
            } finally {
                // schedule next poll
                handler.removeCallbacks(pingTask);
                handler.postDelayed(pingTask, retryInterval.getMillis());
            }
        }
    };
}
