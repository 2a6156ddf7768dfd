/*
 * Turns requests from the vehicle tracker service into vehicle data and derived records. start()
 * creates the shared currentVbusData and registers two handlers. Event requests go through
 * handleRequest, which parses each field into currentVbusData and updates the session's GPS info.
 * It then splits live from buffered records, logs trip and engine events, and keeps heading-change
 * points before the base class's processData runs. SPN requests go through updateFuelLevel, which
 * stores per-tank fuel percentages that logTripEvent later reads back. The per-instance counters
 * and bearing state assume requests are handled one at a time.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.EventParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.RequestHandler;
import com.pt.sdk.TrackerService;
import com.pt.sdk.request.SPNEventHandler;
import com.pt.sdk.status.AckEvent;
import com.pt.ws.DeviceInfo;
import com.solnonia.model.IAsset;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.EmptyMarker;
import com.solnonia.vtlib.events.Placeholder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusBearingModel;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.model.impl.VbusGpsInfo;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.LogRecord;
import com.solnonia.vtlib.util.BoundedQueue;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.LocationEventUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;
import com.solnonia.vtlib.vbus.utils.UnidentifiedEventProcessor;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Handles data received from TrackerService
 */
public class VbusTrackerHandler extends AbstractVbusDataProcessor {

    private static final String TAG = "w";
    /**
     * Age limit for buffered (non-live) records, measured from the device timestamp to now:
     * 2592000000 ms is 30 × 86,400,000 ms. Older records are neither cached nor added to the
     * session list.
     */
    private static long maxSessionAgeMs = 2592000000L; //30 day
    private double positiveThreshold = 6.0;
    private double negativeThreshold = -6.0;
    private String currentTripId;
    private VbusData lastTripData;
    private DateTime tripStartTime;
    private double tripStartOdometer;
    private Long lastUpdateMillis = null;
    /**
     * Counts live events since the last non-live event or since start. handleRequest acts when it
     * reaches 5 and at every multiple of 30.
     */
    private AtomicInteger periodicCounter = new AtomicInteger(0);
    private static long lastSpnTime = 0;

    private VbusData previousData = null;
    /**
     * Last periodic point used for heading comparison. While null, the next point is only queued,
     * with nothing to compare it against.
     */
    private VbusBearingModel previousBearingModel = null;
    private boolean hasPendingUpdate = false;

    /**
     * Last alert time for each tank, used to throttle low-fuel alerts. Both start at 0, so the
     * first alert after start is never held back by the five-minute gap.
     */
    private long lastFuelFirstAlertMs;
    private long lastFuelSecondAlertMs;

    /**
     * Sends the acknowledgement only after handleRequest returns, including its early return on a
     * bad LIVE_EVENT. It echoes the request's SEQ and DATE with status 0. An exception that
     * escapes handleRequest means no acknowledgement is sent.
     */
    private RequestHandler eventRequestHandler = (Context context, BaseRequest req) -> {
        handleRequest(req);
        AckEvent ackEvent = new AckEvent(0,
                req.getValue(BaseRequest.Key.SEQ),
                req.getValue(BaseRequest.Key.DATE));

        TrackerService.getInstance().sendStatus(ackEvent);
    };

    private SPNEventHandler spnEventHandler = null;


    VbusTrackerHandler(Context context, AppPreferences appPrefs, IUserSession session,
                       Handler statusHandler, IAsset asset, String vehicleKey,
                       io.reactivex.Observer<VbusData> dataObserver, ConnectionListener listener) {
        super(context, appPrefs, session, statusHandler, asset, vehicleKey,
                dataObserver, listener);
    }

    /**
     * Registered for SPN_DATA_EVENT in start(). It broadcasts a local "SPN-REFRESH" intent before
     * working out the fuel level. Any failure is logged and reported to crash reporting instead of
     * being thrown back to the tracker service.
     */
    RequestHandler spnRequestHandler = new RequestHandler() {
        @Override
        public void onRecv(Context ctx, BaseRequest req) {
            try {
                // Each SPN request replaces the handler that updateFuelLevel reads. If
                // parsing throws, the previous handler stays and no update runs.
                spnEventHandler = new SPNEventHandler(req);
                Intent intent = new Intent("SPN-REFRESH");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
                localBroadcastManager.sendBroadcast(intent);
                updateFuelLevel();
            } catch (Exception e) {
                android.util.Log.e("w", "Parse error", e.fillInStackTrace());
                com.crashlytics.android.Crashlytics.logException(e.fillInStackTrace());
            }
        }
    };

    /**
     * Keeps the last LIVE_EVENT value that parsed. A request whose LIVE_EVENT is missing or
     * unparsable is treated like the one before it, and the value starts at 1, which means live.
     */
    private int liveEventValue = 1;

    private boolean tripInProgress = false;
    private int engineState = 0;

    private boolean geolocFlag = false;

    private int pendingCount2 = 0;
    private boolean tripEndPending = false;

    private int lastTankId = -1;
    private DateTime lastDataTime = DateTime.now();
    private int lastSpnId = -1;

