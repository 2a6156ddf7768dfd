/*
 * Fetches trip records for one asset over a date range with a blocking GET to the endpoint named
 * by a string resource, and parses the body with Gson into a list of TripInformationModel. It
 * returns that list minus its last entry, or null when processResponse gives null or reading the
 * body throws an IOException.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.TripInformationModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class TripInformationFetcher {

    private final Context context;
    private final Gson gson;
    private final ApiClient okHttpHelper;

    public TripInformationFetcher(
            Context context,
            Gson gson,
            ApiClient okHttpHelper
    ) {
        this.context = context;
        this.gson = gson;
        this.okHttpHelper = okHttpHelper;
    }

    public List<TripInformationModel> fetchTrips(
            Account account,
            String startDate,
            String endDate,
            long assetId,
            int timeZoneOffset
    ) {
        Map<String, String> params = new HashMap<>();
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("assetId", "" + assetId);
        // Only one request is made, always at offset 0; no further pages are asked for.
        params.put("limit", "9999");
        params.put("offset", "0");
        // The offset is sent as its decimal string, e.g. -5 becomes "-5".
        params.put("timeZone", "" + timeZoneOffset);

        Call call = okHttpHelper.newGzipGetCall(account, context.getString(R.string.api_mileage_by_state_detail), params);
        Response response = okHttpHelper.processResponse(call);
        List<TripInformationModel> trips;

        if (response != null) {
            try {
                String json = response.body().string();
                trips = gson.fromJson(
                        json,
                        new TypeToken<ArrayList<TripInformationModel>>() {}.getType()
                );

                // Drop the last entry from the results.
                if (trips.size() >= 1) {
                    trips.remove(trips.size() - 1);
                }

                return trips;
            } catch (IOException e) {
                // The exception is only printed, and control falls through to return null.
                e.printStackTrace();
            }
        }

        return null;
    }
}
