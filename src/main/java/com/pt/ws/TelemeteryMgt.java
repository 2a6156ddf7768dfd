/*
 * Builds one telemetry record of type UPGRADE from a device status and version info, serializes it
 * with Gson, and POSTs it through PtClient to the "tm" service. Position, time and odometer come
 * from the status, or from defaults when it is null. The serial number comes from TrackerService's
 * device info and the versions from the info argument. A non-200 reply becomes a PtError carrying
 * the status and body.
 */
package com.pt.ws;

import com.google.gson.Gson;
import com.pt.TLog;
import com.pt.sdk.BaseStatus;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.Sdk;
import com.pt.sdk.TrackerService;

import java.math.BigDecimal;
import java.net.HttpURLConnection;

public class TelemeteryMgt
{
    public static final String TAG     = "WS";

    /**
     * Service segment appended after the stage, giving .../device-api/<stage>/tm.
     */
    public static final String SERVICE = "tm";

    /**
     * deviceMac and info are dereferenced, so both must be non-null; returns a 400 PtError when
     * TrackerService has no device info, otherwise the default PtError or one built from a non-200
     * reply.
     */
    public static PtError post(String deviceMac,
                               BaseStatus status,
                               DeviceInfo info)
    {
        String body = "";

        PtError error = new PtError();
        String key = Sdk.getInstance().getApiKey();
        PtClient client = new PtClient.ParamsBuilder(key).build();

        GeolocParam geolocParam;
        DateTimeParam dateTimeParam;
        // Default used when status is null; it parses to an odometer of 0.
        String odo = "000.00";

        if (status != null)
        {
            geolocParam = new GeolocParam(status);
            dateTimeParam = new DateTimeParam(status);
            odo = status.getValue(BaseStatus.Key.ODO);
        } else
        {
            geolocParam = new GeolocParam();
            dateTimeParam = new DateTimeParam();
        }

        /* The serial number comes from the connected device's info */
        DeviceInfo di = TrackerService.getInstance().getDeviceInfo();
        if (di == null)
            return new PtError(HttpURLConnection.HTTP_BAD_REQUEST, "EC_FAIL", "No Device info!");

        BigDecimal latitude = geolocParam.latitude;
        BigDecimal longitude = geolocParam.longitude;
        // Stays -1 when reading geolocParam.heading throws, for example when heading is null.
        long heading = -1;
        try
        {
            heading = geolocParam.heading.longValue();
        } catch (Exception e)
        {
            // Nop
        }
        // "aa:bb:cc:dd" becomes "AABBCCDD".
        deviceMac = deviceMac.toUpperCase().replace(":", "");
        long odometer = 0;
        try
        {
            if (!odo.isEmpty())
            {
                // Keeps the digits before the first '.': "123.45" gives 123; ".5" has index 0, so
                // the whole text is parsed, throws, and leaves 0.
                int decimalPointIndex = odo.indexOf(".");
                odometer = Long.parseLong( decimalPointIndex > 0 ? odo.substring(0, decimalPointIndex) : odo );
            }
        } catch (NumberFormatException e)
        {
            // Nop
        }
 
        String serial = di.SN;
        // Arguments follow the constructor's order: the date-time text fills createdOn, then the
        // empty string fills extra.
        Telemetery telemetery = new Telemetery(0L,
                                               deviceMac,
                                               serial,
                                               latitude,
                                               longitude,
                                               heading,
                                               odometer,
                                               dateTimeParam.toString(),
                                               "" /*extra*/,
                                               "UPGRADE",
                                               info.mvi.toString(),
                                               info.bvi.toString());

        Gson gson = new Gson();
        // Gson writes the instance fields under their Java names and skips the static
        // serialVersionUID.
        body = gson.toJson(telemetery);
        TLog.d(TAG, body);

        PtResponse response = client.post(SERVICE, null, body);
        // A null response, from an IOException caught in PtClient, leaves the default PtError, the
        // same result as a 200 reply.
        if ((response != null) && (response.mStatusCode != HttpURLConnection.HTTP_OK))
            if (error != null)
                error = new PtError(response.mStatusCode, "EC_FAIL", response.mJson);

        return error;
    }
}