    private double lastLatitude = Double.NaN;
    private double lastLongitude = Double.NaN;
    private boolean locationInitialized = false;
    private boolean firstEvent = true;


    /**
     * Must run before any request arrives, because both handlers write into currentVbusData. The
     * data object is created before the handlers are registered so that the first request finds it
     * ready.
     */
    @Override
    public void start() {
        currentVbusData = createVbusData();

        TrackerService.getInstance().setReqHandler(BaseRequest.Type.EVENT, eventRequestHandler);
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.SPN_DATA_EVENT, spnRequestHandler);
    }

    /**
     * Only disconnects the tracker service; the request handlers set in start() are not
     * unregistered here.
     */
    @Override
    public void stop() {
        TrackerService.getInstance().disconnect();
    }
    /**
     * Adds the device's identity to the base data: the VIN in upper case when it is non-empty, and
     * the firmware version from mvi. Either field is left as the base class set it when the device
     * info, the VIN or mvi is absent.
     */
    @Override
    protected VbusData createVbusData() {
        VbusData vbusData = super.createVbusData();

        DeviceInfo deviceInfo = TrackerService.getInstance().getDeviceInfo();
        if (deviceInfo != null) {

            if (!TextUtils.isEmpty(deviceInfo.VIN)){
                vbusData.setVin(deviceInfo.VIN.toUpperCase());
            }

            if (deviceInfo.mvi != null){
                vbusData.setFirmwareVersion(deviceInfo.mvi.toString());
            }
        }
        return vbusData;
    }


    /**
     * Reads the SPN event most recently stored by spnRequestHandler and scales its raw value by
     * 0.4, rounding to the nearest whole percent: a raw 40 gives 16 and a raw 35 gives 14. SPN 96
     * is handled as tank 1 and SPN 38 as tank 2, and any other SPN is only written to the debug
     * log.
     */
    void updateFuelLevel() {
        StringBuilder builder = new StringBuilder();
        Integer fuelLevel = Math.round(spnEventHandler.mSPNEv.value.intValue() * 0.4f);
        if (spnEventHandler.mSPNEv.spn.intValue() == 96) {
            builder.append("Tank 1 level: ");
            builder.append(fuelLevel);
            builder.append("%");
            // An alert fires only when the level crosses from at least 15 down to below 15. With a
            // stored 16 and a new 14 it fires, and with a stored 14 and a new 12 it does not. The
            // stored default "0" means the first reading after install never alerts.
            if ((fuelLevel < 15) && (Double.parseDouble(SharedPreferencesUtil.getString("FUEL_FIRST", "0")) >= 15)) {
                if (getPreferences().isFuelAlertEnabled()) {
                    // Requires more than five minutes since this tank's last alert. Math.abs keeps
                    // a clock that moved backwards from blocking alerts.
                    if (Math.abs(System.currentTimeMillis() - lastFuelFirstAlertMs) > Duration.standardMinutes(5).getMillis()) {
                        lastFuelFirstAlertMs = System.currentTimeMillis();
                        getPreferences().setFuelAlertSent(1, true);
                        EventBus.getDefault().post(new EmptyMarker());
                    }
                }
            }
            // Stored after the check, so the next reading compares against this one. It is stored
            // whether or not alerts are enabled, and logTripEvent reads it back.
            SharedPreferencesUtil.putString("FUEL_FIRST", fuelLevel.toString());
        } else if (spnEventHandler.mSPNEv.spn.intValue() == 38) {
            builder.append("Tank 2 level: ");
            builder.append(fuelLevel);
            builder.append("%");
            if ((fuelLevel < 15) && (Double.parseDouble(SharedPreferencesUtil.getString("FUEL_SECOND", "0")) >= 15)) {
                if (getPreferences().isFuelAlertEnabled()) {
                    if (Math.abs(System.currentTimeMillis() - lastFuelSecondAlertMs) > Duration.standardMinutes(5).getMillis()) {
                        lastFuelSecondAlertMs = System.currentTimeMillis();
                        getPreferences().setFuelAlertSent(2, true);
                        EventBus.getDefault().post(new EmptyMarker());
                    }
                }
            }

            SharedPreferencesUtil.putString("FUEL_SECOND", fuelLevel.toString());
        } else {
            // Unknown SPNs are neither stored nor checked for alerts, so they never affect the
            // tank 1 or tank 2 values.
            builder.append("Tank N level: ");
            builder.append(fuelLevel);
            builder.append("%");
            builder.append("---");
            builder.append(spnEventHandler.mSen);
        }

        Log.d("fuel level", builder.toString());
    }



    /**
     * Fills currentVbusData in two passes. The first sets the raw "Origin" fields, and the second
     * sets the processed fields with their timestamps. Each field has its own try block, so one
     * bad field leaves the others intact. Afterwards it updates the session GPS info, does live
     * and buffered bookkeeping, logs trip and engine events, and tracks heading changes on
     * periodic events. It ends with processData and the travel-distance update, and that order
     * matters because processData sees every field set above.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    private void handleRequest(BaseRequest req) {

        // A NumberFormatException here stops all processing of the request, though the caller
        // still acknowledges it.
        try {
            Log.d("handleData", "LIVE_EVENT = " + req.getValue(BaseRequest.Key.LIVE_EVENT));
            Log.d("handleData", "VELO = " + req.getValue(BaseRequest.Key.VELO));
        } catch (NumberFormatException nfe) {
            String error = "Bad Vbus Data Live Event " + req.getValue(BaseRequest.Key.LIVE_EVENT);
            Log.e(VbusTrackerHandler.TAG, error);
            if (getPreferences().isLoggingEnabled())
                FileLogger.logMessage(VbusTrackerHandler.TAG, error);
            return;
        }

        //带有时间戳的事件
        try {

            DateTimeParam dateTimeParam = new DateTimeParam(req);
            String date = dateTimeParam.date;
            String time = dateTimeParam.time;


            // The date is split as four digits of year, two of month and the rest as day. The time
            // is split as two digits of hour, two of minute and the rest as seconds, all taken as
            // UTC. A malformed string only logs an error, and the origin time is not set from this
            // request.
            DateTime dt = new DateTime(Integer.parseInt(date.substring(0, 4)),
                    Integer.parseInt(date.substring(4, 6)),
                    Integer.parseInt(date.substring(6)),
                    Integer.parseInt(time.substring(0, 2)),
                    Integer.parseInt(time.substring(2, 4)),
                    Integer.parseInt(time.substring(4)),
                    DateTimeZone.UTC);

            currentVbusData.setOriginVbusTime(dt);
        } catch (Exception e) {

            e.printStackTrace();


            if (getPreferences().isLoggingEnabled())
                FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
        }
        //读取VIN码
        if (TrackerService.getInstance().getDeviceInfo() != null && TrackerService.getInstance().getDeviceInfo().VIN != null) {
            try {

                currentVbusData.setOriginVbusVin(TrackerService.getInstance().getDeviceInfo().VIN);
            } catch (Exception e) {

                e.printStackTrace();


                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
            }
        }
        //获得vbus中的速度
        if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.VELO))) {
            try {
                // The speed is parsed as a double and truncated, so "55.9" is stored as 55.
                currentVbusData.setOriginSpeed(Double.valueOf(req.getValue(BaseRequest.Key.VELO)).intValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();


                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
            }
        }
        //获得vbus中的里程数
        if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.ODO))) {
            try {

                currentVbusData.setOriginVbusOdometer(Double.valueOf(req.getValue(BaseRequest.Key.ODO)));
            } catch (NumberFormatException e) {
                e.printStackTrace();


                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
            }
        }
        //获得经纬度
        if (req.getValue(BaseRequest.Key.GEOLOC) != null) {
            try {
                GeolocParam geolocParam = new GeolocParam(req);
                currentVbusData.setOriginVbusLat(geolocParam.latitude.doubleValue());
                currentVbusData.setOriginVbusLon(geolocParam.longitude.doubleValue());
            } catch (Exception e) {
                e.printStackTrace();


                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
            }
            //sprcial need for geoLoc
            try {

                String geoLocValue = req.getValue(BaseRequest.Key.GEOLOC);
                if (geoLocValue != null) {
                    if (!geoLocValue.equals("")) {

                        // The first comma-separated GEOLOC field is the lock flag, and only 1
                        // counts as locked. The result is kept in geolocFlag as well as on the
                        // data.
                        String geoLocData[] = geoLocValue.split(",");

                        int lockInt = Integer.valueOf(geoLocData[0]);
                        boolean vbusLocked = (lockInt == 1);

                        geolocFlag = vbusLocked;


                        currentVbusData.setOriginVbusIslocked(geolocFlag);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (req.getValue(BaseRequest.Key.LIVE_EVENT) != null) {
            try {
                final int liveEventFlag = Integer.valueOf(req.getValue(BaseRequest.Key.LIVE_EVENT));
                currentVbusData.setOriginLiveEvent((liveEventFlag == 1));
            } catch (NumberFormatException e) {
                e.printStackTrace();


                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.RPM))) {
            try {
                currentVbusData.setOriginRpm(Double.valueOf(req.getValue(BaseRequest.Key.RPM)).intValue());
                // While the engine is live and above 300 RPM, the time since the last mark is
                // added to a per-VIN stored total, and the mark is then moved to now. For example,
                // a mark set 60,000 ms earlier adds 60,000 ms. A live reading below 300 clears the
                // mark, so time spent stopped is never counted, and exactly 300 leaves the mark
                // unchanged.
                if (Integer.valueOf(req.getValue(BaseRequest.Key.LIVE_EVENT)).intValue() == 1 && Double.valueOf(req.getValue(BaseRequest.Key.RPM)).intValue() > 300) {
                    if (VtActivity.enginueHours > 0) {
                        IUserSession driverSession = getApp().getForegroundSession();
                        IAsset vehicle = VtApplication.getInstance().getAppComponent().getAssetRepository().getAssignedAsset(driverSession);
                        String modelId = vehicle.getVin();
                        long engineHourPrev = SharedPreferencesUtil.getLong("vehicle_last_engine_hours" + DeviceUtils.toKeySuffix(modelId), 0);
                        // Adds the elapsed time only when it is positive, so a clock that moved
                        // backwards adds nothing.
                        engineHourPrev = (System.currentTimeMillis() - VtActivity.enginueHours) > 0 ? engineHourPrev + (System.currentTimeMillis() - VtActivity.enginueHours) : engineHourPrev;
                        SharedPreferencesUtil.putLong("vehicle_last_engine_hours" + DeviceUtils.toKeySuffix(modelId), engineHourPrev);
                    }
                    VtActivity.enginueHours = System.currentTimeMillis();
                }
                if (Integer.valueOf(req.getValue(BaseRequest.Key.LIVE_EVENT)).intValue() == 1 && Double.valueOf(req.getValue(BaseRequest.Key.RPM)).intValue() < 300) {
                    VtActivity.enginueHours = 0;
                }
            } catch (Exception e) {

                e.printStackTrace();

                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
            }
        }

        if (TrackerService.getInstance().getDeviceInfo() != null && TrackerService.getInstance().getDeviceInfo().mvi != null) {

            try {
                currentVbusData.setOriginFirmwareVersion(TrackerService.getInstance().getDeviceInfo().mvi.toString());
            } catch (Exception e) {

                e.printStackTrace();


                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
            }

        }

        try {
            String event = req.getValue(BaseRequest.Key.EVENT);
            currentVbusData.setOriginEventType(event);
        } catch (Exception e) {

            e.printStackTrace();


            if (getPreferences().isLoggingEnabled())
                FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
        }


        if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.ENG_HOURS))) {
            try {
                currentVbusData.setOriginEngineHours(Double.valueOf(req.getValue(BaseRequest.Key.ENG_HOURS)));
            } catch (NumberFormatException e) {
                e.printStackTrace();


                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, e.getMessage());
            }
        }
        // Sets the engine total with a timestamp and writes it to the file log every time, whether
        // or not logging is enabled in the preferences.
        if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.ENG_HOURS))) {
            try {
                currentVbusData.setEngineTotalHours(Double.valueOf(req.getValue(BaseRequest.Key.ENG_HOURS)));
                currentVbusData.setEngineTotalHoursTimestamp(DateTime.now());
                FileLogger.logMessage("Engine Hours", "" + Double.valueOf(req.getValue(BaseRequest.Key.ENG_HOURS)));
            } catch (NumberFormatException e) {
                String error = "Bad Vbus Data ENG_HOURS " + req.getValue(BaseRequest.Key.ENG_HOURS);

                Log.e(VbusTrackerHandler.TAG, error);
                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, error);
            }
        }
        if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.ODO))) {
            try {
                currentVbusData.setOdometerKm(Double.valueOf(req.getValue(BaseRequest.Key.ODO)));
                currentVbusData.setEcuOdometerKM(Double.valueOf(req.getValue(BaseRequest.Key.ODO)));
            } catch (NumberFormatException e) {
                String error = "Bad Vbus Data ODO " + req.getValue(BaseRequest.Key.ODO);
                Log.e(VbusTrackerHandler.TAG, error);
                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, error);
            }
        }
        // The odometer timestamp is refreshed on every request, even when ODO is missing or fails
        // to parse.
        currentVbusData.setOdometerKmTimestamp(DateTime.now());
        if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.RPM))) {
            try {
                currentVbusData.setEngineSpeedRpm(Double.valueOf(req.getValue(BaseRequest.Key.RPM)));
                currentVbusData.setEngineSpeedRpmTimestamp(DateTime.now());
            } catch (NumberFormatException e) {
                String error = "Bad Vbus Data RPM " + req.getValue(BaseRequest.Key.RPM);
                Log.e(VbusTrackerHandler.TAG, error);
                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, error);
            }
        }
        if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.VELO))) {
            try {
                currentVbusData.setVehicleSpeedKph(Double.valueOf(req.getValue(BaseRequest.Key.VELO)));
                currentVbusData.setVehicleSpeedKphTimestamp(DateTime.now());
            } catch (NumberFormatException e) {
                String error = "Bad Vbus Data VELO " + req.getValue(BaseRequest.Key.VELO);
                Log.e(VbusTrackerHandler.TAG, error);
                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, error);
            }
        }
        if (req.getValue(BaseRequest.Key.GEOLOC) != null) {
            try {
                GeolocParam geolocParam = new GeolocParam(req);
                // A coordinate is accepted only when it is present, non-zero and the fix is
                // locked. Otherwise it is set to 1000.0, which isValidCoordinate rejects later.
                if (geolocParam.latitude != null && geolocParam.latitude.doubleValue() != 0 && geolocParam.isLocked == true) {
                    currentVbusData.setLatitude(geolocParam.latitude.doubleValue());
                    currentVbusData.setLatlonTimestamp(DateTime.now());
                } else {
                    currentVbusData.setLatitude(1000.0);
                }
                if (geolocParam.longitude != null && geolocParam.longitude.doubleValue() != 0 && geolocParam.isLocked == true) {
                    currentVbusData.setLongitude(geolocParam.longitude.doubleValue());
                    currentVbusData.setLatlonTimestamp(DateTime.now());
                } else {
                    currentVbusData.setLongitude(1000.0);
                }
                currentVbusData.setIsLocked(geolocParam.isLocked);
                String gpsMessage = req.getValue(BaseRequest.Key.GEOLOC);

                // The DOP comes from the seventh field. With fewer than seven fields the DOP is
                // left unchanged.
                String values[] = {""};
                if (!TextUtils.isEmpty(gpsMessage))
                    values = gpsMessage.split(",");
                if (values.length >= 7) {
                    String dopString = values[6];
                    currentVbusData.setDop(Double.parseDouble(dopString));
                }
            } catch (Exception e) {
                String error = "Bad Vbus Data GEOLOC " + req.getValue(BaseRequest.Key.GEOLOC);
                Log.e(VbusTrackerHandler.TAG, error);
                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, error);
            }
        }
        DateTime nextTime = DateTime.now();
        // The device DATE overrides the lat/lon timestamp set to now in the GEOLOC block above, so
        // this block must stay after it.
        if (req.getValue(BaseRequest.Key.DATE) != null) {
            try {
                DateTimeParam dateTimeParam = new DateTimeParam(req);
                String date = dateTimeParam.date;
                String time = dateTimeParam.time;
                DateTime dateTime = new DateTime(Integer.parseInt(date.substring(0, 4)),
                        Integer.parseInt(date.substring(4, 6)),
                        Integer.parseInt(date.substring(6)),
                        Integer.parseInt(time.substring(0, 2)),
                        Integer.parseInt(time.substring(2, 4)),
                        Integer.parseInt(time.substring(4)),
                        DateTimeZone.UTC);
                currentVbusData.setLatlonTimestamp(dateTime);
            } catch (Exception e) {
                String error = "Bad Vbus Data DATETIME " + req.getValue(BaseRequest.Key.DATE);
                Log.e(VbusTrackerHandler.TAG, error);
                if (getPreferences().isLoggingEnabled())
                    FileLogger.logMessage(VbusTrackerHandler.TAG, error);
            }
        }
        String gpsMessage = req.getValue(BaseRequest.Key.GEOLOC);
        Log.d("headinging.....", "" + gpsMessage);

        // The GEOLOC fields in order are lock, satellite count, latitude, longitude, speed,
        // bearing, DOP and an optional GPS age. The session's GPS info is replaced only when
        // GEOLOC is non-empty. If it has fewer than seven fields, a VbusGpsInfo holding only its
        // defaults is stored.
        VbusGpsInfo vbusGpsInfo = new VbusGpsInfo();
        if (!TextUtils.isEmpty(gpsMessage)) {
            String values[] = gpsMessage.split(",");
            if (values.length >= 7) {

                int isLocked = 0;
                int satalliteCount = 0;
                double latitude = 0;
                double longtitude = 0;
                int speed = 0;
                int bearing = 0;
                double dop = 0;

                // Fields are parsed in three groups. A failure skips the rest of its group,
                // leaving those fields at 0. For example, a non-numeric satellite count also
                // leaves the latitude at 0, but the longitude and later fields still parse.
                try {
                    if (!TextUtils.isEmpty(values[0]))
                        isLocked = Integer.parseInt(values[0]);
                    if (!TextUtils.isEmpty(values[1]))
                        satalliteCount = Integer.parseInt(values[1]);
                    if (!TextUtils.isEmpty(values[2]))
                        latitude = Double.parseDouble(values[2]);
                } catch (Exception e) {

                }

                try {
                    if (!TextUtils.isEmpty(values[3]))
                        longtitude = Double.parseDouble(values[3]);
                } catch (Exception e) {

                    com.crashlytics.android.Crashlytics.logException(e);
                }
                try {
                    if (!TextUtils.isEmpty(values[4]))
                        speed = Integer.parseInt(values[4]);
                    if (!TextUtils.isEmpty(values[5]))
                        bearing = Integer.parseInt(values[5]);
                    if (!TextUtils.isEmpty(values[6]))
                        dop = Double.parseDouble(values[6]);
                } catch (Exception e) {

                }

                // The debug fake-GPS option forces a locked fix at the test coordinates, replacing
                // whatever the device sent.
                if (VtApplication.getInstance().getAppComponent().getDebugOptions().isFakeGps()) {
                    isLocked = 1;
                    latitude = VtActivity.testLat;
                    longtitude = VtActivity.testLon;
                }


                vbusGpsInfo.setIsLocked(isLocked);
                vbusGpsInfo.setSataliteCount(satalliteCount);
                vbusGpsInfo.setLatitude(latitude);
                vbusGpsInfo.setLongtitude(longtitude);
                try {

                    vbusGpsInfo.setSpeed(speed);
                } catch (Exception e) {

                    com.crashlytics.android.Crashlytics.logException(e);
                }
                vbusGpsInfo.setHeading(bearing);
                vbusGpsInfo.setDop(dop);

            }
            // The GPS age is read only when there are exactly eight fields; otherwise it keeps
            // VbusGpsInfo's default.
            if (values.length == 8) {
                int gpsAge = 0;
                try {
                    if (!TextUtils.isEmpty(values[7]))
                        gpsAge = Integer.parseInt(values[7]);
                } catch (NumberFormatException nfe) {
                }
                vbusGpsInfo.setGpsAge(gpsAge);
            }


            VtApplication.getInstance().getAppComponent().getSessionManager().setVbusGpsInfo(vbusGpsInfo);
        }
        double odo = 0;
        try {
            if (!TextUtils.isEmpty(req.getValue(BaseRequest.Key.ODO)))
                odo = Double.parseDouble(req.getValue(BaseRequest.Key.ODO));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        if (req.getValue(BaseRequest.Key.GEOLOC) != null) {

            try {
                String geoLocValue = req.getValue(BaseRequest.Key.GEOLOC);

            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }


        }
        try {

            // Integer.valueOf throws NumberFormatException for a null or non-numeric value, which
            // is caught here, so liveEventValue keeps its previous value.
            liveEventValue = Integer.valueOf(req.getValue(BaseRequest.Key.LIVE_EVENT));
            currentVbusData.setLiveEvent(liveEventValue);
        } catch (NumberFormatException e) {

        }
        String event = "";
        try {
            event = req.getValue(BaseRequest.Key.EVENT);
            if (event == null) event = "";
        } catch (Exception e) {
        }

        // Live events count toward the flush at 5 and only seed the app's latest data when none is
        // set yet. They are never cached.
        if (liveEventValue == 1) {
            periodicCounter.getAndIncrement();


            if (getApp().getLatestVbusData() == null)
                getApp().setLatestVbusData(currentVbusData);
        } else {
            // Buffered records are cached only when they carry a device time within
            // maxSessionAgeMs of now. A record without a time is not cached, but it still resets
            // the counter.
            if (currentVbusData.getOriginVbusTime() != null && (DateTime.now().getMillis() - currentVbusData.getOriginVbusTime().getMillis() < maxSessionAgeMs)) {
                VtApplication.getInstance().getAppComponent().getSessionManager().setVbusDataEnabled(true);


                VbusData latestCachedData = VbusDataCache.getLastCached();
                // When the VIN differs from the last cached record, the old cache is run through
                // unidentified-event processing, then both the session list and the cache are
                // cleared. This keeps records from different vehicles out of the same batch.
                if ((latestCachedData != null) && (!TextUtils.equals(latestCachedData.getOriginVbusVin(), currentVbusData.getOriginVbusVin()))) {
                    List<VbusData> list = VbusDataCache.readCache();
                    if (list != null) {
                        UnidentifiedEventProcessor.INSTANCE.computeUnidentified(list);
                        VbusDataCache.isCacheValid(list);
                    }
                    VtApplication.getInstance().getAppComponent().getSessionManager().getVbusDataList().clear();
                    VbusDataCache.deleteCache();
                }

                VbusDataCache.appendToCache(currentVbusData);
                VtApplication.getInstance().getAppComponent().getSessionManager().getVbusDataList().add(currentVbusData);
            }

            // Any non-live event restarts the live count.
            periodicCounter.set(0);
        }
        // Five consecutive live events after buffered data mean the backlog is over. The cached
        // batch is then processed for unidentified events and cleared.
        if (periodicCounter.get() == 5) {

            if (VtApplication.getInstance().getAppComponent().getSessionManager().getVbusDataList().size() > 0) {
                List<VbusData> list = VbusDataCache.readCache();
                if (list != null) {
                    UnidentifiedEventProcessor.INSTANCE.computeUnidentified(list);
                    VbusDataCache.isCacheValid(list);
                }

                VtApplication.getInstance().getAppComponent().getSessionManager().getVbusDataList().clear();
                VbusDataCache.deleteCache();

            }
        }


        // At the same count of 5 the connect time is saved for the assigned asset and a
        // Placeholder event is posted. Both are skipped when no asset is assigned.
        if (periodicCounter.get() == 5) {
            IAsset asset = VtApplication.getInstance().getAppComponent().getAssetRepository().getAssignedAsset(
                    VtApplication.getInstance().getAppComponent().getSessionManager().getForegroundSession());
            if (asset != null) {

                VbusDataCache.saveConnectTime(asset.getServerId(), DateTime.now());

                EventBus.getDefault().post(new Placeholder());
            }
        }
        // Saves the connect time every 30 live events. A non-live event resets the counter to 0,
        // and 0 % 30 is 0, so each non-live event also saves it.
        if (periodicCounter.get() % 30 == 0) {
            IAsset asset = VtApplication.getInstance().getAppComponent().getAssetRepository().getAssignedAsset(
                    VtApplication.getInstance().getAppComponent().getSessionManager().getForegroundSession());
            if (asset != null) {

                VbusDataCache.saveConnectTime(asset.getServerId(), DateTime.now());


            }
        }
        // The heading comes from the stored GPS info, which is left from an earlier request when
        // this one had no GEOLOC.
        int bearing = VtApplication.getInstance().getAppComponent().getSessionManager().getVbusGpsInfo().getHeading();
        Log.d("heading", "" + bearing);
        // Trip start and end and engine on and off are logged, and a location event is inserted
        // for them. Any failure is swallowed so that the remaining steps still run.
        if (isTripOrEngineEvent(event.trim())) {
            try {

                logTripEvent(currentVbusData, event.trim());
                LocationEventUtils.getInstance().insertLocationEventWithMode("", toEventName(event.trim()), liveEventValue, bearing);
            } catch (Exception e) {

            }
        }
        if (liveEventValue == 1) {
            if (TextUtils.equals(EventParam.EV_PERIODIC.toString(), event.trim())) {

                VbusData vbusData = currentVbusData.copy();

                // A copy is used so the substituted coordinates do not reach currentVbusData.
                // Phone GPS replaces the device position when the fix is unlocked or either
                // coordinate is a rejected value.
                if (vbusData.isLocked() && isValidCoordinate(vbusData.getLatitude()) &&
                        isValidCoordinate(vbusData.getLongitude())) {

                } else {
                    GpsLocationInfo gpsLocationInfo = VtApplication.getInstance().getAppComponent().getSessionManager().getMobileDeviceGps();
                    vbusData.setLatitude(gpsLocationInfo.getLatitude());
                    vbusData.setLongitude(gpsLocationInfo.getLongitude());
                }


                VbusBearingModel bearingModel = computeBearingModel(vbusData);


                // The first periodic point is only queued. After that, a turn of more than 15
                // degrees from the previous point saves the new point and restarts the queue with
                // it. Smaller turns are queued and checked against the whole queue by
                // reconcileBearings.
                if (previousBearingModel == null) {
                    VtApplication.getInstance().getAppComponent().getSessionManager().getBearingModels().add(bearingModel);
                } else {

                    float difference = bearingDifference(previousBearingModel, bearingModel);
                    if ((difference > 15f)) {

                        savePoint(bearingModel);
                        VtApplication.getInstance().getAppComponent().getSessionManager().getBearingModels().clear();

                        VtApplication.getInstance().getAppComponent().getSessionManager().getBearingModels().add(bearingModel);


                    } else {

                        VtApplication.getInstance().getAppComponent().getSessionManager().getBearingModels().add(bearingModel);
                        reconcileBearings();
                    }
                }
                previousBearingModel = bearingModel;

            }
        }


        // The base class's processData result replaces currentVbusData, so the next request writes
        // into whatever object it returns.
        currentVbusData = processData(currentVbusData);


        updateTravelDistance();
    }

    /**
     * Catches gradual turns that no single step exceeds. After sorting, the first and last queued
     * bearings are compared. For example, queued bearings of 10, 18 and 27 differ by 17, so the
     * last point is saved and the queue is reduced to that point alone.
     */
    private void reconcileBearings() {

        BoundedQueue<VbusBearingModel> bearingQueue = VtApplication.getInstance().getAppComponent().getSessionManager().getBearingModels();
        if (bearingQueue.size() < 2)
            return;

        Collections.sort(bearingQueue.asList());

        VbusBearingModel first = bearingQueue.getFirst();
        VbusBearingModel last = bearingQueue.getLast();


        float difference = bearingDifference(first, last);
        if ((difference > 15f)) {
            savePoint(last);
            VtApplication.getInstance().getAppComponent().getSessionManager().getBearingModels().clear();
            VtApplication.getInstance().getAppComponent().getSessionManager().getBearingModels().add(last);
        }

    }

    /**
     * Saves the point's data, not currentVbusData, as a location event, so phone-GPS substitutions
     * made on the copy are kept.
     */
    private void savePoint(VbusBearingModel bearingModel) {
        LocationEventUtils.getInstance().insertVbusLocationEvent(bearingModel.getVbusData());
        Log.d("apollo", "save point===" + "," + "lat=" + bearingModel.getVbusData().getLatitude() + ",lon=" + bearingModel.getVbusData().getLongitude() + ",bearing=" + bearingModel.getBearing());
    }

    /**
     * Bearings are in degrees from -180 to 180. The difference takes the shorter way round, at
     * most 180: 10 and 40 give 30, 170 and -170 give 20, and 2 and -3 give 5.
     */
    private float bearingDifference(VbusBearingModel preBearingModel, VbusBearingModel currentBearingModel) {
        float diff = Math.abs(currentBearingModel.getBearing() - preBearingModel.getBearing());
        if (diff > 180) {
            diff = 360 - diff;
        }
        return diff;
    }

    /**
     * Uses result[2] from Location.distanceBetween, the final bearing in degrees along the path
     * from the previous point to this one. On the first call both ends are the same point.
     * previousData advances on every call, and only periodic live events make the call.
     */
    private VbusBearingModel computeBearingModel(VbusData vbusData) {
        float[] result = new float[4];
        double lat = 0;
        double lon = 0;
        if (previousData == null) {
            lat = vbusData.getLatitude();
            lon = vbusData.getLongitude();
        } else {
            lat = previousData.getLatitude();
            lon = previousData.getLongitude();
        }
        Location.distanceBetween(lat, lon, vbusData.getLatitude(), vbusData.getLongitude(), result);
        VbusBearingModel bearingModel = new VbusBearingModel(vbusData, result[2]);

        previousData = vbusData;
        return bearingModel;
    }

    /**
     * Takes the first accuracy strictly between 0.002 and 2, trying the either-device GPS before
     * the mobile GPS, and stores it through setOdometer. For example, 1.5 is stored, while 3 or
     * 0.001 from both sources leaves the session unchanged.
     */
    private void updateTravelDistance() {

        SessionManager sessionManager = VtApplication.getInstance().getAppComponent().getSessionManager();
        GpsLocation eitherDeviceGps = sessionManager.getEitherDeviceGps();
        GpsLocationInfo mobileDeviceGps = sessionManager.getMobileDeviceGps();

        double prevOdometer = 0.002;
        if (eitherDeviceGps.getAccuracy() > prevOdometer && eitherDeviceGps.getAccuracy() < 2) {
            prevOdometer = eitherDeviceGps.getAccuracy();
        } else if (mobileDeviceGps.getAccuracy() > prevOdometer && mobileDeviceGps.getAccuracy() < 2) {
            prevOdometer = mobileDeviceGps.getAccuracy();
        } else {
            return;
        }

        sessionManager.setOdometer(prevOdometer);
    }

    /**
     * Runs on the main thread and relies on a sticky VbusDataHolder having been posted before a
     * connect. On a connect with a trip in progress, the trip restarts from now at the last known
     * odometer with an empty id. Both trip flags are then cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusHolder connectionStatusHolder) {
        if (connectionStatusHolder.getConnectionStatus().isConnected()) {
            VbusDataHolder vbusDataHolder = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
            lastTripData = vbusDataHolder.getVbusData();
            if (tripInProgress || tripEndPending) {
                if (tripInProgress) {
                    tripStartTime = DateTime.now();
                    tripStartOdometer = lastTripData.getOdometerKm();
                    currentTripId = "";
                }

                Log.d("devuser", "end");
                tripEndPending = false;
                tripInProgress = false;
            }
        }
    }


    /********************************************
     * 记录车辆的各种事件日志在记录器上，例如开始，结束，走走停停等
     */
    private boolean logTripEvent(VbusData vbusData, String eventCode) {

        GpsLocation gpsLocation = getApp().getEitherDeviceGps();
        IUserPreferences preferences = VtApplication.getInstance().getAppComponent().getSessionManager().getForegroundSession().getPreferences();
        LogRecord.LogRecordBuilder logRecordBuilder = new LogRecord.LogRecordBuilder()
                .withDriverId(preferences.getUserServerId())
                .withAssetName(vbusData.getVin())
                .withLocation(vbusData.getLatitude().toString() + "," + vbusData.getLongitude())
                .withOdometer(vbusData.getPhyoOdometerKM())//带电机里程的
                .withEngineHours(vbusData.getVehicleSpeedKph())//带速度的
                .withTimestamp(DateTime.now()).withZone(gpsLocation.formatCoords(vbusData.getLatitude(), vbusData.getLongitude()))
                .withEventType("")
                .withNote(eventCode)
                .withSpeed(Double.parseDouble(SharedPreferencesUtil.getString("FUEL_FIRST", "0")))
                .withAltitude(Double.parseDouble(SharedPreferencesUtil.getString("FUEL_SECOND", "0")))
                .withRecordType(1);

        LogRecord logRecord = logRecordBuilder.build();
        long assetId = preferences.getVehicleAssetId();
        IAsset asset = VtApplication.getInstance().getAppComponent().getAssetRepository().getAssetById(assetId);
        if (asset != null)
            return LogFileWriter.saveLogRecord(logRecord, asset.getServerId());
        else
            return false;
    }


    /**
     * Accepts only the four trip and engine codes, comparing them after trimming.
     */
    private boolean isTripOrEngineEvent(String eventCode) {
        if (EventParam.EV_TRIP_START.toString().equals(eventCode.trim())) {
            return true;
        } else if (EventParam.EV_TRIP_END.toString().equals(eventCode.trim())) {
            return true;
        } else if (EventParam.EV_ENGINE_ON.toString().equals(eventCode.trim())) {
            return true;
        } else if (EventParam.EV_ENGINE_OFF.toString().equals(eventCode.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Maps each of the four codes accepted by isTripOrEngineEvent to the name used for location
     * events.
     */
    private String toEventName(String eventCode) {
        if (EventParam.EV_TRIP_START.toString().equals(eventCode.trim())) {
            return "tripStart";
        } else if (EventParam.EV_TRIP_END.toString().equals(eventCode.trim())) {
            return "tripEnd";
        } else if (EventParam.EV_ENGINE_ON.toString().equals(eventCode.trim())) {
            return "engineOn";
        } else if (EventParam.EV_ENGINE_OFF.toString().equals(eventCode.trim())) {
            return "engineOff";
        }
        // Anything isTripOrEngineEvent rejects maps to an empty name.
        return "";
    }

    /**
     * Rejects 0 and the 1000 sentinel set when a fix is unlocked, and also 1001 and 1002. Any
     * other value, including coordinates out of range, passes.
     */
    private boolean isValidCoordinate(final double coordinate) {
        if (coordinate == 0 || coordinate == 1000 || coordinate == 1001 | coordinate == 1002) {
            return false;
        } else {
            return true;
        }
    }
}
