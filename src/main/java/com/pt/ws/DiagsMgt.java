package com.pt.ws;

import com.pt.sdk.Sdk;
import com.pt.sdk.TrackerService;

/**
 * Uploads a diagnostic dump of the connected tracker to the web service.
 */
public class DiagsMgt {
    public static final String TAG = "WS";

    /**
     * PUTs body as /diags-api/{serial}/{filename}. The returned statusCode is 200 on success.
     */
    public PtError put(String filename, String body) {
        DeviceInfo di = TrackerService.getInstance().getDeviceInfo();
        if (di == null) {
            return new PtError(-1, "EC_FAIL", "No Device info!");
        }
        PtClient client = new PtClient.ParamsBuilder(Sdk.getInstance().getApiKey()).build();
        PtResponse rsp = client.put(PtClient.DIAG_API_NAME, di.SN, filename, "PUT", body);
        if (rsp == null) {
            return new PtError(-1, "EC_FAIL", "PUT failed");
        }
        return new PtError(rsp.mStatusCode, rsp.mStatusCode == 200 ? "EC_NONE" : "EC_FAIL", rsp.mJson);
    }
}
