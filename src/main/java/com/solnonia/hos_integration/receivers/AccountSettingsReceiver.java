/*
 * Answers an account-settings request with three feature flags read from the account properties.
 * The flags are wrapped in the nested value class and serialized with Gson into a single JSON
 * string extra. Gson takes its JSON keys from that class's field names by default, so renaming
 * those fields changes the reply format seen by callers. The reply goes only to holders of
 * PERMISSION and, unlike the base helpers, sets no REQUEST_CODE or RESULT_CODE extra.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.vtlib.util.HosAccountProperties;

public final class AccountSettingsReceiver extends AbstractReceiver {

    private final Gson gson;
    private final HosAccountProperties accountPropertyUtil;

    public AccountSettingsReceiver(Context context, Intent intent, HosAccountProperties accountPropertyUtil, Gson gson) {
        super(context, intent);
        this.accountPropertyUtil = accountPropertyUtil;
        this.gson = gson;
    }

    /**
     * Immutable value that is the serialized shape of the reply; equals, hashCode and toString all
     * cover the same three flags.
     */
    public static final class AccountSettingsUtil {
        private final boolean personalConveyanceAllowed;
        private final boolean yardMovesAllowed;
        private final boolean isTeamDrivingSupported;

        public AccountSettingsUtil(boolean personalConveyanceAllowed, boolean yardMovesAllowed, boolean isTeamDrivingSupported) {
            this.personalConveyanceAllowed = personalConveyanceAllowed;
            this.yardMovesAllowed = yardMovesAllowed;
            this.isTeamDrivingSupported = isTeamDrivingSupported;
        }

        /**
         * The labeled block gives two exits: "break same" jumps past the false return to the true
         * return, which is also reached directly when other is this very instance. Any other
         * object, or one whose flags differ, returns false.
         */
        public boolean equals(Object other) {
            boolean equal;
            if (this != other) {
                same: {
                    if (other instanceof AccountSettingsUtil) {
                        AccountSettingsUtil util = (AccountSettingsUtil) other;
                        if (this.personalConveyanceAllowed == util.personalConveyanceAllowed) {
                            if (this.yardMovesAllowed == util.yardMovesAllowed) {
                                if (this.isTeamDrivingSupported == util.isTeamDrivingSupported) {
                                    break same;
                                }
                            }
                        }
                    }

                    equal = false;
                    return equal;
                }
            }

            equal = true;
            return equal;
        }

        /**
         * Folds the flags as base-31 digits; for example (true, false, true) gives 1, then 1*31+0
         * = 31, then 31*31+1 = 962.
         */
        public int hashCode() {
            int result = this.personalConveyanceAllowed ? 1 : 0;
            result = result * 31 + (this.yardMovesAllowed ? 1 : 0);
            return result * 31 + (this.isTeamDrivingSupported ? 1 : 0);
        }

        public String toString() {
            return "AccountSettingsUtil(personalConveyanceAllowed=" + this.personalConveyanceAllowed + ", yardMovesAllowed=" + this.yardMovesAllowed + ", isTeamDrivingSupported=" + this.isTeamDrivingSupported + ")";
        }
    }

    public void handleRequest() {
        Intent intent = this.getIntent();
        String resultAction = intent.getAction() + "_RESULT";
        Intent result = new Intent(resultAction);
        Gson gson = this.gson;
        // The "shown" and "enabled" account properties are exposed to callers under the "Allowed"
        // and "Supported" names of the value class.
        boolean personalConveyanceAllowed = this.accountPropertyUtil.isPersonalConveyanceShown();
        boolean yardMovesAllowed = this.accountPropertyUtil.isYardMovesShown();
        boolean isTeamDrivingSupported = this.accountPropertyUtil.isTeamDrivingEnabled();
        AccountSettingsUtil settings = new AccountSettingsUtil(personalConveyanceAllowed, yardMovesAllowed, isTeamDrivingSupported);
        String json = gson.toJson(settings);
        result.putExtra("HOS_EXTRA_ACCOUNT_SETTINGS_JSON", json);
        this.getContext().sendBroadcast(result, PERMISSION);
    }

}
