/*
 * Draws a parking map: it sets the base map to parking mode, draws a circle at the current
 * position and, only when POIs exist, adds a location marker, one gray parking marker per POI, and
 * click and camera listeners. Each parking marker carries its POI id as both snippet and title.
 * updateParkingStates looks up that id in a status map and recolours the marker green, yellow or
 * red, saving the colour as its tag. The click handler and onResume share selectedMarker and
 * highlightedMarker, and the tag picks the enlarged or normal drawable. The code treats
 * getMarkers() index 0 as the location marker.
 */
package com.solnonia.vtlib.poi.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.poi.callback.TimedStateCallback;
import com.solnonia.vtlib.poi.data.PoiData;
import com.solnonia.vtlib.poi.enums.CurrentUIType;
import com.solnonia.vtlib.poi.parking.ParkingResult;
import com.solnonia.vtlib.poi.tracking.EventKeys;
import com.solnonia.vtlib.poi.tracking.PageActions;
import com.solnonia.vtlib.poi.tracking.ScreenLabels;
import com.solnonia.vtlib.util.MixpanelTracker;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ParkingMapController extends PoiMapController {

    /**
     * Last clicked non-location marker; updateParkingStates gives it the big drawable so a status
     * refresh keeps it enlarged. onResume clears it.
     */
    private Marker highlightedMarker;

    /**
     * Marker currently enlarged; null means nothing is selected.
     */
    private Marker selectedMarker;
    /**
     * Optional; when null, selections change icons without notifying anyone.
     */
    private TimedStateCallback selectionListener;

    public ParkingMapController(GoogleMap mMap) {
        super(mMap);
    }

    /**
     * Without a current position it falls back to a fixed coordinate. With an empty POI list only
     * the mode and circle are applied, with no markers or listeners.
     */
    public final void render() {
        if (getCurrentLatLng() == null) {
            setCurrentLatLng(new LatLng(29.4095880d, -82.4433900d));
        }

        resetAndAddLocation();
        if (getPoiList().size() != 0) {
            addParkingMarkers();
            bindMarkerClicks();
            setCameraChangeListener();
        }
    }

    /**
     * Same logic as the fuel map, but events are logged under the parking action.
     */
    @Override
    public void setCameraChangeListener() {
        //to see if there is change in zoom or lat/lng
        getMap().setOnCameraChangeListener(
                new GoogleMap.OnCameraChangeListener() {
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Only an exact change counts, for example stored 16.0 and camera 15.0
                        // logs a zoom-out and stores 15.0.
                        if (cameraPosition != null && !Float.valueOf(getZoom()).equals(cameraPosition.zoom)) {
                            if (cameraPosition.zoom > getZoom()) {
                                MixpanelTracker.trackEvent(PageActions.companion.getParkingMapAction(), EventKeys.companion.getOutcomeKey(), ScreenLabels.companion.getZoomInLabel());
                            } else {
                                MixpanelTracker.trackEvent(PageActions.companion.getParkingMapAction(), EventKeys.companion.getOutcomeKey(), ScreenLabels.companion.getZoomOutLabel());
                            }
                            setZoom(cameraPosition.zoom);
                        }

                        if (cameraPosition != null) {
                            LatLng lastLatLng = getLastCenterLatLng();
                            // The last centre must already be set; if it is null, this throws a
                            // NullPointerException.
                            if (lastLatLng == null) {
                                Intrinsics.throwNpe();
                            }

                            if (!lastLatLng.equals(cameraPosition.target)) {
                                MixpanelTracker.trackEvent(PageActions.companion.getParkingMapAction(), EventKeys.companion.getOutcomeKey(), ScreenLabels.companion.getDragMapLabel());
                                setLastCenterLatLng(cameraPosition.target);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Walks the markers after index 0. For each one whose numeric title is a key mapped to a
     * non-empty list, it uses the first result's status. For example, title "42" with {42: [green,
     * red]} gives the green icon and green tag. A status outside green, yellow and red leaves the
     * icon and tag unchanged, so the marker stays gray.
     */
    public final void updateParkingStates(HashMap<Long, List<ParkingResult>> parkingStateHashMap) {
        Intrinsics.checkParameterIsNotNull(parkingStateHashMap, "parkingStateHashMap");

        int i = 0;

        List list = getBaseMap().getMarkers();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            Marker marker = (Marker) iterator.next();

            // the first marker is the current location
            if (i != 0) {
                // Since the counter counts only markers that got past every check, the cap limits
                // the markers looked up, not list positions.
                if (i >= MarkerTags.getMaxParkingMarkers() + 1) {
                    break;
                }

                // skipped markers do not advance the counter
                CharSequence title = marker.getTitle();
                if (title == null || title.length() == 0) {
                    continue;
                }

                String markerTitle = marker.getTitle();
                Intrinsics.checkExpressionValueIsNotNull(markerTitle, "marker.title");

                // The title was set to the POI id in addParkingMarkers; a non-numeric title would
                // make parseLong throw.
                if (!parkingStateHashMap.containsKey(Long.parseLong(markerTitle))) {
                    continue;
                }

                String markerTitle2 = marker.getTitle();
                Intrinsics.checkExpressionValueIsNotNull(markerTitle2, "marker.title");
                Object parkingResults = parkingStateHashMap.get(Long.parseLong(markerTitle2));

                // The key exists but may map to null, in which case this throws a
                // NullPointerException.
                if (parkingResults == null) {
                    Intrinsics.throwNpe();
                }

                List parkingResultList = (List) parkingResults;
                if (parkingResultList.size() == 0) {
                    continue;
                }

                // Only the first result's status is used; later entries are ignored.
                int parkingStatus = ((ParkingResult) parkingResultList.get(0)).getStatus();

                // Statuses are compared with the tag constants, so the tag stored below equals the
                // status code.
                if (parkingStatus == MarkerTags.getParkingGreenTag()) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(
                            highlightedMarker != null && marker.equals(highlightedMarker) ?
                                    AppResources.DrawableIds.ic_parking_green_big : AppResources.DrawableIds.ic_parking_green)

                    );

                    // The tag records the colour so resetMarkerIcon and highlightMarkerIcon can
                    // choose the matching drawable.
                    marker.setTag(MarkerTags.getParkingGreenTag());
                } else if (parkingStatus == MarkerTags.getParkingYellowTag()) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(
                            highlightedMarker != null && marker.equals(highlightedMarker) ?
                                    AppResources.DrawableIds.ic_parking_yellow_big : AppResources.DrawableIds.ic_parking_yellow)

                    );
                    marker.setTag(MarkerTags.getParkingYellowTag());
                } else if (parkingStatus == MarkerTags.getParkingRedTag()) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(
                            highlightedMarker != null && marker.equals(highlightedMarker) ?
                                    AppResources.DrawableIds.ic_parking_red_big : AppResources.DrawableIds.ic_parking_red)

                    );
                    marker.setTag(MarkerTags.getParkingRedTag());
                }
            }
            i++;
        }

    }

    @Override
    public void onResume() {
        // Without a selection there is nothing to restore.
        if (selectedMarker == null) {
            return;
        }

        Marker marker = selectedMarker;
        if (marker == null) {
            Intrinsics.throwNpe();
        }

        // Restores the normal drawable and z-index, and clears both fields so the next click
        // counts as a fresh selection.
        resetMarkerIcon(marker);
        selectedMarker = null;
        highlightedMarker = null;
    }

    private final void resetAndAddLocation() {
        // The mode is set before the circle is drawn. The zoom set below is the baseline for the
        // camera listener.
        getBaseMap().setMode(MarkerTags.getParkingMode());
        getBaseMap().drawCircle(getCurrentLatLng(), MarkerTags.getCircleRadius(), Integer.valueOf(getResources().getColor(AppResources.ColorIds.time_remaining_blue)), 4.0f);
        setZoom(MarkerTags.getParkingZoom());
    }

    private final void addParkingMarkers() {
        // Added first so the location marker lands at index 0. The POI markers follow, gray until
        // updateParkingStates recolours them, with the id as the snippet for clicks and as the
        // title for status lookups.
        getBaseMap().addMarker(getCurrentLatLng(), null, null);

        for (PoiData poi : getPoiList()) {
            LatLng latLng = new LatLng(poi.getPlace().getLatitude(), poi.getPlace().getLongitude());
            Marker otherMarker = getBaseMap().addMarker(latLng, null, Integer.valueOf(AppResources.DrawableIds.ic_parking_gray));
            otherMarker.setTag(MarkerTags.getParkingGrayTag());
            otherMarker.setSnippet(String.valueOf(poi.getPlace().getId()));
            otherMarker.setTitle(String.valueOf(poi.getPlace().getId()));
        }
    }

    /**
     * Same outcomes as the fuel map: the location marker returns false; otherwise a click selects,
     * ignores a repeat, or switches, and reports the id with FIND_PARKING_MAP.
     */
    private final void bindMarkerClicks() {
        getMap().setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {
                    public final boolean onMarkerClick(Marker marker) {
                        marker.hideInfoWindow();

                        if (marker.equals(getBaseMap().getMarkers().get(0))) {
                            return false;
                        } else {
                            highlightedMarker = marker;

                            long poiId;
                            if (selectedMarker == null) {
                                ParkingMapController.this.selectedMarker = marker;
                                highlightMarkerIcon(marker);
                                String snippet = marker.getSnippet();
                                Intrinsics.checkExpressionValueIsNotNull(snippet, "marker.snippet");
                                // Throws NumberFormatException if the snippet is not numeric.
                                poiId = Long.parseLong(snippet);
                                TimedStateCallback selectionListener = ParkingMapController.this.getSelectionListener();

                                if (selectionListener != null) {
                                    selectionListener.onStateChanged(poiId, CurrentUIType.FIND_PARKING_MAP);
                                }

                                return true;
                            } else if (!(!Intrinsics.areEqual(selectedMarker, marker))) {
                                return true;
                            } else {
                                resetMarkerIcon(selectedMarker);
                                selectedMarker = marker;

                                highlightMarkerIcon(marker);
                                String snippet = marker.getSnippet();
                                Intrinsics.checkExpressionValueIsNotNull(snippet, "marker.snippet");
                                poiId = Long.parseLong(snippet);
                                TimedStateCallback selectionListener = ParkingMapController.this.getSelectionListener();

                                if (selectionListener != null) {
                                    selectionListener.onStateChanged(poiId, CurrentUIType.FIND_PARKING_MAP);
                                }
                            }

                            return true;
                        }

                    }
                }
        );
    }

    /**
     * Z-index 0 returns the marker below the selection. Each of the four colour tags maps to its
     * normal drawable; other tags leave the icon unchanged.
     */
    private final void resetMarkerIcon(Marker marker) {
        marker.setZIndex(0.0f);

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getParkingGreenTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_parking_green));
        }

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getParkingYellowTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_parking_yellow));
        }

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getParkingRedTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_parking_red));
        }

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getParkingGrayTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_parking_gray));
        }
    }


    /**
     * Z-index 2 keeps the selection drawn on top. Each colour tag maps to its enlarged drawable.
     */
    private final void highlightMarkerIcon(Marker marker) {
        marker.setZIndex(2.0f);

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getParkingGreenTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_parking_green_big));
        }

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getParkingYellowTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_parking_yellow_big));
        }

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getParkingRedTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_parking_red_big));
        }

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getParkingGrayTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_parking_gray_big));
        }
    }

    public final TimedStateCallback getSelectionListener() {
        return selectionListener;
    }

    public final void setSelectionListener(TimedStateCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

}
