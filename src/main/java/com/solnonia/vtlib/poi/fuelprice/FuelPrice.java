/*
 * Carries one fuel price record that Gson reads from the id, price and updated_at JSON fields.
 * equals, hashCode and toString are value-based over all three fields.
 */
package com.solnonia.vtlib.poi.fuelprice;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FuelPrice {
    @SerializedName("id")
    private final long id;
    @SerializedName("price")
    private final double price;
    @SerializedName("updated_at")
    private final String updatedAt;

    /**
     * Passes mask 7, which has all three bits set, so every field takes its default: id 0, price
     * 999.99 and updatedAt null.
     */
    public FuelPrice() {
        this(0L, 0.0D, null, 7, null);
    }

    public FuelPrice(long id, double price, String updateAt) {
        this.id = id;
        this.price = price;
        this.updatedAt = updateAt;

    }

    // Default-argument constructor: a set bit in mask selects the default value.
    public FuelPrice(long id, double price, String updateAt, int mask, DefaultConstructorMarker marker) {
        // For example, mask 2 keeps the given id and timestamp but replaces the price with 999.99,
        // the same fallback PoiData.getFuelPrice returns.
        this((mask & 1) != 0 ? 0L : id, (mask & 2) != 0 ? 999.99 : price, (mask & 4) != 0 ? null : updateAt);
    }

    public final long getId() {
        return this.id;
    }

    public final double getPrice() {
        return this.price;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (this != other) {
            if (!(other instanceof FuelPrice)) {
                return result;
            }

            FuelPrice that = (FuelPrice) other;
            // Prices are compared with Double.compare, so two NaN prices count as equal while 0.0
            // and -0.0 do not.
            if (id != that.id || Double.compare(price, that.price) != 0 || !Intrinsics.areEqual(updatedAt, that.updatedAt)) {
                return result;
            }
        }
        result = true;
        return result;
    }

    @Override
    public int hashCode() {
        long idValue = id;
        long priceBits = Double.doubleToLongBits(price);
        String updated = updatedAt;
        int updatedHash;
        if (updated != null) {
            updatedHash = updated.hashCode();
        } else {
            updatedHash = 0;
        }

        // Each 64-bit value is folded to an int by XOR of its high and low halves, then combined
        // with the timestamp hash by multiplying by 31.
        return ((int) (idValue ^ idValue >>> 32) * 31 + (int) (priceBits >>> 32 ^ priceBits)) * 31 + updatedHash;
    }

    @Override
    public String toString() {
        return "FuelPriceResult(id=" + id + ", price=" + price + ", updatedAt=" + updatedAt + ")";
    }
}
