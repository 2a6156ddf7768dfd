/*
 * Fetches the latest business value for a vehicle and feeds it into locally stored engine hours.
 * sendBusinessData sends an asynchronous gzip GET request. Its OkHttp callback parses the last
 * element of the returned JSON array with parseResult and stores it in the static results list. It
 * then passes the value to updateEngineHours, which either pushes the newer history-based hours to
 * the device or saves the server value in shared preferences. The results list is static and is
 * rewritten on the callback thread.
 */
package com.solnonia.vtlib.google_map.business;

import android.accounts.Account;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class BusinessResults {

    public static final Companion companion;
    /**
     * Shared across every caller and every request. Each response clears it, and it gains at most
     * one entry per response.
     */
    private static ArrayList<BusinessResult> results = new ArrayList();

    public static final class Companion {

        private Companion() {
        }

        public final ArrayList<BusinessResult> getResults() {
            return results;
        }

        /**
         * selectVehicle must be non-null because its VIN is read. If the app component, session
         * state, foreground session or account is null, the method returns without sending
         * anything.
         */
        public final void sendBusinessData(int businessKey, long businessValue, int logicFlag, IAsset selectVehicle) {
            VtApplication context = VtApplication.getInstance();
            AppComponent appComponent = context.getAppComponent();
            if (appComponent != null) {
                SessionManager applicationState = appComponent.getApplicationState();
                if (applicationState != null) {
                    IUserSession foregroundSession = applicationState.getForegroundSession();
                    if (foregroundSession != null) {
                        Account account = foregroundSession.getAccount();
                        if (account != null) {
                            AppComponent appComponent2 = context.getAppComponent();
                            ApiClient apiClient = appComponent2.getApiClient();
                            AppComponent appComponent3 = context.getAppComponent();
                            appComponent3.getGson();
                            Map<String, String> params = new HashMap<>();
                            params.put("businessKey", String.valueOf(businessKey));
                            params.put("businessValue", String.valueOf(businessValue));
                            String vin = selectVehicle.getVin();
                            params.put("vin", vin);
                            params.put("logicFlag", String.valueOf(logicFlag));
                            String endpoint = context.getString(AppResources.StringResources.api_v2_dataBusiness);
                            apiClient.newGzipGetCall(account, endpoint, params).enqueue(new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Clearing comes first, so a response with no body, an empty
                                    // array or unparseable data leaves the list empty.
                                    companion.getResults().clear();
                                    ResponseBody body = response.body();
                                    String json = null;
                                    if (body != null) {
                                        // The body is read outside the try block, so an
                                        // IOException while reading is thrown out of onResponse
                                        // instead of being logged.
                                        json = body.string();
                                    }
                                    if (json != null) {
                                        try {
                                            JSONArray array = JSON.parseArray(json);
                                            if (array != null && array.size() >= 1) {
                                                // Only the last entry of the returned list is used
                                                JSONObject obj = JSON.parseObject(array.get(array.size() - 1).toString());
                                                // Any exception from parsing or from
                                                // updateEngineHours, such as a NumberFormatException
                                                // for a missing field, is caught below and only
                                                // logged. If it happens before add, the list stays
                                                // empty.
                                                BusinessResult result = companion.parseResult(obj);
                                                companion.getResults().add(result);
                                                companion.updateEngineHours(result.getBusinessValue(), selectVehicle);
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Failures are ignored
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * businessValue is compared with seconds and stored times 1000. Example: the newest
         * positive history value is 3600 s. A businessValue of 3000 sets the device to 3600, while
         * 4000 stores 4,000,000 under both preference keys. Equal values take the preference
         * branch.
         */
        public final void updateEngineHours(long businessValue, IAsset selectVehicle) {
            // The getter chain is not null-checked, so a missing component, session or preferences
            // object throws a NullPointerException, which the caller's catch absorbs.
            IUserPreferences pref = VtApplication.getInstance().getAppComponent().getApplicationState().getForegroundSession().getPreferences();
            long mUserId = pref.getUserServerId();
            DateTime now = DateTime.now();
            // Look back about 30 years
            DateTime start = now.minusDays(10950);
            List mHistory = VtApplication.getInstance().getAppComponent().getDriverHistoryDao().findAllByUser(mUserId);
            Duration duration = Duration.standardSeconds(0);
            // Walk the history from the end and take the first entry with positive engine hours
            for (int i = mHistory.size() - 1; i >= 0; i--) {
                if (((IDriverHistory) mHistory.get(i)).getEngineHours().isLongerThan(Duration.ZERO)) {
                    duration = ((IDriverHistory) mHistory.get(i)).getEngineHours();
                    break;
                } else if (i == 0) {
                    break;
                }
            }
            Duration finalDuration = duration;
            if (businessValue < finalDuration.getStandardSeconds()) {
                DeviceUtils.setEngineHours(selectVehicle, finalDuration.getStandardSeconds());
                return;
            }
            // Both keys get a suffix derived from the vehicle's VIN, so each vehicle keeps its own
            // values.
            SharedPreferencesUtil.putLong("vehicle_current_base_engine_hours" + DeviceUtils.toKeySuffix(selectVehicle.getVin()), 1000 * businessValue);
            SharedPreferencesUtil.putLong("vehicle_last_engine_hours" + DeviceUtils.toKeySuffix(selectVehicle.getVin()), 1000 * businessValue);
        }

        public final BusinessResult parseResult(JSONObject obj) {
            // Each field is turned into a string before parsing. A missing numeric key becomes
            // "null" and throws NumberFormatException, and a missing vin becomes the text "null".
            return new BusinessResult(Integer.parseInt(String.valueOf(obj.get("businessKey"))), Integer.parseInt(String.valueOf(obj.get("logicFlag"))), Long.parseLong(String.valueOf(obj.get("businessValue"))), String.valueOf(obj.get("vin")), Float.parseFloat(String.valueOf(obj.get("id"))));
        }
    }

    static {
        // The single Companion is built once when the class is initialised.
        companion = new Companion();
    }
}
