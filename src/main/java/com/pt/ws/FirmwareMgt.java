package com.pt.ws;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pt.sdk.Configuration;
import com.pt.sdk.Sdk;

import java.lang.reflect.Type;
import java.util.List;

public class FirmwareMgt {
  public static final String TAG = "WS";
  public static final String SERVICE = "fw";

  /**
   * Get the firmware list available for the given device.
   * @param bdMac Bluetooth MAC address of the device.
   * @param info Device info.
   * @param errorInfo PtError object incase something goes wrong.
   * @return Returns the firmware list, or null on failure.
   */
  public static List <Firmware> get(String bdMac, DeviceInfo info, PtError errorInfo) {

    String apiKey = Sdk.getInstance().getApiKey();
    PtClient client = new PtClient.ParamsBuilder(apiKey).build();
    
    StringBuilder url = new StringBuilder();
    String mvi = "";
    if (TextUtils.isEmpty(bdMac))
      bdMac = "000000000000";
    else
      bdMac = bdMac.toUpperCase().replace(":","");
    Boolean override_version = Configuration.mBoolProps.get("service.override.version");

    if (info == null)
      return null;
    if (info != null && info.mvi != null)
      mvi = info.mvi.toString();
    if (override_version)
      mvi = Configuration.mStringProps.get("service.user.version");
    url.append("model=").append(info.product).append("&");
    url.append("bdMAC=").append(bdMac).append("&");
    url.append("serial=").append(info.SN).append("&");
    url.append("mvi=").append(mvi).append("&");
    url.append("bvi=").append(info.bvi.toString());
    PtResponse rsp = client.get(SERVICE, url.toString());
    Gson gson = new Gson();
    if (rsp != null) {
      if (rsp.mStatusCode == 200) {
        Type collectionType = new TypeToken<List <Firmware>>(){}.getType();
        return (List <Firmware> )gson.fromJson(rsp.mJson, collectionType);
      } else {
        errorInfo.statusCode = rsp.mStatusCode;
        errorInfo.error = "EC_FAIL";
        errorInfo.cause = rsp.mJson;
      }
    }
    return null;
  }
}
