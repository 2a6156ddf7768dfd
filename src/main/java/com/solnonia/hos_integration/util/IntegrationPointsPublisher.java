/*
 * Builds one broadcast Intent per kind of update, each with its own action constant and a fixed
 * set of string, number and boolean extras, then sends it through the held context. Most
 * broadcasts require AbstractReceiver.PERMISSION from receivers; the connection-status and ELD
 * login result broadcasts are sent without a permission. The asset manager is consulted only to
 * turn a vehicle asset id into a name. Each call is independent, so callers need no order between
 * the methods.
 */
package com.solnonia.hos_integration.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.hos_integration.receivers.AbstractReceiver;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDriverWarning;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_violation.ResetInfo;
import com.solnonia.vtlib.util.AssetManager;

import java.util.ArrayList;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Broadcasts the driver's status, history, violations and the vehicle bus state to partner apps,
 * with the action and extra names the com.solnonia.intent.action.HOS_* receivers use.
 */
public class IntegrationPointsPublisher {

    /**
     * These action strings are the contract with partner apps; renaming one breaks any receiver
     * that filters on it.
     */
    public static final String ACTION_DRIVER_STATUS = "com.solnonia.intent.action.HOS_DRIVER_STATUS";
    public static final String ACTION_DRIVER_HISTORY = "com.solnonia.intent.action.HOS_DRIVER_HISTORY";
    public static final String ACTION_DRIVER_DAILY = "com.solnonia.intent.action.HOS_DRIVER_DAILY";
    public static final String ACTION_VIOLATIONS = "com.solnonia.intent.action.HOS_VIOLATIONS";
    public static final String ACTION_WARNINGS = "com.solnonia.intent.action.HOS_WARNINGS";
    public static final String ACTION_VBUS_DATA = "com.solnonia.intent.action.HOS_VBUS_DATA";
    public static final String ACTION_CONNECTION_STATUS = "com.solnonia.intent.action.HOS_VBUS_CONNECTION_CHANGED_RESULT";
    public static final String ACTION_ELD_LOGIN_RESULT = "com.solnonia.intent.action.HOS_ELD_LOGIN_RESULT";

    private final Context context;
    private final AssetManager assetManager;
    private final AppPreferences appPreferences;

    public IntegrationPointsPublisher(Context context, AssetManager assetManager, AppPreferences appPreferences) {
        this.context = context;
        this.assetManager = assetManager;
        this.appPreferences = appPreferences;
    }

    /**
     * Available times, worked out as the login result does: shift is the shorter of the cycle and
     * shift spans, drive the shorter of those and the shift drive span.
     */
    public void publishPoints(Duration cycleAvailable, Duration driveAvailable, Duration shiftAvailable,
                              Duration cycleLimit, Duration driveLimit, Duration shiftLimit,
                              IDriverDaily today, ResetInfo resetInfo, DateTime now, IDriverHos currentHos,
                              IUserSession session) {
        // Durations go out as Joda's Duration.toString text in seconds, so two and a half hours
        // arrives as PT9000S and receivers must parse that form.
        Intent intent = new Intent(ACTION_DRIVER_STATUS);
        intent.putExtra("HOS_EXTRA_AVAILABLE_SHIFT", shiftAvailable.toString());
        intent.putExtra("HOS_EXTRA_AVAILABLE_DRIVE", driveAvailable.toString());
        // The user id is the session's account name, which tells a partner which driver the status
        // belongs to.
        intent.putExtra("HOS_USER_ID", session.getAccount().name);
        // Only receivers holding AbstractReceiver.PERMISSION get this broadcast.
        context.sendBroadcast(intent, AbstractReceiver.PERMISSION);
    }

    /**
     * Same extras as HOS_CHANGE_DRIVER_HISTORY reads, so a partner can read back what it sends.
     */
    public void publish(IDriverHistory h) {
        // The cast means only DriverHistory instances can be published; any other IDriverHistory
        // implementation throws ClassCastException here.
        DriverHistory history = (DriverHistory) h;
        Intent intent = new Intent(ACTION_DRIVER_HISTORY);
        // The event type is sent by enum name, and the time by DateTime.toString, which is
        // ISO-8601 text with the zone offset.
        intent.putExtra("HOS_EVENT_TYPE", history.getEventType().name());
        intent.putExtra("HOS_EVENT_TIME", history.getEventTime().toString());
        intent.putExtra("HOS_EVENT_NOTE", history.getNote());
        intent.putExtra("HOS_EVENT_LOCATION", history.getLocation());
        intent.putExtra("HOS_EVENT_REASON_CODE", history.getEditReasonCode());
        context.sendBroadcast(intent, AbstractReceiver.PERMISSION);
    }

