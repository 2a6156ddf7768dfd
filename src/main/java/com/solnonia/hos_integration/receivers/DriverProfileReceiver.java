/*
 * Replies with the current driver's profile for holders of PERMISSION. First and last name come
 * from the user record looked up by the preferences' server id, and are empty strings when no
 * record is found. The driver id, carrier, DOT number, driving rule and home terminal time zone
 * come straight from the session preferences. The reply carries RESULT_CODE but no REQUEST_CODE.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.model.IUser;
import com.solnonia.vtlib.util.UserPermissionChecker;

public class DriverProfileReceiver extends AbstractReceiver {

    private final UserPermissionChecker userUtil;

    public DriverProfileReceiver(Context context, Intent intent, UserPermissionChecker userUtil) {
        super(context, intent);
        this.userUtil = userUtil;
    }

    public void handleRequest() {
        IUser user = userUtil.getUser(getUserPreferences().getUserServerId());

        Intent result = new Intent(getIntent().getAction().concat("_RESULT"));

        result.putExtra("RESULT_CODE", Activity.RESULT_OK);
        result.putExtra("HOS_EXTRA_DP_FIRST_NAME", user != null ? user.getFirstName() : "");
        result.putExtra("HOS_EXTRA_DP_LAST_NAME", user != null ? user.getLastName() : "");
        result.putExtra("HOS_EXTRA_DP_DRIVER_ID", getUserPreferences().getUserServerId());
        result.putExtra("HOS_EXTRA_DP_CARRIER_NAME", getUserPreferences().getCarrier());
        result.putExtra("HOS_EXTRA_DP_CARRIER_DOT_NUMBER", getUserPreferences().getCarrierUsDotNumber());
        // The driving rule is sent as the cycle enum's constant name, so renaming a constant
        // changes what callers receive.
        result.putExtra("HOS_EXTRA_DP_DRIVING_RULE", getUserPreferences().getCycle().name());
        result.putExtra("HOS_EXTRA_DP_HOME_TERMINAL_TIMEZONE", getUserPreferences().getHomeTerminalTimeZone());

        getContext().sendBroadcast(result, PERMISSION);
    }
}
