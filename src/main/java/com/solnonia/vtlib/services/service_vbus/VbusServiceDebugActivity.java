/*
 * Shows a live debug screen of VBUS readings alongside phone GPS, stored engine-hour, trip and
 * fuel values. onCreate inflates one name/value row per field into a container and records each
 * row in a map keyed by the static key constants. Each VbusStatus event, delivered on the main
 * thread, recomputes every display string and writes it into its row through setFieldValue.
 * setFieldValue also advances a counter kept across events that periodically copies a run of field
 * values to the debug log. If no user is logged in but sessions exist when the screen starts, it
 * hands off to the main screen instead.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.events.EventTime;
import com.solnonia.vtlib.events.VbusStatus;
import com.solnonia.vtlib.logging.DebugLogWriter;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.VtActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class VbusServiceDebugActivity extends VtActivity {
    /**
     * Filled by createFieldViews and read by updateFields; keys are the static constants at the
     * bottom of the class, not the visible labels.
     */
    private HashMap<String, View> fieldViews;
    private ViewGroup fieldContainer;
    /**
     * Joda-Time pattern used for every timestamp shown here, giving 24-hour times such as
     * 14:05:09.
     */
    private String timeFormat = "HH:mm:ss";
    private TextView lastDataReceivedText;
    private TextView lastCompleteDataText;
    private AppPreferences preferences;
    /**
     * Counts setFieldValue calls across all events and drives the periodic batch logging; it is
     * not reset between events.
     */
    private int logLineCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the screen doesn't close it; the OK button below calls finish.
        setFinishOnTouchOutside(false);

        // Loaded here because onStart reads it for the login check.
        preferences = getApplicationComponent().getAppPreferences();

        setContentView(R.layout.activity_vbus_service_debug);
        setTitleText("VBUS Device Debug");

        Button okButton = (Button) findViewById(R.id.positive);
        lastDataReceivedText = (TextView) findViewById(R.id.lastDataReceived);
        lastCompleteDataText = (TextView) findViewById(R.id.lastCompleteDataReceived);
        fieldContainer = (ViewGroup) findViewById(R.id.fieldContainer);

        okButton.setOnClickListener(v -> finish());

        final int primaryTextColor = getResources().getColor(R.color.common_color_f4613f);
        final int secondaryTextColor = getResources().getColor(R.color.dvir_4c5c6c_day_afb9c2_night);

        fieldViews = new HashMap<>();
        createFieldViews(fieldContainer, primaryTextColor);
    }

    /**
     * Overridden with an empty body, so whatever the base activity does here doesn't run for this
     * screen.
     */
    @Override
    protected void dismissLockScreenAndCheck(boolean performDriverCheck) {

    }

    @Override
    protected void onStart() {
        super.onStart();

        // With no logged-in user but at least one session in the app state the screen hands off;
        // with a logged-in user or no sessions it stays open.
        if (!preferences.isLoggedIn()) {
            if (getAppState().getSessions().size() > 0) {
                updateTitleBar();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VbusStatus status) {
        VbusData data = status.getVbusData();
        // Stamped on every event; the complete-data time below updates only when the status is
        // active.
        lastDataReceivedText.setText(DateTime.now().toString(timeFormat));

        updateFields(fieldContainer, data);


        if (status.getActive()) {
            lastCompleteDataText.setText(DateTime.now().toString(timeFormat));
        }
    }

    /**
     * Starts the drawer main activity when the show-driver-logs user preference is on, otherwise
     * the plain main activity, as a new task, then finishes this screen.
     */
    private void updateTitleBar() {
        Intent intent;
        if (getUserPreferences().getShowDriverLogs()) {
            intent = new Intent(this, MainActivityDrawer.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the container and adds one row per field in display order. Map keys are the static
     * constants and labels are the visible texts, so both must stay in step with updateFields,
     * which looks rows up by key.
     */
    private void createFieldViews(ViewGroup fieldContainer, int primaryTextColor) {
        Map<String, View> fieldViews = new HashMap<>();
        fieldContainer.removeAllViews();
        fieldViews.put(trip_start_time, createFieldView(fieldContainer, "trip_start_time", primaryTextColor));
        fieldViews.put(trip_end_time, createFieldView(fieldContainer, "trip_end_time", primaryTextColor));
        fieldViews.put(mobile_gps_speed, createFieldView(fieldContainer, "mobile_gps_speed(km)", primaryTextColor));
        fieldViews.put(vehicle_last_engine_hours_second, createFieldView(fieldContainer, vehicle_last_engine_hours_second, primaryTextColor));
        fieldViews.put(vehicle_last_engine_hours_hour, createFieldView(fieldContainer, vehicle_last_engine_hours_hour, primaryTextColor));
        fieldViews.put(vbusData_manager, createFieldView(fieldContainer, "Manager", primaryTextColor));
        fieldViews.put(vbusData_firmwareVersion, createFieldView(fieldContainer, "Firmware Version", primaryTextColor));
        fieldViews.put(vbusData_vin, createFieldView(fieldContainer, "VIN", primaryTextColor));
        fieldViews.put(vbusData_odometerKph, createFieldView(fieldContainer, "Odometer (km)", primaryTextColor));
        fieldViews.put(vbusData_odometerKphTimestamp, createFieldView(fieldContainer, "Odometer Timestamp", primaryTextColor));
        fieldViews.put(vbusData_engTotalHours, createFieldView(fieldContainer, "Engine Hours", primaryTextColor));
        fieldViews.put(vbusData_engTotalHoursTimestamp, createFieldView(fieldContainer, "Engine Hours Timestamp", primaryTextColor));
        fieldViews.put(vbusData_vehicleSpeedKph, createFieldView(fieldContainer, "Speed (km)", primaryTextColor));
        fieldViews.put(vbusData_vehicleSpeedKphTimestamp, createFieldView(fieldContainer, "Speed Timestamp", primaryTextColor));
        fieldViews.put(vbusData_engRpm, createFieldView(fieldContainer, "RPM", primaryTextColor));
        fieldViews.put(vbusData_engRpmTimestamp, createFieldView(fieldContainer, "RPM Timestamp", primaryTextColor));
        fieldViews.put(vbusData_latitude, createFieldView(fieldContainer, "Latitude", primaryTextColor));
        fieldViews.put(vbusData_longitude, createFieldView(fieldContainer, "Longitude", primaryTextColor));
        fieldViews.put(is_Locked, createFieldView(fieldContainer, "is_Locked", primaryTextColor));
        fieldViews.put(GPS_SOURCE, createFieldView(fieldContainer, "Gps Source", primaryTextColor));
        fieldViews.put(mobile_Latitude, createFieldView(fieldContainer, "mobile_Latitude", primaryTextColor));
        fieldViews.put(mobile_Longitude, createFieldView(fieldContainer, "mobile_Longitude", primaryTextColor));
        fieldViews.put(fuel_level_first, createFieldView(fieldContainer, "fuel_level_1", primaryTextColor));
        fieldViews.put(fuel_level_second, createFieldView(fieldContainer, "fuel_level_2", primaryTextColor));

        // Replaces the map made in onCreate; the cast holds because the local map was created as a
        // HashMap.
        this.fieldViews = (HashMap<String, View>) fieldViews;
    }

    /**
     * Inflates the field template without attaching it, sets the label with a trailing colon and a
     * placeholder value of two dashes, both in the primary color, then adds it to the parent and
     * returns it for the key map.
     */
    private View createFieldView(ViewGroup parent, String fieldName, int primaryTextColor) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.workorder_field_template, parent, false);
        ((TextView) view.findViewById(R.id.fieldName)).setText(fieldName + ":");
        ((TextView) view.findViewById(R.id.fieldName)).setTextColor(primaryTextColor);
        ((TextView) view.findViewById(R.id.fieldValue)).setText("- -");
        ((TextView) view.findViewById(R.id.fieldValue)).setTextColor(primaryTextColor);
        parent.addView(view);
        return view;
    }

    /**
     * Builds every display string from the event data and app state, then writes all rows; a null
     * string marks an absent reading and is handed to setFieldValue unchanged.
     */
    private void updateFields(ViewGroup fieldContainer, VbusData data) {
        final Map<String, View> fieldViews = this.fieldViews;

        String odometer = null;
        if (data.getOdometerKm() != null) {
            // Kilometres to one decimal plus a miles conversion, e.g. 100.0 km gives "100.0 (62.1
            // mi)"; Locale.US keeps the decimal point a dot on any device.
            odometer = String.format(Locale.US, "%.1f", data.getOdometerKm()) + String.format(Locale.US, " (%.1f mi)", (0.621371192 * data.getOdometerKm()));
        }
        String odometerTimestamp = null;
        if (data.getOdometerKmTimestamp() != null) {
            odometerTimestamp = data.getOdometerKmTimestamp().toString(timeFormat);
        }
        String speed = null;

        if (data.getVehicleSpeedKph() != null) {
            // Same conversion as the odometer: 80 km/h renders as "80.0 (49.7 mph)".
            speed = String.format(Locale.US, "%.1f", data.getVehicleSpeedKph()) + String.format(Locale.US, " (%.1f mph)", (0.621371192 * data.getVehicleSpeedKph()));
        }
        String speedTimestamp = null;
        // The timestamp is shown only when the speed itself is present, so a timestamp alone stays
        // blank.
        if (data.getVehicleSpeedKph() != null && data.getVehicleSpeedKphTimestamp() != null) {
            speedTimestamp = data.getVehicleSpeedKphTimestamp().toString(timeFormat);
        }
        String engineHourValue = null;
        if (data.getEngineTotalHours() != null) {
            engineHourValue = String.format(Locale.US, "%.1f", data.getEngineTotalHours());
        }
        String engineHoursTimestamp = null;
        if (data.getEngineTotalHours() != null && data.getEngineTotalHoursTimestamp() != null) {
            engineHoursTimestamp = data.getEngineTotalHoursTimestamp().toString(timeFormat);
        }
        String rpm = null;
        if (data.getEngineSpeedRpm() != null) {
            // %.0f rounds to whole revolutions, e.g. 1499.6 becomes 1500.
            rpm = String.format(Locale.US, "%.0f", data.getEngineSpeedRpm());
        }
        // Starts as an empty string, which is what remains if reading or formatting the timestamp
        // throws, for instance when RPM is present but its timestamp is null; with no RPM it
        // becomes null.
        String rpmTimestamp = "";
        try {
            if (data.getEngineSpeedRpm() != null) {
                rpmTimestamp = data.getEngineSpeedRpmTimestamp().toString(timeFormat);
            } else {
                rpmTimestamp = null;
            }
        } catch (Exception e) {
            // leave the timestamp empty
        }

        // The key is the fixed prefix plus the normalized serial of the current asset's VIN. It
        // reads 0 when nothing has been stored.
        long storedEngineMillis = SharedPreferencesUtil.getLong("vehicle_last_engine_hours" + DeviceUtils.toKeySuffix(getAppState().getActiveAsset().getVin()), 0L);
        // The stored value is in milliseconds; integer division drops the remainder, e.g.
        // 7,261,500 ms gives 7261 s.
        long engineSeconds = storedEngineMillis / 1000;


        // Dividing by 3600.0 keeps the fraction, so 7261 s is about 2.017 hours, shown below as
        // 2.0.
        double engineHours = engineSeconds / 3600.0;

        // Phone GPS speed from the current fix, shown unformatted through string concatenation.
        double gpsSpeedKph = getAppState().getMobileDeviceGps().getGpsFix().getSpeed();

        // Reads the last sticky EventTime posted on the default bus; null means none has been
        // posted, and both trip rows then show two dashes.
        EventTime eventTime = EventBus.getDefault().getStickyEvent(EventTime.class);
        String tripEndTime;
        String tripStartTime;
        // Only one trip time is shown at once: a Trip Start event fills the start row and dashes
        // the end, Trip End does the reverse, and any other event name dashes both.
        if (eventTime != null && eventTime.getEvent().equals("Trip Start")) {
            tripEndTime = "--";
            if (eventTime.getDateTime() == null) {
                tripStartTime = "--";
            } else {
                tripStartTime = eventTime.getDateTime().toString();
            }
        } else if (eventTime != null && eventTime.getEvent().equals("Trip End")) {
            tripStartTime = "--";
            if (eventTime.getDateTime() == null) {
                tripEndTime = "--";
            } else {
                tripEndTime = eventTime.getDateTime().toString();
            }
        } else {
            tripStartTime = "--";
            tripEndTime = "--";
        }


        // Rows are looked up by the same keys used in createFieldViews; the label argument is used
        // only in log entries.
        setFieldValue(fieldContainer, fieldViews.get(trip_start_time), trip_start_time, tripStartTime);
        setFieldValue(fieldContainer, fieldViews.get(trip_end_time), trip_end_time, tripEndTime);
        setFieldValue(fieldContainer, fieldViews.get(mobile_gps_speed), "mobile_gps_speed(km)", gpsSpeedKph + "");
        setFieldValue(fieldContainer, fieldViews.get(vehicle_last_engine_hours_second), vehicle_last_engine_hours_second, engineSeconds + "s");
        setFieldValue(fieldContainer, fieldViews.get(vehicle_last_engine_hours_hour), vehicle_last_engine_hours_hour, String.format(Locale.US, "%.1f", engineHours) + "hour");

        setFieldValue(fieldContainer, fieldViews.get(vbusData_manager), "Manager", data.getManagerName());
        setFieldValue(fieldContainer, fieldViews.get(vbusData_firmwareVersion), "Firmware Version", data.getFirmwareVersion());
        setFieldValue(fieldContainer, fieldViews.get(vbusData_vin), "VIN", data.getVin());
        setFieldValue(fieldContainer, fieldViews.get(vbusData_odometerKph), "Odometer (km)", odometer);
        setFieldValue(fieldContainer, fieldViews.get(vbusData_odometerKphTimestamp), "Odometer Timestamp", odometerTimestamp);

        setFieldValue(fieldContainer, fieldViews.get(vbusData_engTotalHours), "Engine Hours", engineHourValue);
        setFieldValue(fieldContainer, fieldViews.get(vbusData_engTotalHoursTimestamp), "Engine Hours Timestamp", engineHoursTimestamp);

        setFieldValue(fieldContainer, fieldViews.get(vbusData_vehicleSpeedKph), "Speed (km)", speed);
        setFieldValue(fieldContainer, fieldViews.get(vbusData_vehicleSpeedKphTimestamp), "Speed Timestamp", speedTimestamp);

        setFieldValue(fieldContainer, fieldViews.get(vbusData_engRpm), "RPM", rpm);
        setFieldValue(fieldContainer, fieldViews.get(vbusData_engRpmTimestamp), "RPM Timestamp", rpmTimestamp);


        GpsLocation location = getAppState().getGpsLocation();
        String latitude = null;
        // Values whose absolute size exceeds 180 stay null and show blank; the same bound serves
        // latitude and longitude, and valid values print to two decimals, e.g. 43.6532 as 43.65.
        if (Math.abs(location.getLatitude()) <= 180.0) {
            latitude = String.format(Locale.US, "%.2f", location.getLatitude());
        }
        String longitude = null;
        if (Math.abs(location.getLongitude()) <= 180.0) {
            longitude = String.format(Locale.US, "%.2f", location.getLongitude());
        }

        setFieldValue(fieldContainer, fieldViews.get(vbusData_latitude), "Latitude", latitude);
        setFieldValue(fieldContainer, fieldViews.get(vbusData_longitude), "Longitude", longitude);

        // Both rows come from the lock flag: locked reports ELD as the source, unlocked reports
        // mobile.
        setFieldValue(fieldContainer, fieldViews.get(GPS_SOURCE), "Gps Source", data.isLocked() ? "ELD" : "mobile");
        setFieldValue(fieldContainer, fieldViews.get(is_Locked), is_Locked, data.isLocked() + "");

        // Second source of phone coordinates, shown unrounded through string concatenation.
        GpsLocationInfo laPlaceLocation = getAppState().getGpsLocationInfo();

        setFieldValue(fieldContainer, fieldViews.get(mobile_Latitude), mobile_Latitude, laPlaceLocation.getLatitude() + "");
        setFieldValue(fieldContainer, fieldViews.get(mobile_Longitude), mobile_Longitude, laPlaceLocation.getLongitude() + "");
        // Fuel levels are read from stored preferences under fixed keys rather than from this
        // event's data.
        setFieldValue(fieldContainer, fieldViews.get(fuel_level_first), "fuel_level_1", SharedPreferencesUtil.getStringOrEmpty("FUEL_FIRST"));
        setFieldValue(fieldContainer, fieldViews.get(fuel_level_second), "fuel_level_2", SharedPreferencesUtil.getStringOrEmpty("FUEL_SECOND"));


    }

    /**
     * Sets the row's value text, then advances the shared log counter; the first 826 calls of each
     * cycle only count.
     */
    private void setFieldValue(ViewGroup fieldContainer, View fieldView, String property, String value) {
        int red = ContextCompat.getColor(this, R.color.red300);
        int green = ContextCompat.getColor(this, R.color.green300);

        ((TextView) fieldView.findViewById(R.id.fieldValue)).setText(value);
        // after a number of updates, log a batch of values and then start counting again
        if (logLineCount >= 826) {
            // Counts 826 to 838 log one property/value pair each, so calls 827 through 839 of a
            // cycle write 13 entries.
            if (logLineCount < 839) {
                DebugLogWriter.writeDebugEntry(property + " :  ", value);
                logLineCount += 1;
            } else {
                // Call 840 writes a separator and resets to zero; at the 24 rows written per
                // event, one full cycle spans 35 events.
                DebugLogWriter.writeDebugEntry("*****************************", "*****************************");
                logLineCount = 0;
            }
        } else {
            logLineCount += 1;
        }
    }

    /**
     * Map keys for the rows; each must stay unique, since a duplicate would make two rows share
     * one map entry and leave the earlier row never updated.
     */
    private static final String vbusData_manager = "VBUS_MANAGER";
    private static final String vbusData_firmwareVersion = "VBUS_FIRMWARE_VERSION";
    private static final String vbusData_vin = "VBUS_VIN";
    private static final String vbusData_odometerKph = "VBUS_ODOMETER_KM";
    private static final String vbusData_odometerKphTimestamp = "VBUS_ODOMETER_KM_TIMESTAMP";
    private static final String vbusData_engTotalHours = "VBUS_ENG_TOTAL_HOURS";
    private static final String vbusData_engTotalHoursTimestamp = "VBUS_ENG_TOTAL_HOURS_TIMESTAMP";
    private static final String vbusData_vehicleSpeedKph = "VBUS_VEHICLE_SPEED_KPH";
    private static final String vbusData_vehicleSpeedKphTimestamp = "VBUS_VEHICLE_SPEED_KPH_TIMESTAMP";
    private static final String vbusData_engRpm = "VBUS_ENG_RPM";
    private static final String vbusData_engRpmTimestamp = "VBUS_ENG_RPM_TIMESTAMP";
    private static final String vbusData_latitude = "VBUS_LATITUDE";
    private static final String vbusData_longitude = "VBUS_LONGITUDE";

    private static final String GPS_SOURCE = "GPS_SOURCE";

    private static final String is_Locked = "is_Locked";
    private static final String vehicle_last_engine_hours_second = "vehicle_last_engine_hours_second";
    private static final String vehicle_last_engine_hours_hour = "vehicle_last_engine_hours_hour";

    private static final String mobile_gps_speed = "mobile_gps_speed";
    private static final String trip_end_time = "trip_end_time";

    private static final String trip_start_time = "trip_start_time";
    private static final String mobile_Latitude = "mobile_Latitude";
    private static final String mobile_Longitude = "mobile_Longitude";

    private static final String fuel_level_first = "fuel_level_1";
    private static final String fuel_level_second = "fuel_level_2";


}
