/*
 * Handles the fuel-price HTTP reply. A successful body is parsed by Gson into a FuelResponse,
 * stored in FuelPriceCache, and announced by posting "fuel_price_success" on the EventBus.
 */
package com.solnonia.vtlib.poi.fuelprice;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;

public final class FuelPriceCallback implements Callback {

    final Gson gson;
    final EventBus eventBus;

    /**
     * The constructor is package-private, so instances are built within this package, as
     * FuelPriceCache does for each request.
     */
    FuelPriceCallback(Gson gson, EventBus eventBus) {
        this.gson = gson;
        this.eventBus = eventBus;
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            FuelPriceCache cache = FuelPriceCache.instance;
            Gson parser = this.gson;
            Reader reader;
            // An unsuccessful status returns before parsing, leaving the cache untouched; the
            // finally block still closes the body.
            if (response != null && !response.isSuccessful()) {
                return;
            }
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    reader = body.charStream();
                } else {
                    reader = null;
                }
            } else {
                reader = null;
            }

            cache.setCachedResponse(parser.fromJson(reader, FuelResponse.class));
            this.eventBus.post("fuel_price_success");
        } catch (Exception exception) {
            // Failures are ignored; the cached response stays unchanged.
        } finally {
            // Closing the body releases the response on every path, including the early return and
            // a parse exception.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
    }
}