    /**
     * A certified daily log, by the CL_DATE that HOS_GET_CERTIFIED_LOG_PDF takes to fetch its report.
     */
    public void publish(IDriverDaily daily) {
        Intent intent = new Intent(ACTION_DRIVER_DAILY);
        intent.putExtra("CL_DATE", daily.getLogDate().toString());
        intent.putExtra("HOS_EXTRA_CERTIFIED", daily.isCertified());
        context.sendBroadcast(intent, AbstractReceiver.PERMISSION);
    }

    public void publishViolations(IUserSession session, Set<IDriverViolation> violations) {
        // Only the descriptions are sent, in the iteration order of the given set; an empty set
        // still broadcasts an empty list.
        ArrayList<String> descriptions = new ArrayList<>();
        for (IDriverViolation violation : violations) {
            descriptions.add(violation.getDescription());
        }
        Intent intent = new Intent(ACTION_VIOLATIONS);
        intent.putExtra("HOS_USER_ID", session.getAccount().name);
        intent.putStringArrayListExtra("HOS_EXTRA_VIOLATIONS", descriptions);
        context.sendBroadcast(intent, AbstractReceiver.PERMISSION);
    }

    public void publishWarnings(IUserSession session, Set<IDriverWarning> warnings) {
        // Same shape as publishViolations, with the warning messages under HOS_EXTRA_WARNINGS
        // instead.
        ArrayList<String> messages = new ArrayList<>();
        for (IDriverWarning warning : warnings) {
            messages.add(warning.getMessage());
        }
        Intent intent = new Intent(ACTION_WARNINGS);
        intent.putExtra("HOS_USER_ID", session.getAccount().name);
        intent.putStringArrayListExtra("HOS_EXTRA_WARNINGS", messages);
        context.sendBroadcast(intent, AbstractReceiver.PERMISSION);
    }

    public void publish(VbusData data, boolean driving) {
        Intent intent = new Intent(ACTION_VBUS_DATA);
        // Vehicle bus values are keyed by VbusData's own extra constants, so receivers share those
        // key names with this app.
        intent.putExtra(VbusData.VBUS_VIN, data.getVin());
        intent.putExtra(VbusData.VBUS_ODOMETER_KM, data.getOdometerKm());
        intent.putExtra(VbusData.VBUS_VEHICLE_SPEED_KPH, data.getVehicleSpeedKph());
        intent.putExtra(VbusData.VBUS_ENG_RPM, data.getEngineSpeedRpm());
        intent.putExtra(VbusData.VBUS_ENG_TOTAL_HOURS, data.getEngineTotalHours());
        intent.putExtra(VbusData.VBUS_LATITUDE, data.getLatitude());
        intent.putExtra(VbusData.VBUS_LONGITUDE, data.getLongitude());
        // When there is no vehicle asset id, or the asset manager finds no asset for it, the
        // vehicle name extra is put as null rather than omitted.
        IAsset vehicle = data.getVehicleAssetId() == null ? null : assetManager.getAsset(data.getVehicleAssetId());
        intent.putExtra("HOS_EXTRA_VQ_VEHICLE_NAME", vehicle == null ? null : vehicle.getName());
        intent.putExtra("HOS_EXTRA_DRIVING", driving);
        context.sendBroadcast(intent, AbstractReceiver.PERMISSION);
    }

    /**
     * A connection that comes up also answers a pending HOS_ELD_LOGIN, which gets no reply of its own.
     */
    public void publishConnectionStatus(ConnectionStatus status) {
        Intent intent = new Intent(ACTION_CONNECTION_STATUS);
        // RESULT_CODE is always RESULT_OK here; the status itself travels as the enum name.
        intent.putExtra("RESULT_CODE", Activity.RESULT_OK);
        intent.putExtra("HOS_EXTRA_VBUS_CONNECTION_STATUS", status.name());
        // Sent without a permission, unlike the driver broadcasts, so any receiver registered for
        // the action gets it.
        context.sendBroadcast(intent);
        // Only a connected status produces the login result; a disconnect produces the status
        // broadcast alone.
        if (status.isConnected()) {
            Intent result = new Intent(ACTION_ELD_LOGIN_RESULT);
            result.putExtra("RESULT_CODE", Activity.RESULT_OK);
            context.sendBroadcast(result);
        }
    }
}
