/*
 * Base for automatic driver events: each history it builds is marked as automatic, and after the
 * base recorder writes the history a data collection log entry is assembled and saved. That entry
 * combines vehicle bus readings, which fall back to empty or −1 values when not connected, with
 * app state, stored per-VIN preferences, the sticky bus protocol event and the resolved connection
 * status, most of them squeezed into single-character codes. Subclasses pick the event type and
 * may add fields to the history.
 */
package com.solnonia.vtlib.odometer.event;

import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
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
import com.solnonia.vtlib.util.OdometerUtil;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.vehicle_list.PortType;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public abstract class DriverEvent extends BaseHistoryRecorder {

    /**
     * The entry follows the history on each call that reaches here.
     */
    @Override
    public IDriverHistory logDriverEvent() {
        IDriverHistory history = super.logDriverEvent();
        logDataCollectionEntry(history);
        return history;
    }

    /**
     * Subclass overrides extend this builder, so their records also carry the Auto origin and this
     * note.
     */
    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        return super.buildDriverHistory(eventType)
                .setRecordOrigin(RecordOrigin.Auto)
                .setNote("Automatic Transition");
    }

    /**
     * Where an entry field's name differs from the value it is given, the value is noted at its
     * setter.
     */
    private void logDataCollectionEntry(IDriverHistory history) {
        // Resolved once here and mapped to connectionStatus further down.
        LogStatus status = StatusResolver.Companion.resolve();
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        SessionManager applicationState = appComponent.getApplicationState();
        IAsset asset = appComponent.getAssetManager().getPrimaryAsset(
                getAppState().getForegroundSession());

        // Local time with a numeric zone offset; the same pattern formats the bus time.
        String noteTime = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");
        String trip = "Auto " + getEventType().getLabel();

        // When not connected: empty VIN and time, speed and rpm −1, odometer −1.0, null latitude
        // and longitude, ignition '*' and empty firmware.
        DateTime originVbusTime = isConnected() ? getVbusData().getOriginVbusTime() : null;
        String vbusTime = originVbusTime == null ? "" :
                originVbusTime.toString("yyyy-MM-dd'T'HH:mm:ssZ");

        String vbusVin = isConnected() ? getVbusData().getOriginVbusVin() : "";
        // The session asset's VIN, or null with no asset, unlike the empty default of the bus VIN.
        String vbusName = asset != null ? asset.getVin() : null;
        int speedKmh = isConnected() ? getVbusData().getOriginSpeed() : -1;
        double vbusOdometer = isConnected() ? getVbusData().getOriginVbusOdometer() : -1.0;
        double odometerKm = 0;
        // OBD2 assets read the odometer stored for the asset VIN, defaulting to "0". Non-numeric
        // stored text makes parseDouble throw.
        if (asset != null && PortType.OBD2.getLabel().equals(asset.getPortType())) {
            String lastOdometer = SharedPreferencesUtil.getString("vehicle_last_odometer" + DeviceUtils.toKeySuffix(asset.getVin()), "0");
            odometerKm = Double.parseDouble(lastOdometer);
        } else {
            // A negative bus odometer, including the −1.0 used when not connected, leaves
            // odometerKm at 0.
            if (vbusOdometer >= 0) {
                odometerKm = OdometerUtil.handleOdometerKM(vbusOdometer);
            }
        }

        String odometerSourceLabel = "";
        // Read whether or not the bus is connected; null or an unlisted source leaves the label
        // empty.
        String odometerSource = getVbusData().getOdometerSource();
        if (odometerSource != null) {
            switch (odometerSource) {
                case "Manual":
                    odometerSourceLabel = "M";
                    break;
                case "ManualChange":
                    odometerSourceLabel = "C";
                    break;
                case "ECU":
                    odometerSourceLabel = "E";
                    break;
                case "GPS":
                    odometerSourceLabel = "G";
                    break;
            }
        }

        // The char literals are stored as ints and cast back to char on the entry.
        int ignitionStatus = isConnected() ? (getVbusData().isIgnitionOn() ? 'Y' : 'N') : '*';
        Double lat = isConnected() ? getVbusData().getOriginVbusLat() : null;
        Double lon = isConnected() ? getVbusData().getOriginVbusLon() : null;
        Double mobileGpsLat = applicationState.getMobileDeviceGps() != null ? applicationState.getMobileDeviceGps().getLatitude() : null;
        Double mobileGpsLon = applicationState.getMobileDeviceGps() != null ? applicationState.getMobileDeviceGps().getLongitude() : null;
        int rpm = isConnected() ? getVbusData().getOriginRpm() : -1;

        // Single-character code for the port type of the asset
        int portType = '?';
        // A missing asset or an unmatched port type leaves '?'.
        if (PortType.OBD2.getLabel().equals(asset != null ? asset.getPortType() : null)) {
            portType = '2';
        } else if (PortType.PIN6.getLabel().equals(asset != null ? asset.getPortType() : null)) {
            portType = '6';
        } else if (PortType.PIN9.getLabel().equals(asset != null ? asset.getPortType() : null)) {
            portType = '9';
        }

        // The last posted BusProtocolEvent kept by EventBus, or null if none was posted; with
        // none, or a null protocol, the code stays 'd'.
        BusProtocolEvent event = EventBus.getDefault().getStickyEvent(BusProtocolEvent.class);
        int protocol = 'd';
        if (event != null) {
            if (event.getProtocol() != null) {
                switch (event.getProtocol()) {
                    case "J1939":
                        protocol = 'a';
                        break;
                    case "J1708":
                        protocol = 'b';
                        break;
                    case "OBD2":
                        protocol = 'c';
                        break;
                    default:
                        protocol = 'd';
                        break;
                }
            }
        }

        String serial = DeviceUtils.getDeviceId();
        String devversion = isConnected() ? getVbusData().getOriginFirmwareVersion() : "";

        int connectionStatus;
        // DISCONNECTED, ALL_GREEN and NO_DATA map to N, V and X; any other status gives '?'.
        switch (status) {
            case DISCONNECTED:
                connectionStatus = 'N';
                break;
            case ALL_GREEN:
                connectionStatus = 'V';
                break;
            case NO_DATA:
                connectionStatus = 'X';
                break;
            default:
                connectionStatus = '?';
                break;
        }

        double engineHour;
        if (PortType.OBD2.getLabel().equals(asset != null ? asset.getPortType() : null)) {
            // The asset is looked up again from the foreground session. With none, the key suffix
            // is built from an empty VIN.
            IAsset currentAsset = appComponent.getAssetManager().getPrimaryAsset(applicationState.getForegroundSession());
            String keySuffix = "";
            if (currentAsset != null) {
                keySuffix = currentAsset.getVin();
            }
            long engineHours = SharedPreferencesUtil.getLong("vehicle_last_engine_hours" + DeviceUtils.toKeySuffix(keySuffix), 0);
            // The stored count is divided by 1000 and 3600, so it is read as milliseconds;
            // example: 9,000,000 gives 9000 s, hour 2, and 1800 s left over, so 2.5 hours.
            // Sub-second remainders are dropped by integer division.
            long hour = engineHours / 1000 / (60 * 60);
            engineHour = hour + ((double) (engineHours / 1000 - hour * 3600) / 60 / 60);
        } else {
            // For other port types the bus engine hours are used, read without a connection check.
            engineHour = getVbusData().getOriginEngineHours();
        }

        VbusGpsInfo vbusGpsInfo = applicationState.getVbusGpsInfo();
        GpsLocationInfo mobileDeviceGps = applicationState.getMobileDeviceGps();
        Double dilutionOfPrecision = null;
        // Either GPS source may be absent, leaving the dilution of precision or bearing null.
        if (vbusGpsInfo != null) {
            dilutionOfPrecision = vbusGpsInfo.getDop();
        }
        Double mobileDeviceGpsBearing = null;
        if (mobileDeviceGps != null) {
            mobileDeviceGpsBearing = mobileDeviceGps.getHeading();
        }

        ServiceLogEntry entry = new ServiceLogEntry();
        entry.setLogTime(noteTime);//Note time
        entry.setVbusTime(vbusTime);//Vbus time at specific time of note.
        entry.setVin(vbusVin);//Vbus VIN
        entry.setAssetVin(vbusName);//Associated asset to the session.
        entry.setEventCode(trip);//"Auto" plus the event type label
        entry.setVbusSpeed(speedKmh);//Current speed at this current time
        entry.setLatitude(vbusOdometer);// Odometer state
        entry.setOdometerKm(odometerKm);//Current odometerKm
        entry.setOdometerSource(odometerSourceLabel);
        // Receives the ignition code: 'Y', 'N', or '*' when not connected.
        entry.setEventType((char) ignitionStatus);
        // Receives the bus latitude, null when not connected.
        entry.setSpeed(lat);
        // Receives the bus longitude, null when not connected.
        entry.setOdometer(lon);
        // Receives the bus GPS dilution of precision.
        entry.setFuelAmount(dilutionOfPrecision);
        entry.setMobileLatitude(mobileGpsLat);
        entry.setMobileLongitude(mobileGpsLon);
        // Receives the mobile GPS heading.
        entry.setFuelCost(mobileDeviceGpsBearing);
        entry.setEventStatus('0');
        entry.setDiagnosticCode('*');
        entry.setRpm(rpm);
        entry.setPortType((char) portType);
        entry.setProtocol((char) protocol);
        // Receives the device id.
        entry.setRemarks(serial);
        entry.setFirmwareVersion(devversion);
        entry.setConnectionStatus((char) connectionStatus);
        entry.setEngineHours(engineHour);

        // The entry text is logged, then the save result from LogFileWriter is logged on the next
        // line.
        Log.d("apollo", "LogsData: " + entry.getText());
        //save logs
        Log.d("apollo", "Logs save success: " + LogFileWriter.saveDataCollectionLog(entry));
    }

    /**
     * Each subclass supplies the type; it also labels the entry's event code.
     */
    @Override
    protected abstract EventType getEventType();

    public DriverEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }
}
