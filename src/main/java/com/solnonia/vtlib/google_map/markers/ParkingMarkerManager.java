/*
 * Places one map marker per parking place and recolours those markers from parking status reports.
 * addMarkers walks the list from getPlaces and tags each new marker with a SyncState holding its
 * list index, place id, parking type and the gray marker type. updateParkingStatus later runs on
 * the main thread and pairs each marker after the first with the place one position earlier. It
 * then finds the status entry with that place id and turns its status text into a green, yellow or
 * red marker type. Both methods throw if the place list is null, so places must be set first.
 */
package com.solnonia.vtlib.google_map.markers;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solnonia.vtlib.google_map.SyncState;
import com.solnonia.vtlib.google_map.parkingstatus.ParkingSpotStatus;
import com.solnonia.vtlib.google_map.listeners.MarkerSelectListener;
import com.solnonia.vtlib.poi.map.BaseGoogleMap;
import com.solnonia.vtlib.poi.place.Place;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

/**
 * Sets and updates the markers of the parking spots
 * on the map according to their parking status.
 */

public final class ParkingMarkerManager extends BaseMarkerManager {

    /**
     * These are the status strings that colorForStatus compares against; the Companion exposes
     * them to other code.
     */
    private static final String FULL_STATUS = "full";
    private static final String SOME_STATUS = "some";
    private static final String FREE_STATUS = "free";
    public static final Companion Companion = new Companion(null);

    public ParkingMarkerManager(GoogleMap mMap) {
        super(mMap);
        Intrinsics.checkParameterIsNotNull(mMap, "mMap");
     }

    /**
     * A null listener throws here before it reaches the base class's marker click handling.
     */
    public final void setMarkerSelectListener(MarkerSelectListener onMarkerClickListener) {
        Intrinsics.checkParameterIsNotNull(onMarkerClickListener, "onMarkerClickListener");
        this.setMarkerClickListener(onMarkerClickListener);
    }

    @Override
    public void addMarkers() {
        // A null place list throws a NullPointerException, so places must be set before markers
        // are added.
        List<Place> places = this.getPlaces();
        if (places == null) {
            Intrinsics.throwNpe();
        }
        // index is the place's position in the list and is stored in the tag, which lets a marker
        // be traced back to its place.
        int index = 0;

        for (Place place : places) {
            LatLng position = new LatLng(place.getLatitude(), place.getLongitude());
            Marker marker = getBaseGoogleMap().addMarker(position);
            SyncState tag = new SyncState();
            tag.setIndex(Integer.valueOf(index));
            tag.setPlaceId(Long.valueOf(place.getId()));
            tag.setParkingType(place.getParkingType());
            // Every new marker starts as the gray parking type and keeps it until a status update
            // recolours it.
            tag.setMarkerType(BaseMarkerManager.Constants.getPARKING_GRAY_TYPE());
            marker.setTag(tag);
            this.resetMarker(marker);
            index++;
        }

    }

    public final void updateParkingStatus(final List<ParkingSpotStatus> parkingStatusList) {
        Intrinsics.checkParameterIsNotNull(parkingStatusList, "parkingStatusList");
        // Posting to the main looper keeps the marker changes on the UI thread, which Google Maps
        // marker calls require, so callers may invoke this from a network thread. The update runs
        // later, not before this method returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post((Runnable)(new Runnable() {
            public final void run() {
                int index = 0;

                Iterator markers = getBaseGoogleMap().getMarkers().iterator();

                while(markers.hasNext()) {
                    Marker marker = (Marker)markers.next();
                    // Markers are one position ahead of their places
                    if (index != 0) {
                        List<Place> places = getPlaces();
                        if (places == null) {
                            Intrinsics.throwNpe();
                        }
                        // For example, the marker at position 3 reads the place at list position
                        // 2.
                        long placeId = places.get(index - 1).getId();
                        Iterator statuses = ((Iterable)parkingStatusList).iterator();

                        Object match;
                        // This is a linear scan for the first status whose id equals placeId;
                        // match becomes null when none does.
                        do {
                            if (!statuses.hasNext()) {
                                match = null;
                                break;
                            }

                            match = statuses.next();
                        } while(((ParkingSpotStatus)match).getId() != placeId);

                        ParkingSpotStatus status = (ParkingSpotStatus)match;
                        // A marker with no matching status keeps its current appearance.
                        if (status != null) {
                            String statusName = status.getStatus();
                            // A matching status whose text is null throws rather than being
                            // skipped.
                            if (statusName == null) {
                                Intrinsics.throwNpe();
                            }
                            int markerType = colorForStatus(statusName);
                            setMarkerState(marker, markerType);
                        }
                    }

                    ++index;
                }

            }
        }));
    }

    /**
     * Returns green for "free", yellow for "some" and red for "full". Any other text, including
     * the same words in a different case, gives -1.
     */
    private final int colorForStatus(String status) {
        boolean isFree = Intrinsics.areEqual(status, FREE_STATUS);
        int noType;
        noType = -1;
        if (isFree) {
            return BaseMarkerManager.Constants.getPARKING_GREEN_TYPE();
        } else {
            if (Intrinsics.areEqual(status, SOME_STATUS)) {
                return BaseMarkerManager.Constants.getPARKING_YELLOW_TYPE();
            }

            if (Intrinsics.areEqual(status, FULL_STATUS)) {
                return BaseMarkerManager.Constants.getPARKING_RED_TYPE();
            }else {
                return noType;
            }
        }


    }

    /**
     * Static accessors for the three status strings.
     */
    public static final class Companion {
        private Companion() {

        }

        public final String getFULL_STATUS() {
            return ParkingMarkerManager.FULL_STATUS;
        }

        public final String getSOME_STATUS() {
            return ParkingMarkerManager.SOME_STATUS;
        }

        public final String getFREE_STATUS() {
            return ParkingMarkerManager.FREE_STATUS;
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private one,
         * which is how the outer class creates its single instance.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
