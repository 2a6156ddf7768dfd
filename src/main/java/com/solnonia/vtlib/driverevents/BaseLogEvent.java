/*
 * Records driver-initiated duty events and, for each recorded event, writes a matching line to the
 * service log file. Subclasses supply the event type and add fields through buildDriverHistory.
 * logDriverEvent first lets the base recorder store the history record, then passes that record to
 * logToService. logToService combines the record with vehicle bus data, phone GPS, the primary
 * asset, the sticky bus protocol event and the resolved log status into one ServiceLogEntry.
 * findEventUuid lets subclasses link a new record to the latest active record of another type.
 */
package com.solnonia.vtlib.driverevents;

import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.BusProtocolEvent;
import com.solnonia.vtlib.history.BaseHistoryRecorder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.model.impl.VbusGpsInfo;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.ServiceLogEntry;
import com.solnonia.vtlib.services.service_logs.model.LogStatus;
import com.solnonia.vtlib.services.service_logs.model.StatusResolver;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.vehicle_list.PortType;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public abstract class BaseLogEvent extends BaseHistoryRecorder {


    public BaseLogEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    protected abstract EventType getEventType();

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        // Subclasses that call super inherit the Driver origin.
        return super.buildDriverHistory(eventType).setRecordOrigin(RecordOrigin.Driver);
    }

    @Override
    public IDriverHistory logDriverEvent() {
        // The history record must be stored first, because the service log entry reads the
        // odometer and odometer source from the record returned here.
        IDriverHistory driverHistory = super.logDriverEvent();
        logToService(driverHistory);
        return driverHistory;
    }

    /**
     * Scans all HOS records from newest to oldest and returns the UUID of the first one that is
     * Active and of the given type. Returns null when the list is empty or no record matches; the
     * clear events pass that null on as their related UUID.
     */
    public final UUID findEventUuid(EventType eventType) {
        List<IDriverHos> historyList = getHosAlgorithm().getAllDriverHos();

        // Search from the most recent record backwards
        for (int i = historyList.size() - 1; i >= 0; i--) {
            IDriverHos h = historyList.get(i);
            if(     Objects.equals(h.getRecordStatus(), RecordStatus.Active) &&
                    Objects.equals(h.getEventType(), eventType))
                return h.getUuid();
        }

        return null;
    }

    // Writes a service log entry describing the recorded event and the current vehicle bus state
    private final void logToService(IDriverHistory driverHistory) {
        // The status is resolved once at the start and later picks the connection status code.
        LogStatus logStatus = StatusResolver.Companion.resolve();
        VtApplication application = VtApplication.getInstance();
        AppComponent appComponent = application.getAppComponent();
        SessionManager applicationState = appComponent.getSessionManager();
        // The asset can be null when the foreground session has no primary asset, so every asset
        // field below is null-checked.
        IAsset asset = appComponent.getAssetRepository().getPrimaryAsset(this.getAppState().getForegroundSession());
        DateTime now = DateTime.now();
        String serviceFromTimeStr = now.toString("yyyy-MM-dd'T'HH:mm:ssZ");

        String inputEvent = this.getEventType().getLabel();

        // Vehicle bus fields are read only while connected. Otherwise they keep defaults: empty
        // strings, -1 for speed, odometer and RPM, and null coordinates.
        DateTime vbusTime = null;
        if (this.isConnected()) {
            vbusTime = this.getVbusData().getOriginVbusTime();
        }

        String vbusDateTimeStr = "";
        if (vbusTime != null) {
            vbusDateTimeStr = vbusTime.toString("yyyy-MM-dd'T'HH:mm:ssZ");
        }

        String vbusVinStr = "";
        if (this.isConnected()) {
            vbusVinStr = this.getVbusData().getOriginVbusVin();
        }

        String asseModel = asset != null ? asset.getVin() : null;

        int speed = this.isConnected() ? this.getVbusData().getOriginSpeed() : -1;

        double vehicleOdoMeter = -1.0;
        if (this.isConnected()) {
            vehicleOdoMeter = this.getVbusData().getOriginVbusOdometer();
        }

        String closestVbusAdjustType = "";
        // Maps the record's odometer source to a one-letter code; for example "ECU" becomes "E".
        // An unlisted source, a null source or a disconnected bus leaves the code empty.
        if ((driverHistory != null ? driverHistory.getOdometerSource() : null) != null && this.isConnected()) {
            String adjustType = driverHistory != null ? driverHistory.getOdometerSource() : null;
            if (adjustType != null) {
                switch (adjustType) {
                    case "ManualChange":
                        closestVbusAdjustType = "C";
                        break;
                    case "Manual":
                        closestVbusAdjustType = "M";
                        break;
                    case "ECU":
                        closestVbusAdjustType = "E";
                        break;
                    case "GPS":
                        closestVbusAdjustType = "G";
                        break;
                }
            }
        }

        // The code depends first on connection and then on the live-event flag; it is stored as a
        // char.
        int event;
        if (this.isConnected()) {
            event = !this.getVbusData().isOriginLiveEvent() ? 78 : 89;
        } else {
            event = 42;
        }

        Double event_lat = null;
        if (this.isConnected()) {
            event_lat = this.getVbusData().getOriginVbusLat();
        }

        Double event_long = null;
        if (this.isConnected()) {
            event_long = this.getVbusData().getOriginVbusLon();
        }

        // Phone coordinates are logged whether or not the vehicle bus is connected.
        double gps_lat = applicationState.getMobileDeviceGps().getLatitude();
        double gps_long = applicationState.getMobileDeviceGps().getLongitude();

        int engineRPM = -1;
        if (this.isConnected()) {
            engineRPM = this.getVbusData().getOriginRpm();
        }

        // The port type code follows the asset's port label; a missing asset or an unlisted port
        // keeps the default 63.
        int type = 63;
        String label = PortType.OBD2.getLabel();
        if (Objects.equals(label, asset != null ? asset.getPortType() : null)) {
            type = 50;

        } else if (Objects.equals(PortType.PIN6.getLabel(), asset != null ? asset.getPortType() : null)) {
            type = 54;
        } else if (Objects.equals(PortType.PIN9.getLabel(), asset != null ? asset.getPortType() : null)) {
            type = 57;
        }
        String vbusVersion = "";
        int protocolPluged = 100;
        // The protocol comes from the last sticky BusProtocolEvent on the default EventBus; it
        // stays 100 when no event was posted or the name is not listed.
        BusProtocolEvent busProtocolEvent = EventBus.getDefault().getStickyEvent(BusProtocolEvent.class);
        if(busProtocolEvent != null && busProtocolEvent.getProtocol() != null) {
            String protocol = busProtocolEvent.getProtocol();
            if(protocol != null) {
                switch (protocol) {
                    case "J1939":
                        protocolPluged = 97;
                        break;
                    case "J1708":
                        protocolPluged = 98;
                        break;
                    case "OBD2":
                        protocolPluged = 99;
                        break;
                }
            }
        }
        String androidVersion = DeviceUtils.getAndroidVersion();

        if(isConnected()) {
            vbusVersion = getVbusData().getOriginFirmwareVersion();
        }



        // ALL_GREEN, NO_DATA and DISCONNECTED each have a code; any other status keeps 63.
        int log_creation_event = 63;
        switch (logStatus) {
            case ALL_GREEN:
                log_creation_event = 86;
                break;
            case NO_DATA:
                log_creation_event = 88;
                break;
            case DISCONNECTED:
                log_creation_event = 78;
                break;
        }


        // OBD2 assets take engine hours from preferences keyed by VIN. Every other case reads the
        // vehicle bus data, even when disconnected.
        double engineHour;
        if (Objects.equals(PortType.OBD2.getLabel(), asset != null ? asset.getPortType() : null)) {
            IAsset asset1 = appComponent.getAssetRepository().getPrimaryAsset(applicationState.getForegroundSession());
            String assetVin = "";
            if (asset1 != null) {
                assetVin = asset1.getVin();
            }

            // Reached when the asset exists but its VIN is null. With no asset, assetVin keeps its
            // initial empty value and no exception is thrown.
            if (assetVin == null) {
                throw new NullPointerException();
            }

            // The stored value is divided by 1000 to get seconds. Example: 5,400,000 gives 5400 s,
            // hours = 1, and the remaining 1800 s adds 0.5, so engineHour = 1.5.
            long seconds = SharedPreferencesUtil.getLong("vehicle_last_engine_hours" + DeviceUtils.toKeySuffix(assetVin), 0L) / 1000;
            long secondsPerHour = 3600;
            long hours = seconds / secondsPerHour;
            engineHour = (seconds - secondsPerHour * hours) / 60.0 / 60 + hours;
        } else {
            engineHour = this.getVbusData().getOriginEngineHours();
        }

        VbusGpsInfo vbusGps = applicationState.getVbusGpsInfo();
        GpsLocationInfo phoneGps = applicationState.getMobileDeviceGps();
        // Headings stay null when their GPS source is missing.
        Double vbusGpsHeading = null;
        if(vbusGps != null) {
            vbusGpsHeading = (double) vbusGps.getHeading();
        }

        Double phoneGpsHeading = null;
        if(phoneGps != null) {
            phoneGpsHeading = phoneGps.getHeading();
        }
        ServiceLogEntry logsData = new ServiceLogEntry();
        logsData.setLogTime(serviceFromTimeStr);
        logsData.setVbusTime(vbusDateTimeStr);
        logsData.setVin(vbusVinStr);
        logsData.setAssetVin(asseModel);
        logsData.setEventCode(inputEvent);
        logsData.setVbusSpeed(speed);
        logsData.setLatitude(vehicleOdoMeter);
        // A null record or odometer throws here, after super.logDriverEvent has already stored the
        // record, so the caller sees an exception for an event that was recorded.
        Double historyOdometer = driverHistory != null ? driverHistory.getOdometerKm() : null;
        if (historyOdometer == null) {
            throw new NullPointerException();
        }
        logsData.setOdometerKm(historyOdometer.doubleValue());
        logsData.setOdometerSource(closestVbusAdjustType);
        logsData.setEventType((char)event);
        logsData.setSpeed(event_lat);
        logsData.setOdometer(event_long);
        logsData.setFuelAmount(vbusGpsHeading);
        logsData.setMobileLatitude(gps_lat);
        logsData.setMobileLongitude(gps_long);
        logsData.setFuelCost(phoneGpsHeading);
        // These two values are the same for every entry.
        logsData.setEventStatus('0');
        logsData.setDiagnosticCode('*');
        logsData.setRpm(engineRPM);
        logsData.setPortType((char)type);
        logsData.setProtocol((char)protocolPluged);
        logsData.setRemarks(androidVersion);
        logsData.setFirmwareVersion(vbusVersion);
        logsData.setConnectionStatus((char)log_creation_event);
        logsData.setEngineHours(engineHour);
        Log.d("apollo", "LogsData: " + logsData.getText());

        // Logs whatever saveDataCollectionLog returns for this entry.
        Log.d("apollo", "Logs save success: " + LogFileWriter.saveDataCollectionLog(logsData));
    }

}
