/*
 * Turns each record read from a vehicle bus connection into an accepted record or a record still
 * being filled. processData first picks the odometer source, then writes trip and periodic
 * service-log entries, adds the travelled distance to the session odometer, and finally checks the
 * record against the required-field preferences. The constructor registers with the default shared
 * preferences and with EventBus, and stop undoes both registrations. lastVbusData holds the last
 * accepted record: its VIN seeds each new record, and its odometer is the base that the compute
 * methods add GPS distance to. A per-VIN odometer kept in shared preferences is advanced by
 * whichever GPS source matches the lock state.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.pt.sdk.EventParam;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.BusProtocolEvent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.EventTime;
import com.solnonia.vtlib.events.HoursEvent;
import com.solnonia.vtlib.events.VbusStatus;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.model.impl.VbusGpsInfo;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.gps.GpsFix;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.ServiceLogEntry;
import com.solnonia.vtlib.services.service_logs.model.LogStatus;
import com.solnonia.vtlib.services.service_logs.model.StatusResolver;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.LocationEventUtils;
import com.solnonia.vtlib.util.LogReportUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;
import com.solnonia.vtlib.vbus.connection2.DataParameter;
import com.solnonia.vtlib.vbus.utils.DistanceCalculator;
import com.solnonia.vtlib.vehicle_list.PortType;

import io.reactivex.Observer;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class AbstractVbusDataProcessor implements SharedPreferences.OnSharedPreferenceChangeListener, ConnectionLifecycle {
    /**
     * Static, so the one-minute throttle in saveLogEntry is shared by every processor instance. It
     * starts at 0, so the first live record logged in the process is written.
     */
    private static long lastLogTimeMillis;

    final private Context context;
    final private AppPreferences preferences;
    private final ConnectionListener vbusDataSource;
    private final String vehicleKey;
    final private Observer<VbusData> dataObserver;
    final private Handler handler;
    final private DistanceCalculator odometerCalculator;
    final private IUserSession userSession;
    private IAsset asset;
    final private SharedPreferences sharedPrefs;
    final private SessionManager app;
    private int pendingCount = 0;
    /**
     * Set on the first valid record. It is private and nothing here clears it, so DATA_RECEIVED is
     * posted at most once per instance.
     */
    private boolean dataReceivedSent = false;
    private long lastOdometerSampleTime = 0;
    private int odometerSampleIntervalMs = 1000;
    /**
     * The compute methods read the lock state from this record and write GPS and mobile distances
     * into it, while processData works on the record passed in.
     */
    protected VbusData currentVbusData;
    /**
     * Last record accepted by processData, or the record the GPS branch of applyOdometerSource
     * stored. It must be non-null before createVbusData or either compute method runs.
     */
    private VbusData lastVbusData;
    /**
     * Built only from locked records in applyOdometerSource, and stays null until the first one
     * arrives. It is the input to gpsDistance.
     */
    private GpsLocation lastGpsLocation;
    //required vars flags
    private boolean requireVin, requireSpeedData, requireOdometer, requireRpm, requireEngineHours;

    /**
     * The order of the steps matters: the flags are read before any record can be validated, and
     * lastVbusData is set before EventBus registration, so an early HoursEvent has a record to
     * write into.
     */
    AbstractVbusDataProcessor(Context context, AppPreferences preferences, IUserSession userSession, Handler handler, IAsset asset, String vehicleKey, Observer<VbusData> dataObserver, ConnectionListener vbusDataSource) {
        this.context = context;
        this.app = VtApplication.getComponent(context);
        this.preferences = preferences;
        this.vbusDataSource = vbusDataSource;
        this.vehicleKey = vehicleKey;
        this.asset = asset;
        this.userSession = userSession;
        this.dataObserver = dataObserver;
        this.handler = handler;
        odometerCalculator = new DistanceCalculator();

        // Fills the require* booleans that isDataValid reads, so they must be set before the first
        // record is validated.
        refreshRequiredFlags();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        currentVbusData = new VbusData().setManagerName(getVehicleKey());
        // Seeds lastVbusData with an empty record for this vehicle key so createVbusData and the
        // compute methods have something to read before any record is accepted.
        setLastVbusData(currentVbusData.copy());

        // Registering subscribes onConfirmOdometerEvent; stop is the matching unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    public void stop() {
        // Must be called when the connection ends, or the preferences and the event bus keep a
        // reference to this processor.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        // The isRegistered check lets stop run even when the EventBus registration is already
        // gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the required-vars preference affects this class; changes to any other key are
        // ignored.
        if (key.equals(context.getString(AppResources.StringResources.preference_required_vars_key))) {
            refreshRequiredFlags();
        }
    }

    /**
     * Carries the last accepted VIN into the fresh record, so records after a reset still pass the
     * requireVin check when the bus does not resend the VIN.
     */
    protected VbusData createVbusData() {
        if (lastVbusData.getVin() != null) {
            return new VbusData().setManagerName(getVehicleKey()).setVin(lastVbusData.getVin());
        } else {
            return new VbusData().setManagerName(getVehicleKey());
        }
    }


    protected Context getContext() {
        return context;
    }


    protected SessionManager getApp() {
        return app;
    }

    /**
     * Runs on the main thread and writes the confirmed hours value into lastVbusData's odometer. A
     * zero is ignored, so the compute methods can still fall back to the stored asset status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfirmOdometerEvent(HoursEvent hoursEvent) {
        if (hoursEvent.getHours() != 0) {
            lastVbusData.setOdometerKm(hoursEvent.getHours());
        }
    }

    protected AppPreferences getPreferences() {
        return preferences;
    }

    protected ConnectionListener getVbusDataSource() {
        return vbusDataSource;
    }

    protected String getVehicleKey() {
        return vehicleKey;
    }

    public Observer<? super VbusData> getDataObserver() {
        return dataObserver;
    }

    protected VbusData getLastVbusData() {
        return lastVbusData;
    }

    protected void setLastVbusData(VbusData lastVbusData) {
        this.lastVbusData = lastVbusData;
    }

    protected IAsset getAsset() {
        return asset;
    }


    protected IUserSession getUserSession() {
        return userSession;
    }


    protected DistanceCalculator getOdometerCalculator() {
        return odometerCalculator;
    }

    protected Handler getHandler() {
        return handler;
    }

    /**
     * Turns the required set into booleans once per preference change, so isDataValid does not
     * query preferences for every record.
     */
    private void refreshRequiredFlags() {
        Set<DataParameter> requiredFlags = getRequiredFlags();
        requireVin = DataParameter.hasVin(requiredFlags);
        requireSpeedData = DataParameter.hasVehicleSpeed(requiredFlags);
        requireRpm = DataParameter.hasRpm(requiredFlags);
        requireEngineHours = DataParameter.hasEngineHours(requiredFlags);
        requireOdometer = DataParameter.hasOdometer(requiredFlags);
    }

    /**
     * Subclasses can override this to supply a different required set than the stored preference.
     */
    protected Set<DataParameter> getRequiredFlags() {
        return getPreferences().getRequiredVars();
    }

    /**
     * A record is valid unless a required field is missing. A VIN counts as missing when it is
     * null or empty; the other fields count as missing only when null. For example, with
     * requireOdometer set and a null odometer the result is false, even if every other field is
     * present.
     */
    public boolean isDataValid(VbusData vbusData) {
        boolean dataValid = !(requireVin && TextUtils.isEmpty(vbusData.getVin())
                || requireRpm && vbusData.getEngineSpeedRpm() == null
                || requireEngineHours && vbusData.getEngineTotalHours() == null
                || requireOdometer && vbusData.getOdometerKm() == null
                || requireSpeedData && vbusData.getVehicleSpeedKph() == null);

        // The status is posted on every call, valid or not, but only when something subscribes to
        // VbusStatus.
        if (EventBus.getDefault().hasSubscriberForEvent(VbusStatus.class)) {
            EventBus.getDefault().post(new VbusStatus(vbusData, dataValid));
        }

        return dataValid;
    }

    /**
     * Returns a new record after a valid one and the same record otherwise, so the caller must
     * keep using the return value to go on filling an incomplete record.
     */
    public VbusData processData(VbusData vbusData) {
        // Runs first because it sets the odometer source that both log writers switch on, and the
        // lastGpsLocation that updateOdometer reads.
        applyOdometerSource(vbusData);
        saveTripEvent(vbusData);
        saveLogEntry(vbusData);
        updateOdometer(vbusData);
        if (isDataValid(vbusData)) {
            // Post data received event only once after connection
            if (!dataReceivedSent) {
                EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.DATA_RECEIVED));
                dataReceivedSent = true;
            }
            // lastVbusData is updated before the reset, so createVbusData carries this record's
            // VIN into the next one.
            setLastVbusData(vbusData.copy());
            getDataObserver().onNext(vbusData);
            vbusData = createVbusData(); // reset VbusData
        }
        return vbusData;
    }

    /**
     * Adds the distance for this record to the session odometer. A locked record uses the bus GPS
     * location, otherwise the phone's GPS is used.
     */
    private void updateOdometer(VbusData vbusData) {
        if (vbusData.isLocked()) {
            getApp().setOdometer(getOdometerCalculator().gpsDistance(lastGpsLocation) + getApp().getOdometer());
        } else {
            getApp().setOdometer(getOdometerCalculator().mobileDistance(getApp().getMobileDeviceGps()) + getApp().getOdometer());
        }
    }

    /**
     * Decides whether the odometer comes from GPS or the ECU, and marks the source on both the
     * record and the session.
     */
    protected void applyOdometerSource(final VbusData vbusData) {
        if (vbusData.isLocked()) {
            // The fix is stamped with the record's odometer timestamp and tagged as coming from
            // the vehicle-bus device.
            lastGpsLocation = new GpsLocation(
                    new GpsFix(vbusData.getLatitude(), vbusData.getLongitude(), GpsSource.VBUS_DEVICE, vbusData.getOdometerKmTimestamp()),
                    0, false);
        }

        // The asset is re-read on every record so a vehicle switch takes effect immediately.
        // computeGpsOdometer and computeMobileOdometer also use this field for the asset-status
        // fallback.
        asset = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentAsset();
        Log.d("beforeProcessVbusData", "got it: " + vbusData.getVin());

        // The GPS branch needs a live-event flag of 1, plus a missing or zero odometer or an OBD2
        // port. For example, a live record from an OBD2 asset with odometer 1200 still takes the
        // GPS branch, and any non-live record takes the ECU branch. Because of short-circuiting,
        // asset is read only when the live record has a non-zero odometer.
        if (vbusData.getLiveEvent() != null && vbusData.getLiveEvent() == 1 && (vbusData.getOdometerKm() == null || vbusData.getOdometerKm() == 0 || PortType.OBD2.getLabel().equals(asset.getPortType()))) {
            // A zero ECU odometer records that no ECU reading was used for this record.
            vbusData.setEcuOdometerKM(0D);
            // The sum is used only for logging. Both compute methods run for their side effects on
            // the stored per-VIN odometer and on currentVbusData.
            double tot = computeGpsOdometer();
            computeMobileOdometer();
            Log.d("beforeProcessVbusData", "" + tot);
            vbusData.setOdometerKmTimestamp(DateTime.now());
            vbusData.setOdometerSource("GPS");
            getApp().setOdometerSource("GPS");

            // This stores the record itself, not a copy, so later edits to vbusData in this branch
            // also show in lastVbusData until processData replaces it.
            setLastVbusData(vbusData);

            // Without an ECU reading, engine hours are derived from the stored asset status and
            // the current time.
            DateTime now = DateTime.now();
            vbusData.setEngineTotalHours(computeEngineHours(now));
            vbusData.setEngineTotalHoursTimestamp(now);
        } else {
            // The compute methods run on this path too, so the stored per-VIN odometer and the
            // distances keep advancing while the ECU odometer is used.
            computeGpsOdometer();
            computeMobileOdometer();
            vbusData.setEcuOdometerKM(vbusData.getOdometerKm());
            vbusData.setOdometerSource("ECU");
            getApp().setOdometerSource("ECU");
        }
    }

    /**
     * Returns the base odometer plus the GPS distance. The base is lastVbusData's odometer; when
     * that is null or zero it falls back to the asset status total, which is written back into
     * lastVbusData so the next call skips the lookup, and to 0 with no asset status. Example: base
     * 0, status 1500, distance 0.2 gives 1500.2.
     */
    protected double computeGpsOdometer() {
        Double ecuOdometerKm = lastVbusData.getOdometerKm();

        double distance = odometerCalculator.gpsDistance(lastGpsLocation);
        // The lock state comes from currentVbusData, not the record being processed. When locked,
        // this method advances the stored odometer, and computeMobileOdometer does so otherwise.
        if (currentVbusData.isLocked()) {
            String assetVin = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentAsset().getVin();
            // A leading "-" is stripped so both forms of the VIN read and write the same stored
            // entry.
            if (!TextUtils.isEmpty(assetVin) && assetVin.startsWith("-")) {
                assetVin = assetVin.substring(1);
            }
            // The stored value is a decimal string that defaults to "0". Example: "100.5" plus
            // distance 0.3 writes "100.8" and sets the same value on currentVbusData.
            double lo = Double.parseDouble(SharedPreferencesUtil.getString("vehicle_last_odometer" + assetVin, "0"));

            SharedPreferencesUtil.putString("vehicle_last_odometer" + assetVin, "" + (lo+distance));
            currentVbusData.setPhyoOdometerKM((lo+distance));

            // Static flag that records that the last stored-odometer update came from the bus GPS.
            VtActivity.isELDGPS = true;
            long currentTimeMillis = System.currentTimeMillis();
            long dif = currentTimeMillis - lastOdometerSampleTime;
            // Only steps of at most 1 count, and only when more than odometerSampleIntervalMs
            // (1000 ms) has passed. lastOdometerSampleTime is shared with computeMobileOdometer and
            // starts at 0, so the first step always counts.
            if (distance <= 1 && dif > odometerSampleIntervalMs) {
                LocationEventUtils.speed += distance;
                lastOdometerSampleTime = currentTimeMillis;
            }
        }
        // The GPS distance is recorded on currentVbusData whether or not it is locked.
        currentVbusData.setElddistanceFromGPS(distance);

        if (ecuOdometerKm == null || ecuOdometerKm == 0d) {
            //get old reading from the asset status
            AssetStatus as = getApp().getAssetStatus(asset.getLocalId());
            if (as == null) {
                ecuOdometerKm = 0d;
            } else {
                ecuOdometerKm = as.getTotalOdometerKm();
                lastVbusData.setOdometerKm(ecuOdometerKm);
            }
        }

        return ecuOdometerKm + distance;
    }

    /**
     * Mirror of computeGpsOdometer that uses the phone's GPS. Since both run back to back in
     * applyOdometerSource with the same lock state, only one of the two advances the stored
     * odometer for each record.
     */
    private double computeMobileOdometer() {
        Double ecuOdometerKm = lastVbusData.getOdometerKm();

        double distance = odometerCalculator.mobileDistance(getApp().getMobileDeviceGps());
        if (!currentVbusData.isLocked()) {
            String assetVin = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentAsset().getVin();
            if (!TextUtils.isEmpty(assetVin) && assetVin.startsWith("-")) {
                assetVin = assetVin.substring(1);
            }
            double lo = Double.parseDouble(SharedPreferencesUtil.getString("vehicle_last_odometer" + assetVin, "0"));

            SharedPreferencesUtil.putString("vehicle_last_odometer" + assetVin, "" + (lo+distance));
            currentVbusData.setPhyoOdometerKM((lo+distance));

            VtActivity.isELDGPS = false;
            long currentTimeMillis = System.currentTimeMillis();
            long dif = currentTimeMillis - lastOdometerSampleTime;
            // Same step rule as in computeGpsOdometer, sharing the same lastOdometerSampleTime, so
            // a step counted here delays the next one counted there.
            if (distance <= 1 && dif > odometerSampleIntervalMs) {
                LocationEventUtils.speed += distance;
                lastOdometerSampleTime = currentTimeMillis;
            }
        }

        // Accumulates the mobile distance on every call, locked or not.
        VtActivity.totalMobileDistance += distance;
        currentVbusData.setMobileDistanceFromGPS(distance);

        if (ecuOdometerKm == null || ecuOdometerKm == 0d) {
            //get old reading from the asset status
            AssetStatus as = getApp().getAssetStatus(asset.getLocalId());
            if (as == null) {
                ecuOdometerKm = 0d;
            } else {
                ecuOdometerKm = as.getTotalOdometerKm();
                lastVbusData.setOdometerKm(ecuOdometerKm);
            }
        }

        return ecuOdometerKm + distance;
    }


    /**
     * The result is the asset status's stored engine hours plus the time since the asset-status
     * event. For example, 14 h stored (50,400,000 ms) and 30 minutes elapsed give 14.5.
     */
    private double computeEngineHours(DateTime timeNow) {
        AssetStatus as = getApp().getAssetStatus(asset.getLocalId());
        Double engPreviousHour = 0d;
        DateTime lastTime;
        // Without a stored status or stored hours, the base is 0.01 and the elapsed time is zero,
        // so the result is 0.01, and the session is flagged to refresh its data.
        if (as == null || as.getTotalEngineHours() == null) {
            engPreviousHour = 0.01;
            lastTime = timeNow;
            getApp().setNeedsRefresh(true);
        } else {
            lastTime = as.getEventTime();
            engPreviousHour = Double.valueOf((double) as.getTotalEngineHours().getMillis() / 3600000);
            // Replaces a stored zero with 0.01, so a zero stored value is not reported as 0.
            if (engPreviousHour == 0) {
                engPreviousHour = 0.01;
            }
        }
        // If the status event time is after timeNow, the duration is negative and lowers the
        // result.
        Duration engineHoursDuration = new Duration(lastTime, timeNow);
        Double engineHours = Double.valueOf((double) engineHoursDuration.getMillis() / 3600000);
        return engPreviousHour + engineHours;
    }

    /**
     * Writes a service-log entry for trip start and trip end, and for every non-live event; live
     * events that are not trip events return without writing. The event type must be non-null,
     * since it is trimmed.
     */
    private void saveTripEvent(VbusData vbusData) {
        String vbusEvType = vbusData.getOriginEventType();
        String eventType;
        DateTime time;

        // Example: an origin type matching EV_TRIP_START gives code "TS" and also posts an
        // EventTime named "Trip Start" with the bus time.
        if (EventParam.EV_TRIP_START.toString().equals(vbusEvType.trim())) {
            eventType = "TS";
            time = vbusData.getOriginVbusTime();
            EventBus.getDefault().post(new EventTime("Trip Start", time));
        } else if (EventParam.EV_TRIP_END.toString().equals(vbusEvType.trim())) {
            eventType = "TE";
            time = vbusData.getOriginVbusTime();
            EventBus.getDefault().post(new EventTime("Trip End", time));
        } else {
            if (vbusData.isOriginLiveEvent()) {
                return;
            }
            time = vbusData.getOriginVbusTime();
            // mapEventCode returns null for unknown codes, and that null becomes the event code.
            eventType = mapEventCode(vbusEvType.trim());
        }


        Log.d("apollo", "vbusEvType: " + vbusEvType);
        // The connection status is resolved when the entry is written, not when the record was
        // read.
        LogStatus logStatus = StatusResolver.Companion.resolve();
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        SessionManager session = appComponent.getSessionManager();
        // This local asset is the one assigned to the foreground session and shadows the asset
        // field that applyOdometerSource refreshes.
        IAsset asset = appComponent.getAssetManager().getAssignedAsset(session.getForegroundSession());
        // loggedTime holds the current time and eventTime holds the bus event time. Both use an ISO
        // format with a zone offset.
        String loggedTime = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");
        // A record without a bus time gets an empty event-time field.
        String eventTime = time == null ? "" : time.toString("yyyy-MM-dd'T'HH:mm:ssZ");
        String vin = vbusData.getOriginVbusVin();
        String assetVin = asset == null ? "" : asset.getVin();
        String eventCode = eventType;
        int vbusSpeed = vbusData.getOriginSpeed();
        double vbusOdometer = vbusData.getOriginVbusOdometer();
        double odometer = 0d;
        String origin = null;
        // OBD2 assets log the stored per-VIN odometer that the compute methods keep. Other ports
        // convert the record's bus odometer, and a negative bus odometer leaves the value at 0.
        if (asset != null && PortType.OBD2.getLabel().equals(asset.getPortType())) {
            // DeviceUtils.toKeySuffix must give the same suffix as the "-" stripping in the
            // compute methods, or this reads a different stored entry.
            odometer = Double.parseDouble(SharedPreferencesUtil.getString("vehicle_last_odometer" + DeviceUtils.toKeySuffix(asset.getVin()), "0"));
            origin = "GPS";
        } else {
            if (vbusOdometer >= 0) {
                odometer = LogReportUtils.calculateDistance(vbusOdometer);
            }
            origin = "ECU";
        }

        String odometerSourceCode = "";
        // origin is always non-null at this point, so the switch always runs. A switch on a null
        // String throws, so the odometer source must be set, which applyOdometerSource does
        // earlier in processData. Any value not listed leaves odometerSourceCode empty.
        if (origin != null) {
            switch (vbusData.getOdometerSource()) {
                case "Manual":
                    odometerSourceCode = "M";
                    break;
                case "ManualChange":
                    odometerSourceCode = "C";
                    break;
                case "GPS":
                    odometerSourceCode = "G";
                    break;
                case "ECU":
                    odometerSourceCode = "E";
                    break;
            }
        }
        // Each boolean is logged as the character Y or N.
        char gpsLocked = vbusData.isLocked() ? 'Y' : 'N';
        double vbusLatitude = vbusData.getOriginVbusLat();
        double vbusLongitude = vbusData.getOriginVbusLon();
        double mobileLatitude = session.getMobileDeviceGps().getLatitude();
        double mobileLongitude = session.getMobileDeviceGps().getLongitude();
        char eventStatus = '0';
        char liveEvent = vbusData.isOriginLiveEvent() ? 'Y' : 'N';
        int vbusRpm = vbusData.getOriginRpm();
        // The default value covers both a missing asset and a port type not listed here.
        int portType = 0x3f;
        if (asset != null) {
            if (PortType.OBD2.getLabel().equals(asset.getPortType())) {
                portType = 0x32;
            } else if (PortType.PIN6.getLabel().equals(asset.getPortType())) {
                portType = 0x36;
            } else if (PortType.PIN9.getLabel().equals(asset.getPortType())) {
                portType = 0x39;
            }
        }
        // The protocol comes from the most recent sticky BusProtocolEvent; the default stays when
        // none was posted, its protocol is null, or its name is not listed.
        int protocol = 0x64;
        BusProtocolEvent busProtocolEvent = EventBus.getDefault().getStickyEvent(BusProtocolEvent.class);
        if (busProtocolEvent != null && busProtocolEvent.getProtocol() != null) {
            switch (busProtocolEvent.getProtocol()) {
                case "J1939":
                    protocol = 0x61;
                    break;
                case "J1708":
                    protocol = 0x62;
                    break;
                case "OBD2":
                    protocol = 0x63;
                    break;
            }
        }

        String deviceId = DeviceUtils.getDeviceId();
        String firmwareVersion = vbusData.getOriginFirmwareVersion();
        // LogStatus values not listed below keep the default value.
        int connectionStatus = 0x3f;
        switch (logStatus) {
            case DISCONNECTED:
                connectionStatus = 0x4e;
                break;
            case ALL_GREEN:
                connectionStatus = 0x56;
                break;
            case NO_DATA:
                connectionStatus = 0x58;
                break;
        }
        // OBD2 assets read engine time stored for the foreground session's asset. Other ports use
        // the engine hours carried by the record.
        double engineHours;
        if (asset != null && PortType.OBD2.getLabel().equals(asset.getPortType())) {
            IAsset foregroundAsset = appComponent.getAssetManager().getAssignedAsset(getApp().getForegroundSession());
            String as = DeviceUtils.toKeySuffix(foregroundAsset != null ? foregroundAsset.getVin() : "");
            // stored engine time is in milliseconds; convert to hours
            long hou = SharedPreferencesUtil.getLong("vehicle_last_engine_hours" + as, 0) / 1000;
            // Example: 5,400,000 ms stored gives 5400 s, so ho is 1 and the result is 1800/3600 +
            // 1 = 1.5 hours. Leftover milliseconds below a whole second are dropped by the integer
            // division.
            long ho = hou / 3600;
            engineHours = (hou - ho * 3600) / 60.0 / 60.0 + ho;
        } else {
            engineHours = vbusData.getOriginEngineHours();
        }

        VbusGpsInfo vbusGpsInfo = session.getVbusGpsInfo();
        GpsLocationInfo gpsLocationInfo = session.getMobileDeviceGps();
        // The DOP and the heading become null when the session has no bus GPS info or no mobile
        // GPS info.
        Double vbusDop = vbusGpsInfo != null ? vbusGpsInfo.getDop() : null;
        Double mobileHeading = gpsLocationInfo != null ? gpsLocationInfo.getHeading() : null;

        // The entry is assembled field by field and then written to the data-collection log.
        ServiceLogEntry newEntry = new ServiceLogEntry();
        newEntry.setLogTime(loggedTime);
        newEntry.setVbusTime(eventTime);
        newEntry.setVin(vin);
        newEntry.setAssetVin(assetVin);
        newEntry.setEventCode(eventCode);
        newEntry.setVbusSpeed(vbusSpeed);
        newEntry.setLatitude(vbusOdometer);
        newEntry.setOdometerKm(odometer);
        newEntry.setOdometerSource(odometerSourceCode);
        newEntry.setEventType(gpsLocked);
        newEntry.setSpeed(vbusLatitude);
        newEntry.setOdometer(vbusLongitude);
        newEntry.setFuelAmount(vbusDop);
        newEntry.setMobileLatitude(mobileLatitude);
        newEntry.setMobileLongitude(mobileLongitude);
        newEntry.setFuelCost(mobileHeading);
        newEntry.setEventStatus(eventStatus);
        newEntry.setDiagnosticCode(liveEvent);
        newEntry.setRpm(vbusRpm);
        newEntry.setPortType((char) portType);
        newEntry.setProtocol((char) protocol);
        newEntry.setRemarks(deviceId);
        newEntry.setFirmwareVersion(firmwareVersion);
        newEntry.setConnectionStatus((char) connectionStatus);
        newEntry.setEngineHours(engineHours);
        Log.d("apollo", "LogsData: " + newEntry.getText());
        // The save result is only logged, so a failed write does not stop record processing.
        Log.d("apollo", "Logs save success: " + LogFileWriter.saveDataCollectionLog(newEntry));
    }

    /**
     * Writes a periodic snapshot of live records, at most one per minute across all processors.
     * Example: live records at 0 s, 30 s and 61 s log at 0 s and 61 s only.
     */
    private void saveLogEntry(VbusData vbusData) {
        boolean timeOverlapping = System.currentTimeMillis() - lastLogTimeMillis < 1000 * 60 * 1; //1 minute

        String vbusEvType = vbusData.getOriginEventType();
        // The live check comes before the throttle, so non-live records never move the shared
        // timestamp.
        if (!vbusData.isOriginLiveEvent()) {
            return;
        }
        if (timeOverlapping) {
            return;
        } else {
            // The timestamp is advanced before the entry is built, so a failing write still blocks
            // logging for the next minute.
            lastLogTimeMillis = System.currentTimeMillis();
        }
        LogStatus logStatus = StatusResolver.Companion.resolve();
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        SessionManager session = appComponent.getSessionManager();
        IAsset asset = appComponent.getAssetManager().getAssignedAsset(session.getForegroundSession());
        String loggedTime = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");
        DateTime time = vbusData.getOriginVbusTime();
        // Unknown event types map to null, and that null becomes the entry's event code.
        String eventCode = mapEventCode(vbusData.getOriginEventType().trim());
        Log.d("apollo", "vbusEvType: " + vbusEvType);
        String eventTime = time == null ? "" : time.toString("yyyy-MM-dd'T'HH:mm:ssZ");
        String vin = vbusData.getOriginVbusVin();
        String assetVin = asset == null ? "" : asset.getVin();
        int vbusSpeed = vbusData.getOriginSpeed();
        double vbusOdometer = vbusData.getOriginVbusOdometer();
        double odometer = 0d;
        String origin = null;
        // Odometer, source code, port, protocol, status and engine-hours fields follow the same
        // rules as in saveTripEvent.
        if (asset != null && PortType.OBD2.getLabel().equals(asset.getPortType())) {
            odometer = Double.parseDouble(SharedPreferencesUtil.getString("vehicle_last_odometer" + DeviceUtils.toKeySuffix(asset.getVin()), "0"));
            origin = "GPS";
        } else {
            if (vbusOdometer >= 0) {
                odometer = LogReportUtils.calculateDistance(vbusOdometer);
            }
            origin = "ECU";
        }

        String odometerSourceCode = "";
        // Same rule as in saveTripEvent. The source must be non-null for the String switch, and an
        // unlisted value leaves odometerSourceCode empty.
        if (origin != null) {
            switch (vbusData.getOdometerSource()) {
                case "Manual":
                    odometerSourceCode = "M";
                    break;
                case "ManualChange":
                    odometerSourceCode = "C";
                    break;
                case "GPS":
                    odometerSourceCode = "G";
                    break;
                case "ECU":
                    odometerSourceCode = "E";
                    break;
            }
        }
        char gpsLocked = vbusData.isLocked() ? 'Y' : 'N';
        double vbusLatitude = vbusData.getOriginVbusLat();
        double vbusLongitude = vbusData.getOriginVbusLon();
        double mobileLatitude = session.getMobileDeviceGps().getLatitude();
        double mobileLongitude = session.getMobileDeviceGps().getLongitude();
        char eventStatus = '0';
        char liveEvent = vbusData.isOriginLiveEvent() ? 'Y' : 'N';
        int vbusRpm = vbusData.getOriginRpm();
        int portType = 0x3f;
        if (asset != null) {
            if (PortType.OBD2.getLabel().equals(asset.getPortType())) {
                portType = 0x32;
            } else if (PortType.PIN6.getLabel().equals(asset.getPortType())) {
                portType = 0x36;
            } else if (PortType.PIN9.getLabel().equals(asset.getPortType())) {
                portType = 0x39;
            }
        }
        int protocol = 0x64;
        BusProtocolEvent busProtocolEvent = EventBus.getDefault().getStickyEvent(BusProtocolEvent.class);
        if (busProtocolEvent != null && busProtocolEvent.getProtocol() != null) {
            switch (busProtocolEvent.getProtocol()) {
                case "J1939":
                    protocol = 0x61;
                    break;
                case "J1708":
                    protocol = 0x62;
                    break;
                case "OBD2":
                    protocol = 0x63;
                    break;
            }
        }

        String deviceId = DeviceUtils.getDeviceId();
        String firmwareVersion = vbusData.getOriginFirmwareVersion();
        int connectionStatus = 0x3f;
        switch (logStatus) {
            case DISCONNECTED:
                connectionStatus = 0x4e;
                break;
            case ALL_GREEN:
                connectionStatus = 0x56;
                break;
            case NO_DATA:
                connectionStatus = 0x58;
                break;
        }


        // OBD2 assets read the stored engine time in milliseconds for the foreground asset; other
        // ports use the record's engine hours.
        double engineHours;
        if (asset != null && PortType.OBD2.getLabel().equals(asset.getPortType())) {
            IAsset foregroundAsset = appComponent.getAssetManager().getAssignedAsset(getApp().getForegroundSession());
            String as = DeviceUtils.toKeySuffix(foregroundAsset != null ? foregroundAsset.getVin() : "");
            // stored engine time is in milliseconds; convert to hours
            long hou = SharedPreferencesUtil.getLong("vehicle_last_engine_hours" + as, 0) / 1000;
            long ho = hou / 3600;
            engineHours = (hou - ho * 3600) / 60.0 / 60.0 + ho;
        } else {
            engineHours = vbusData.getOriginEngineHours();
        }

        VbusGpsInfo vbusGpsInfo = session.getVbusGpsInfo();
        GpsLocationInfo gpsLocationInfo = session.getMobileDeviceGps();
        Double vbusDop = vbusGpsInfo != null ? vbusGpsInfo.getDop() : null;
        Double mobileHeading = gpsLocationInfo != null ? gpsLocationInfo.getHeading() : null;

        ServiceLogEntry newEntry = new ServiceLogEntry();
        newEntry.setLogTime(loggedTime);
        newEntry.setVbusTime(eventTime);
        newEntry.setVin(vin);
        newEntry.setAssetVin(assetVin);
        newEntry.setEventCode(eventCode);
        newEntry.setVbusSpeed(vbusSpeed);
        newEntry.setLatitude(vbusOdometer);
        newEntry.setOdometerKm(odometer);
        newEntry.setOdometerSource(odometerSourceCode);
        newEntry.setEventType(gpsLocked);
        newEntry.setSpeed(vbusLatitude);
        newEntry.setOdometer(vbusLongitude);
        newEntry.setFuelAmount(vbusDop);
        newEntry.setMobileLatitude(mobileLatitude);
        newEntry.setMobileLongitude(mobileLongitude);
        newEntry.setFuelCost(mobileHeading);
        newEntry.setEventStatus(eventStatus);
        newEntry.setDiagnosticCode(liveEvent);
        newEntry.setRpm(vbusRpm);
        newEntry.setPortType((char) portType);
        newEntry.setProtocol((char) protocol);
        newEntry.setRemarks(deviceId);
        newEntry.setFirmwareVersion(firmwareVersion);
        newEntry.setConnectionStatus((char) connectionStatus);
        newEntry.setEngineHours(engineHours);
        Log.d("apollo", "LogsData: " + newEntry.getText());
        Log.d("apollo", "Logs save success: " + LogFileWriter.saveDataCollectionLog(newEntry));
    }

    /**
     * Maps an EventParam name to the code written in service logs. Trip start and end map to the
     * same "TS" and "TE" that saveTripEvent sets directly, and any other string, including null,
     * returns null.
     */
    private String mapEventCode(String code) {
        if (TextUtils.equals(EventParam.EV_POWER_ON.toString(), code)) {
            code = "0";
        } else if (TextUtils.equals(EventParam.EV_POWER_OFF.toString(), code)) {
            code = "1";
        } else if (TextUtils.equals(EventParam.EV_IGNITION_ON.toString(), code)) {
            code = "2";
        } else if (TextUtils.equals(EventParam.EV_IGNITION_OFF.toString(), code)) {
            code = "3";
        } else if (TextUtils.equals(EventParam.EV_ENGINE_ON.toString(), code)) {
            code = "4";
        } else if (TextUtils.equals(EventParam.EV_ENGINE_OFF.toString(), code)) {
            code = "5";
        } else if (TextUtils.equals(EventParam.EV_TRIP_START.toString(), code)) {
            code = "TS";
        } else if (TextUtils.equals(EventParam.EV_TRIP_END.toString(), code)) {
            code = "TE";
        } else if (TextUtils.equals(EventParam.EV_PERIODIC.toString(), code)) {
            code = "8";
        } else if (TextUtils.equals(EventParam.EV_BLE_ON.toString(), code)) {
            code = "9";
        } else if (TextUtils.equals(EventParam.EV_BLE_OFF.toString(), code)) {
            code = "10";
        } else if (TextUtils.equals(EventParam.EV_BUS_ON.toString(), code)) {
            code = "11";
        } else if (TextUtils.equals(EventParam.EV_BUS_OFF.toString(), code)) {
            code = "12";
        } else if (TextUtils.equals(EventParam.EV_MEMS_ACC.toString(), code)) {
            code = "13";
        } else if (TextUtils.equals(EventParam.EV_MEMS_BRK.toString(), code)) {
            code = "14";
        } else if (TextUtils.equals(EventParam.EV_MEMS_COR.toString(), code)) {
            code = "15";

        } else {
            return null;
        }
        return code;
    }
}
