/*
 * Models the top level of the fuel-price reply. Its "results" field holds a FuelPriceResponse, so
 * the JSON nests as results.results containing the price list. FuelPriceCallback parses into this
 * type and FuelPriceCache stores it.
 */
package com.solnonia.vtlib.poi.fuelprice;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FuelResponse {

    @SerializedName("results")
    private final FuelPriceResponse results;

    /**
     * Mask 1 defaults results to null, leaving it for Gson to set from the JSON.
     */
    public FuelResponse() {
        this(null, 1, null);
    }

    public FuelResponse(FuelPriceResponse results) {
        this.results = results;
    }

    // Default-argument constructor: a set bit in mask selects the default value.
    public FuelResponse(FuelPriceResponse results, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : results);
    }

    public final FuelPriceResponse getResults() {
        return this.results;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (this != other) {
            if (!(other instanceof FuelResponse)) {
                return result;
            }

            FuelResponse that = (FuelResponse) other;
            // Equality delegates to FuelPriceResponse, so it comes down to comparing the nested
            // price lists; null on both sides counts as equal.
            if (!Intrinsics.areEqual(results, that.results)) {
                return result;
            }
        }
        result = true;
        return result;
    }

    @Override
    public int hashCode() {
        FuelPriceResponse response = results;
        int hash;
        if (response != null) {
            hash = response.hashCode();
        } else {
            hash = 0;
        }

        return hash;
    }

    @Override
    public String toString() {
        return "FuelResponse(results=" + results + ")";
    }
}
