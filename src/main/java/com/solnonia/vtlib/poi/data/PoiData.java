/*
 * Holds one point of interest for display: the Place, its latest FuelPrice, parking results, a
 * review count, a show-state code and the user's current position. Place and showState are fixed
 * at construction. The price, parking list, review count and position can be replaced through
 * setters as fresh data arrives. getRoundedDistance and getFuelPrice derive display numbers from
 * these fields. equals, hashCode and toString cover all six fields, so replacing any field changes
 * equality and hash.
 */
package com.solnonia.vtlib.poi.data;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.geo.NearestLocation;
import com.solnonia.vtlib.poi.fuelprice.FuelPrice;
import com.solnonia.vtlib.poi.parking.ParkingResult;
import com.solnonia.vtlib.poi.place.Place;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class PoiData {

    private final Place place;
    private FuelPrice fuelPriceResult;
    private List<ParkingResult> parkingStatus;
    private int reviews;
    private final int showState;
    private LatLng currentLatLng;

    /**
     * The place, price, parking list and position must be non-null; passing null for any of them
     * throws at construction.
     */
    public PoiData(Place place, FuelPrice fuelPriceResult, List<ParkingResult> parkingStatus, int reviews, int showState, LatLng currentLatLng) {
        Intrinsics.checkParameterIsNotNull(place, "place");
        Intrinsics.checkParameterIsNotNull(fuelPriceResult, "fuelPriceResult");
        Intrinsics.checkParameterIsNotNull(parkingStatus, "parkingStatus");
        Intrinsics.checkParameterIsNotNull(currentLatLng, "currentLatLng");
        this.place = place;
        this.fuelPriceResult = fuelPriceResult;
        this.parkingStatus = parkingStatus;
        this.reviews = reviews;
        this.showState = showState;
        this.currentLatLng = currentLatLng;
    }

    public final Place getPlace() {
        return this.place;
    }

    /**
     * Setters reject null the same way, so getFuelPrice and getRoundedDistance can dereference
     * their fields without checks.
     */
    public final void setFuelPriceResult(FuelPrice fuelPriceResult) {
        Intrinsics.checkParameterIsNotNull(fuelPriceResult, "<set-?>");
        this.fuelPriceResult = fuelPriceResult;
    }

    public final void setParkingStatus(List<ParkingResult> parkingStatus) {
        Intrinsics.checkParameterIsNotNull(parkingStatus, "<set-?>");
        this.parkingStatus = parkingStatus;
    }

    public final List<ParkingResult> getParkingStatus() {
        return this.parkingStatus;
    }

    public final void setReviews(int reviews) {
        this.reviews = reviews;
    }

    public final int getReviews() {
        return this.reviews;
    }

    public final int getShowState() {
        return this.showState;
    }

    public final void setCurrentLatLng(LatLng currentLatLng) {
        Intrinsics.checkParameterIsNotNull(currentLatLng, "<set-?>");
        this.currentLatLng = currentLatLng;
    }

    /**
     * Measures miles from currentLatLng to the place's coordinates, then rounds to a whole number
     * by formatting with no decimals and parsing back; for example 12.6 miles formats as "13" and
     * returns 13.
     */
    public final int getRoundedDistance() {
        double distance = NearestLocation.distanceMiles(currentLatLng.latitude, currentLatLng.longitude, place.getLatitude(), place.getLongitude());
        Object[] args = new Object[]{distance};
        String formatted = String.format("%.0f", Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull(formatted, "java.lang.String.format(format, *args)");
        return Integer.parseInt(formatted);
    }

    // Returns 999.99 when no positive price is available.
    public final double getFuelPrice() {
        // A positive price is rounded to two decimals by formatting in Locale.US, whose dot
        // separator parseDouble accepts, and then parsing the text back; for example 3.456 becomes
        // "3.46" and returns 3.46.
        double price = 999.99;
        if (fuelPriceResult.getPrice() > 0) {
            double value = fuelPriceResult.getPrice();
            Object[] args = new Object[]{value};
            String formatted = String.format(Locale.US, "%.2f", Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(formatted, "java.lang.String.format(format, *args)");
            price = Double.parseDouble(formatted);
        }

        return price;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        // Identical references skip the field checks and fall through to true; otherwise every one
        // of the six fields must match.
        if (this != other) {
            if (!(other instanceof PoiData)) {
                return result;
            }

            PoiData that = (PoiData) other;
            if (!Intrinsics.areEqual(place, that.place) || !Intrinsics.areEqual(fuelPriceResult, that.fuelPriceResult) || !Intrinsics.areEqual(parkingStatus, that.parkingStatus) || reviews != that.reviews || showState != that.showState || !Intrinsics.areEqual(currentLatLng, that.currentLatLng)) {
                return result;
            }
        }
        result = true;
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with the usual multiply-by-31 scheme, with a
        // null reference contributing 0, so objects that are equal under equals get the same hash.
        Place currentPlace = place;
        int latLngHash = 0;
        int hash;
        if (currentPlace != null) {
            hash = currentPlace.hashCode();
        } else {
            hash = 0;
        }

        int result = hash * 31;
        FuelPrice fuelPrice = fuelPriceResult;
        if (fuelPrice != null) {
            hash = fuelPrice.hashCode();
        } else {
            hash = 0;
        }

        int partial = (result + hash) * 31;
        List parking = parkingStatus;
        if (parking != null) {
            hash = parking.hashCode();
        } else {
            hash = 0;
        }

        result = (((partial + hash) * 31 + reviews) * 31 + showState) * 31;
        LatLng latLng = currentLatLng;
        if (latLng != null) {
            latLngHash = latLng.hashCode();
        }

        return result + latLngHash;
    }

    @Override
    public String toString() {
        return "PoiData(place=" + place + ", fuelPriceResult=" + fuelPriceResult + ", parkingStatus=" + parkingStatus + ", reviews=" + reviews + ", showState=" + showState + ", currentLatLng=" + currentLatLng + ")";
    }
}
