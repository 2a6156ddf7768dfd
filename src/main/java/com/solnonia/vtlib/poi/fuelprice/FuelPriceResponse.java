/*
 * Models the inner results object of the fuel-price reply: a Gson-mapped list of FuelPrice
 * records, with equality and hashing taken from the list.
 */
package com.solnonia.vtlib.poi.fuelprice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FuelPriceResponse {
    @SerializedName("results")
    private final List<FuelPrice> results;

    /**
     * Mask 1 selects the default, so the no-argument form leaves the list null until Gson sets the
     * field from the JSON.
     */
    public FuelPriceResponse() {
        this(null, 1, null);
    }

    public FuelPriceResponse(List<FuelPrice> results) {
        this.results = results;
    }

    // Default-argument constructor: a set bit in mask selects the default value.
    public FuelPriceResponse(List results, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : results);
    }

    public final List<FuelPrice> getResults() {
        return this.results;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (this != other) {
            if (!(other instanceof FuelPriceResponse)) {
                return result;
            }

            FuelPriceResponse that = (FuelPriceResponse) other;
            // Lists compare element by element through FuelPrice.equals, and two null lists are
            // equal.
            if (!Intrinsics.areEqual(results, that.results)) {
                return result;
            }
        }
        result = true;
        return result;
    }

    @Override
    public int hashCode() {
        List list = results;
        int hash;
        // A null list hashes to 0, while an empty list hashes to 1 under List.hashCode.
        if (list != null) {
            hash = list.hashCode();
        } else {
            hash = 0;
        }

        return hash;
    }

    @Override
    public String toString() {
        return "FuelPriceResponse(result=" + results + ")";
    }
}
