/*
 * Builds a VersionInfo from a status value of the form "level,text", keeping the last parsed pair
 * in UartService as the fallback.
 */
package com.pt.sdk;

import android.util.Log;

import com.pt.ws.VersionInfo;

public class VersionInfoParam
{

    public final VersionInfo vi;

    /**
     * Exactly two comma-separated parts are required: "12,1.0.3" gives level 12 and text "1.0.3",
     * and a non-numeric level becomes 0. Any other count reuses the last stored level and text.
     */
    public VersionInfoParam(BaseStatus b, BaseStatus.Key k)
    {
        String v = b.getValue(k);
        String[] version = v.split(",");
        if (version.length == 2) {
            Integer ver = 0;
            try
            {
                ver = Integer.parseInt(version[0]);
            }
            catch (NumberFormatException ex)
            { }
            UartService.versionLevel = ver;
            UartService.versionText = version[1];
            vi = new VersionInfo(ver, version[1]);
        } else {
            Log.e("PacificTrackBleManager", "bad version");
            vi = new VersionInfo(UartService.versionLevel, UartService.versionText);
        }
    }


    public VersionInfoParam(VersionInfo vip)
    {
        this.vi = vip;
    }

}
