/*
 * Turns each measurement reply into values on the current VbusData record, hands the record on
 * through processData and then asks for the next measurement. Each field is handled on its own: a
 * field with no key, an unknown key or a number that fails to parse is skipped, and the other
 * fields of the same reply still count.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import org.joda.time.DateTime;

import java.nio.charset.StandardCharsets;

import io.reactivex.Observer;

/**
 * Geometris OBD unit: each measurement reply is text "KEY=value" fields separated by ',' with VIN,
 * SPD (km/h), RPM, ODO (km) and EH (engine hours). After each reply the next one is asked for a
 * second later.
 */
public class GeometrisVbusReader extends GeometrisBleSmartDataReader {
    private static final String TAG = "GeometrisVbusReader";

    GeometrisVbusReader(Context context, AppPreferences preferences, IUserSession userSession, Handler handler,
                        IAsset asset, String vehicleKey, Observer<VbusData> dataObserver, ConnectionListener listener) {
        super(context, preferences, userSession, handler, asset, vehicleKey, dataObserver, listener);
    }

    @Override
    protected void onReply(int requestId, byte[] value) {
        // trim drops leading and trailing whitespace and control characters, such as a trailing
        // newline.
        String text = new String(value, StandardCharsets.US_ASCII).trim();
        for (String field : text.split(",")) {
            int eq = field.indexOf('=');
            // eq <= 0 skips fields with no '=' and fields with an empty key such as "=5"; "SPD="
            // gets through and fails to parse below.
            if (eq <= 0) {
                continue;
            }
            // Everything after the first '=' is the value, so "VIN=A=B" sets the VIN to "A=B".
            String v = field.substring(eq + 1);
            try {
                switch (field.substring(0, eq)) {
                    case "VIN":
                        currentVbusData.setVin(v);
                        break;
                    case "SPD":
                        currentVbusData.setVehicleSpeedKph(Double.valueOf(v));
                        break;
                    case "RPM":
                        currentVbusData.setEngineSpeedRpm(Double.valueOf(v));
                        break;
                    case "ODO":
                        currentVbusData.setOdometerKm(Double.valueOf(v));
                        break;
                    case "EH":
                        currentVbusData.setEngineTotalHours(Double.valueOf(v));
                        break;
                }
            } catch (NumberFormatException e) {
                // Only this field is lost; values already set from earlier fields of the reply
                // stay.
                Log.e(TAG, "Bad field: " + field);
            }
        }
        // The timestamp is set even when no field parsed, so every reply produces a record.
        currentVbusData.setTimestamp(DateTime.now());
        // processData returns the record that the next reply fills in.
        currentVbusData = processData(currentVbusData);
        // Sends MESSAGE_READY again after 1000 ms, so there is about one request per second plus
        // the time a round trip takes.
        requestNext(1000);
    }
}
