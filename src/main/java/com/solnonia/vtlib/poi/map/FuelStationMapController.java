/*
 * Draws a fuel-station map on the GoogleMap held by PoiMapController: a circle around the current
 * position and, only when POIs exist, a location marker, one station marker per POI, and click and
 * camera listeners. The code treats getMarkers() index 0 as the location marker, and indices 1
 * onward follow POI order, which lets setFuelPrices pair marker i with price i-1. setFuelPrices
 * swaps station icons for rendered price bubbles and retags them, and that tag later decides
 * whether highlighting or resetting draws a bubble or a station drawable. A click selects a
 * station, enlarges it and reports the POI id from its snippet to the selection listener; onResume
 * shrinks it back and clears the selection.
 */
package com.solnonia.vtlib.poi.map;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.poi.callback.TimedStateCallback;
import com.solnonia.vtlib.poi.data.PoiData;
import com.solnonia.vtlib.poi.enums.CurrentUIType;
import com.solnonia.vtlib.poi.fuelprice.FuelPrice;
import com.solnonia.vtlib.poi.tracking.EventKeys;
import com.solnonia.vtlib.poi.tracking.PageActions;
import com.solnonia.vtlib.poi.tracking.ScreenLabels;
import com.solnonia.vtlib.util.MixpanelTracker;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class FuelStationMapController extends PoiMapController {

    /**
     * Last clicked non-location marker, set on every such click, including a repeat click on the
     * selected one. setFuelPrices checks it so that a price refresh keeps the big bubble on it;
     * onResume clears it.
     */
    private Marker highlightedMarker;

    /**
     * Marker currently drawn enlarged; null means no selection. The click handler compares against
     * it with equals to decide between a new selection, a repeat click or a switch.
     */
    private Marker selectedMarker;
    /**
     * Optional receiver of selections; when null, clicks still change icons but no one is
     * notified.
     */
    private TimedStateCallback selectionListener;

    public FuelStationMapController(GoogleMap mMap) {
        super(mMap);
    }

    /**
     * Needs the base class's POI list, and ideally the current position, set first. With no
     * position it falls back to a fixed coordinate so the circle has a centre. With an empty POI
     * list only the circle is drawn: there is no location marker and no listeners, so clicks and
     * camera moves are ignored.
     */
    public final void render() {
        if (getCurrentLatLng() == null) {
            setCurrentLatLng(new LatLng(29.4095880d, -82.4433900d));
        }
        addLocationMarker();
        if (getPoiList().size() != 0) {
            addStationMarkers();
            bindMarkerClicks();
            setCameraChangeListener();
        }
    }

    @Override
    public void setCameraChangeListener() {
        //to see if there is change in zoom or lat/lng
        getMap().setOnCameraChangeListener(
                new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Boxes the stored zoom to Float and compares it with equals, so only an
                        // exact difference counts. For example, stored 14.0 and camera 15.5 logs a
                        // zoom-in and stores 15.5, and a later event at 15.5 logs nothing.
                        if (cameraPosition != null && !Float.valueOf(getZoom()).equals(cameraPosition.zoom)) {
                            if (cameraPosition.zoom > getZoom()) {
                                MixpanelTracker.trackEvent(PageActions.companion.getFuelMapAction(), EventKeys.companion.getOutcomeKey(), ScreenLabels.companion.getZoomInLabel());
                            } else {
                                MixpanelTracker.trackEvent(PageActions.companion.getFuelMapAction(), EventKeys.companion.getOutcomeKey(), ScreenLabels.companion.getZoomOutLabel());
                            }
                            setZoom(cameraPosition.zoom);
                        }

                        if (cameraPosition != null) {
                            LatLng lastLatLng = getLastCenterLatLng();
                            // The last centre must have been set before the first camera event; if
                            // it is null, Intrinsics.throwNpe throws a NullPointerException here.
                            if (lastLatLng == null) {
                                Intrinsics.throwNpe();
                            }

                            // Any change of target logs a drag and becomes the new reference, so
                            // each distinct centre is logged once.
                            if (!lastLatLng.equals(cameraPosition.target)) {
                                MixpanelTracker.trackEvent(PageActions.companion.getFuelMapAction(), EventKeys.companion.getOutcomeKey(), ScreenLabels.companion.getDragMapLabel());
                                setLastCenterLatLng(cameraPosition.target);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Walks the markers from index 1 and pairs marker i with fuelPriceList.get(i - 1). With a
     * maximum of 5, markers 1 to 5 take prices 0 to 4, and later markers keep their station icon
     * and tag. A null entry or a price of 0.0 retags the marker as a plain station and leaves its
     * icon alone. A non-zero price becomes a bubble icon, the marker's title and the price tag.
     */
    public final void setFuelPrices(List<FuelPrice> fuelPriceList) {
        Intrinsics.checkParameterIsNotNull(fuelPriceList, "fuelPriceList");

        List list = getBaseMap().getMarkers();

        int i = 0;

        for (Iterator iterator = list.iterator(); iterator.hasNext(); i++) {
            iterator.next();

            // the first marker is the current location
            if (i == 0) {
                continue;
            }

            // Stops at index max + 1, so at most MaxFuelPriceMarkers markers get prices.
            if (i >= MarkerTags.getMaxFuelPriceMarkers() + 1) {
                break;
            }

            Marker marker = (Marker) list.get(i);

            FuelPrice fuelPrice = fuelPriceList.get(i - 1);

            // A null entry becomes 0.0, which takes the plain-station path below.
            double priceVal = fuelPrice != null ? fuelPrice.getPrice() : 0.0D;

            int markerTag = MarkerTags.getFuelStationTag(); // default

            if (fuelPrice != null && priceVal != 0.0D) {

                View priceLayout = LayoutInflater.from(getContext()).inflate(AppResources.Layout.fuel_price_layout, null);

                Object[] params = {priceVal};
                // Formats with two decimals in the default locale, for example 3.456 becomes
                // "3.46". The string is also stored as the title, so applyPriceBubble can redraw
                // the bubble later without the price list.
                String priceStr = String.format("%.2f", Arrays.copyOf(params, params.length));
                Intrinsics.checkExpressionValueIsNotNull(priceStr, "java.lang.String.format(format, *args)");

                TextView priceField = priceLayout.findViewById(AppResources.ViewIds.price);
                Intrinsics.checkExpressionValueIsNotNull(priceField, "view.findViewById<TextView>(R.id.price)");
                priceField.setText(priceStr);


                // Uses the same big background and 16sp text as applyPriceBubble's big style, so a
                // refresh does not shrink the current selection.
                if (highlightedMarker != null && marker.equals(highlightedMarker)) {
                    LinearLayout bgView = priceLayout.findViewById(AppResources.ViewIds.price_background);
                    bgView.setBackgroundResource(AppResources.DrawableIds.ic_fuel_price_big);
                    TextView priceField2 = priceLayout.findViewById(AppResources.ViewIds.price);
                    Intrinsics.checkExpressionValueIsNotNull(priceField2, "view.findViewById<TextView>(R.id.price)");
                    priceField2.setTextSize(16.0f);
                }


                BaseGoogleMap baseGoogleMap = getBaseMap();
                Intrinsics.checkExpressionValueIsNotNull(priceLayout, "view");
                // Marker icons take bitmaps, not views, so the inflated layout is rendered to a
                // bitmap first.
                Bitmap markerBitmap = baseGoogleMap.createBitmapFromView(priceLayout);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

                marker.setTitle(priceStr);
                markerTag = MarkerTags.getFuelPriceTag();
            }

            // Every marker visited gets a tag, and resetMarkerIcon and highlightMarkerIcon branch
            // on it.
            marker.setTag(markerTag);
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

        // Restores the normal icon and z-index, then clears both fields so the next click counts
        // as a fresh selection.
        resetMarkerIcon(marker);
        selectedMarker = null;
        highlightedMarker = null;
    }

    /**
     * Sets the stored zoom to the fuel-station zoom so the camera listener's first comparison has
     * a baseline. The circle uses the blue colour resource and 4.0f.
     */
    private final void addLocationMarker() {
        getBaseMap().drawCircle(getCurrentLatLng(), MarkerTags.getCircleRadius(), Integer.valueOf(getResources().getColor(AppResources.ColorIds.time_remaining_blue)), 4.0f);
        setZoom(MarkerTags.getFuelStationZoom());
    }

    /**
     * Adds the location marker first, with no title and no icon argument, so it sits at index 0,
     * where the click handler and setFuelPrices expect it. The POI markers follow in list order,
     * each with the station icon and tag and its POI id as the snippet.
     */
    private final void addStationMarkers() {
        getBaseMap().addMarker(getCurrentLatLng(), null, null);

        for (PoiData poi : getPoiList()) {
            LatLng latLng = new LatLng(poi.getPlace().getLatitude(), poi.getPlace().getLongitude());
            Marker otherMarker = getBaseMap().addMarker(latLng, null, Integer.valueOf(AppResources.DrawableIds.ic_fuel_station));
            otherMarker.setTag(MarkerTags.getFuelStationTag());
            otherMarker.setSnippet(String.valueOf(poi.getPlace().getId()));
        }
    }

    /**
     * Hides any info window first. A click on the location marker returns false, leaving the map's
     * default handling to run. A new selection highlights and notifies, a repeat click on the
     * selected marker changes nothing, and a different marker resets the old one before
     * highlighting and notifying. Returning true consumes the click.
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

                            if (selectedMarker == null) {
                                FuelStationMapController.this.selectedMarker = marker;
                                highlightMarkerIcon(marker);
                                String snippet = marker.getSnippet();
                                Intrinsics.checkExpressionValueIsNotNull(snippet, "marker.snippet");
                                // The snippet holds the POI id written by addStationMarkers;
                                // Long.parseLong throws NumberFormatException if the snippet is
                                // not numeric.
                                long poiId = Long.parseLong(snippet);
                                TimedStateCallback selectionListener = FuelStationMapController.this.getSelectionListener();

                                if (selectionListener != null) {
                                    selectionListener.onStateChanged(poiId, CurrentUIType.FUEL_STATION_MAP);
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
                                long poiId = Long.parseLong(snippet);
                                TimedStateCallback selectionListener = FuelStationMapController.this.getSelectionListener();
                                if (selectionListener != null) {
                                    selectionListener.onStateChanged(poiId, CurrentUIType.FUEL_STATION_MAP);
                                }
                            }

                            return true;
                        }
                    }
                }
        );
    }

    /**
     * Z-index 0 returns the marker below highlighted ones. The tag picks either a normal bubble
     * redrawn from the title or the station drawable; any other tag leaves the icon unchanged.
     */
    private final void resetMarkerIcon(Marker marker) {
        if (marker == null) {
            Intrinsics.throwNpe();
        }

        marker.setZIndex(0.0f);

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getFuelPriceTag())) {
            applyPriceBubble(MarkerTags.getNormalPriceBubble(), marker);
        }

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getFuelStationTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_fuel_station));
        }
    }

    /**
     * Z-index 2 draws the selection above markers at 0.
     */
    private final void highlightMarkerIcon(Marker marker) {
        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getFuelPriceTag())) {
            applyPriceBubble(MarkerTags.getBigPriceBubble(), marker);
        }

        if (Intrinsics.areEqual(marker.getTag(), MarkerTags.getFuelStationTag())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.ic_fuel_station_big));
        }

        marker.setZIndex(2.0f);
    }

    /**
     * Normal builds the ic_fuel_price background with 14sp text, and big builds ic_fuel_price_big
     * with 16sp. Both show the marker title set by setFuelPrices. Any other type changes nothing.
     */
    private final void applyPriceBubble(int type, Marker marker) {
        if (type == MarkerTags.getNormalPriceBubble()) {
            View priceLayout = LayoutInflater.from(getContext()).inflate(AppResources.Layout.fuel_price_layout, null);
            LinearLayout bgView = priceLayout.findViewById(AppResources.ViewIds.price_background);
            TextView priceField = priceLayout.findViewById(AppResources.ViewIds.price);
            bgView.setBackgroundResource(AppResources.DrawableIds.ic_fuel_price);
            Intrinsics.checkExpressionValueIsNotNull(priceField, "priceText");
            priceField.setTextSize(14.0f);
            priceField.setText(marker.getTitle());

            BaseGoogleMap baseGoogleMap = getBaseMap();
            Intrinsics.checkExpressionValueIsNotNull(priceLayout, "view");
            Bitmap markerBitmap = baseGoogleMap.createBitmapFromView(priceLayout);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        } else if (type == MarkerTags.getBigPriceBubble()) {
            View priceLayout = LayoutInflater.from(getContext()).inflate(AppResources.Layout.fuel_price_layout, null);
            LinearLayout bgView = priceLayout.findViewById(AppResources.ViewIds.price_background);
            TextView priceField = priceLayout.findViewById(AppResources.ViewIds.price);
            bgView.setBackgroundResource(AppResources.DrawableIds.ic_fuel_price_big);
            Intrinsics.checkExpressionValueIsNotNull(priceField, "priceText");
            priceField.setTextSize(16.0f);
            priceField.setText(marker.getTitle());

            BaseGoogleMap baseGoogleMap = getBaseMap();
            Intrinsics.checkExpressionValueIsNotNull(priceLayout, "view");
            Bitmap markerBitmap = baseGoogleMap.createBitmapFromView(priceLayout);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        }
    }


    public final TimedStateCallback getSelectionListener() {
        return selectionListener;
    }

    public final void setSelectionListener(TimedStateCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

}
