/*
 * Asks a firmware update servlet, through a JSON POST, whether a newer image exists for a device,
 * and turns the reply into a Firmware list. The reply is sorted by HTTP status and by whether it
 * holds an "Error" or "Info" key. An "Error" reply whose text contains "No update" counts as
 * success and gives an empty list. On success Gson parses the body into the inner CHFirmware,
 * whose fields are joined into a single FTP URL. Results and failures are reported through the
 * caller's PtError.
 */
package com.pt.ws;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pt.sdk.Sdk;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CHFirmwareMgt {
  public static final String TAG = "WS";

  /**
   * Ask the update servlet for a firmware image for the given device.
   *
   * @param info Device info of requesting phone.
   * @param errorInfo PtError object incase something goes wrong.
   * @return Returns the firmware list, an empty list if there is no update, or null on failure.
   */
  @SuppressWarnings("unused")
  public static List <Firmware> get(DeviceInfo info, PtError errorInfo) {

    List <Firmware> firmwares = null;
    String apiKey = Sdk.getInstance().getApiKey();
    PtClient client = new PtClient.ParamsBuilder(apiKey).build();
    Uri fileUri;
    try {
      fileUri = Uri.parse(new URL("https://updates.firmware-portal.example:8443/portal/UpdateDeviceAppServlet").toString());
    } catch (MalformedURLException error) {
      errorInfo.error = "EC_FAIL";
      errorInfo.statusCode = -1;
      errorInfo.cause = error.getMessage();
      return firmwares;
    }

    JSONObject params = new JSONObject();
    try {
      params.put("deviceModel", "atlas")
          .put("deviceAppVersion", info.mvi.text)
          .put("accountID", "ACCOUNT_ID")
          .put("accountPassword", "ACCOUNT_PASSWORD");
    } catch (final JSONException e) {
      return null;
    }
    // A null response means the POST itself failed, and that case is handled after this if block.
    PtResponse rsp = client.post(fileUri, params.toString());
    // This is set before any parsing, so every early return below except the two EC_NONE paths
    // leaves the failure code in place.
    errorInfo.error = "EC_FAIL";
    if (rsp != null) {
      errorInfo.statusCode = rsp.mStatusCode;
      if (rsp.mStatusCode == 200) {
        try {
          JSONObject json = new JSONObject(rsp.mJson);
          // isNull is true both for a missing key and for a JSON null value, so "Error": null is
          // treated as no error.
          if (!json.isNull("Error")) {
            errorInfo.cause = rsp.mJson;
            if (errorInfo.cause.contains("No update")) {
              errorInfo.error = "EC_NONE";
              return new ArrayList<Firmware>();
            }
            return null;
          }
          if (!json.isNull("Info")) {
            errorInfo.cause = rsp.mJson;
            return null;
          }
          errorInfo.error = "EC_NONE";
          Gson gson = new Gson();
          // The type token names a single object, not a list, and Gson fills its fields by
          // matching JSON key names.
          Type collectionType = new TypeToken<CHFirmware>(){}.getType();
          CHFirmware CHfirmware = (CHFirmware)gson.fromJson(rsp.mJson, collectionType);
          return CHfirmware.toFirmware();
        } catch (JSONException error) {
          errorInfo.cause = error.getMessage();
        } catch (JsonSyntaxException error) {
          errorInfo.cause = error.getMessage();
        } catch (JsonIOException error) {
          errorInfo.cause = error.getMessage();
        }
      } else {
        errorInfo.statusCode = rsp.mStatusCode;
        errorInfo.error = "EC_FAIL";
        errorInfo.cause = rsp.mJson;
      }
      // Reached after a parse exception or a non-200 status, with cause already set.
      return null;
    }
    errorInfo.statusCode = -1;
    errorInfo.error = "EC_FAIL";
    errorInfo.cause = "POST Failed";
    return null;
  }

  class CHFirmware
  {
    String file;
    String ftpServerURL;
    String ftpServerPort;
    String userName;
    String password;
    
    List <Firmware> toFirmware()
    {
      List <Firmware> fws = new ArrayList<Firmware>();
      Firmware firmware = new Firmware();

      firmware.url = "ftp://" + this.userName + ":" + this.password + "@" + this.ftpServerURL + 
          ":" + this.ftpServerPort + "/" + this.file;
      firmware.model = "atlas";
      firmware.type = (long) 0;
      fws.add(firmware);
      return fws;
    }
  }
}
