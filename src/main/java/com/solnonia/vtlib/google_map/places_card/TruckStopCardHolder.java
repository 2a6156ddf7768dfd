/*
 * Runs the filter card of six place-category buttons on the map, on top of PlacesCardController.
 * findViews has to run first: it looks up the six TextViews and hands each one its list icon
 * through selectItem. bindPlaces then fills the superclass's three parallel lists of views, states
 * and icons, all in one slot order from 0 for truckStopsView to 5 for fuelView, and binds each
 * button's click handler to the place list and the BaseGoogleMap. The overrides getTargetTypes,
 * getItemIndex and onItemSelected turn a given button into its place categories, its slot in those
 * lists and its analytics event. matchesPoiType reads a category's slot back from the state list.
 */
package com.solnonia.vtlib.google_map.places_card;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry;
import com.solnonia.vtlib.poi.map.BaseGoogleMap;
import com.solnonia.vtlib.poi.place.Place;
import com.solnonia.vtlib.poi.place.PlaceCategory;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class TruckStopCardHolder extends PlacesCardController {
    /**
     * The six filter buttons. Each stays null until findViews runs, and the methods below throw a
     * NullPointerException through Intrinsics.throwNpe if one is still null.
     */
    private TextView truckStopsView;

    private TextView pilotView;


    private TextView taView;


    private TextView lovesView;


    private TextView kwikTripView;


    private TextView fuelView;

    /**
     * Per-button state values. They are private and assigned only in the constructor, so they
     * always hold the show state when collectLabels copies them into the superclass.
     */
    private String truckStopsLabel;

    private String pilotLabel;

    private String taLabel;

    private String lovesLabel;

    private String kwikTripLabel;

    private String fuelLabel;

    /**
     * The parameter checks run after super(view, context) because a Java constructor must call
     * super first, so a null argument reaches the superclass before it is rejected here.
     */
    public TruckStopCardHolder(View view, Context context) {
        super(view, context);
        this.truckStopsLabel = PlacesCardController.companion.getShowState();
        this.pilotLabel = PlacesCardController.companion.getShowState();
        this.taLabel = PlacesCardController.companion.getShowState();
        this.lovesLabel = PlacesCardController.companion.getShowState();
        this.kwikTripLabel = PlacesCardController.companion.getShowState();
        this.fuelLabel = PlacesCardController.companion.getShowState();
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    @Override
    public void findViews() {
        // The superclass lookup runs before this card's own six buttons are found.
        super.findViews();
        this.truckStopsView = (TextView) this.getView().findViewById(R.id.tv_truck_stop);
        this.pilotView = (TextView) this.getView().findViewById(R.id.tv_pilot_flying_j);
        this.taView = (TextView) this.getView().findViewById(R.id.tv_ta_petro);
        this.lovesView = (TextView) this.getView().findViewById(R.id.tv_loves);
        this.kwikTripView = (TextView) this.getView().findViewById(R.id.tv_kwiktrip_kwikstar);
        this.fuelView = (TextView) this.getView().findViewById(R.id.tv_fuel_station);
        // Each button is paired with its list icon through selectItem, in the same order as the
        // icon list built in collectIcons.
        TextView textView = this.truckStopsView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.selectItem(textView, R.drawable.ic_list_truckstop);
        textView = this.pilotView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.selectItem(textView, R.drawable.ic_list_pilot_flyingj);
        textView = this.taView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.selectItem(textView, R.drawable.ic_list_ta);
        textView = this.lovesView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.selectItem(textView, R.drawable.ic_list_loves);
        textView = this.kwikTripView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.selectItem(textView, R.drawable.ic_list_kwitrip);
        textView = this.fuelView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.selectItem(textView, R.drawable.ic_list_fuel);
    }

    // Compares the stored state of the button that covers the given category
    public final boolean matchesPoiType(PlaceCategory type) {
        // A category matches only when its button's slot holds the hide state. Categories that
        // share a button read the same slot: ta and petro both read index 2, and pilot and flyingj
        // both read index 1. For example, if slot 3 holds the hide state, both loves and ambest
        // return true. Any category not listed returns false.
        Intrinsics.checkParameterIsNotNull(type, "type");
        boolean matches;
        switch (type) {
            case truckstops:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(0));
                break;
            case ta:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(2));
                break;
            case petro:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(2));
                break;
            case pilot:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(1));
                break;
            case flyingj:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(1));
                break;
            case loves:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(3));
                break;
            case ambest:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(3));
                break;
            case kwikTrip:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(4));
                break;
            case fuel:
                matches = PlacesCardController.companion.getHideState().equals(this.getStates().get(5));
                break;
            default:
                matches = false;
        }

        return matches;
    }

    /**
     * The three collect steps replace the superclass's view, state and icon lists before any click
     * handler is bound. All three lists share the slot order 0 for truckStopsView through 5 for
     * fuelView, which getItemIndex and matchesPoiType rely on. findViews must have run first, or
     * the first null view throws.
     */
    public final void bindPlaces(final List<Place> list, final BaseGoogleMap baseGoogleMap) {
        Intrinsics.checkParameterIsNotNull(list, "list");
        Intrinsics.checkParameterIsNotNull(baseGoogleMap, "baseGoogleMap");
        this.collectTextViews();
        this.collectLabels();
        this.collectIcons();
        TextView textView = this.truckStopsView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.bindClickListener(textView, list, baseGoogleMap);
        textView = this.pilotView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.bindClickListener(textView, list, baseGoogleMap);
        textView = this.taView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.bindClickListener(textView, list, baseGoogleMap);
        textView = this.lovesView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.bindClickListener(textView, list, baseGoogleMap);
        textView = this.kwikTripView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.bindClickListener(textView, list, baseGoogleMap);
        textView = this.fuelView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        this.bindClickListener(textView, list, baseGoogleMap);
    }

    private void collectTextViews() {
        // Slot order here is the index contract for getItemIndex, matchesPoiType, collectLabels
        // and collectIcons. Reordering one of them without the others mismatches buttons, states
        // and icons.
        TextView[] views = new TextView[6];
        TextView textView = this.truckStopsView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        views[0] = textView;
        textView = this.pilotView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        views[1] = textView;
        textView = this.taView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        views[2] = textView;
        textView = this.lovesView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        views[3] = textView;
        textView = this.kwikTripView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        views[4] = textView;
        textView = this.fuelView;
        if (textView == null) {
            Intrinsics.throwNpe();
        }

        views[5] = textView;
        this.setTextViews(kotlin.collections.CollectionsKt.arrayListOf(views));
    }

    private void collectLabels() {
        // Each call replaces the state list with six show-state values, so repeated bindPlaces
        // calls reset every slot to the show state.
        this.setStates(kotlin.collections.CollectionsKt.arrayListOf(new String[]{this.truckStopsLabel, this.pilotLabel, this.taLabel, this.lovesLabel, this.kwikTripLabel, this.fuelLabel}));
    }

    private void collectIcons() {
        // Icons follow the same slot order as the views and match the drawables passed to
        // selectItem in findViews.
        this.setIconResIds(kotlin.collections.CollectionsKt.arrayListOf(new Integer[]{R.drawable.ic_list_truckstop, R.drawable.ic_list_pilot_flyingj, R.drawable.ic_list_ta, R.drawable.ic_list_loves, R.drawable.ic_list_kwitrip, R.drawable.ic_list_fuel}));
    }

    @Override
    public List<PlaceCategory> getTargetTypes(TextView tvBtn) {
        Intrinsics.checkParameterIsNotNull(tvBtn, "tvBtn");
        // A button that covers two categories adds both; for example, pilotView yields [pilot,
        // flyingj]. A view that is none of the six yields an empty list.
        List<PlaceCategory> types = new ArrayList<>();
        PlaceCategory category;
        if (Intrinsics.areEqual(tvBtn, this.truckStopsView)) {
            category = PlaceCategory.truckstops;
            types.add(category);
        } else if (Intrinsics.areEqual(tvBtn, this.pilotView)) {
            category = PlaceCategory.pilot;
            types.add(category);
            category = PlaceCategory.flyingj;
            types.add(category);
        } else if (Intrinsics.areEqual(tvBtn, this.taView)) {
            category = PlaceCategory.ta;
            types.add(category);
            category = PlaceCategory.petro;
            types.add(category);
        } else if (Intrinsics.areEqual(tvBtn, this.lovesView)) {
            category = PlaceCategory.loves;
            types.add(category);
            category = PlaceCategory.ambest;
            types.add(category);
        } else if (Intrinsics.areEqual(tvBtn, this.kwikTripView)) {
            category = PlaceCategory.kwikTrip;
            types.add(category);
        } else if (Intrinsics.areEqual(tvBtn, this.fuelView)) {
            category = PlaceCategory.fuel;
            types.add(category);
        }

        return types;
    }

    @Override
    public int getItemIndex(TextView tvBtn) {
        Intrinsics.checkParameterIsNotNull(tvBtn, "tvBtn");
        int index;
        if (Intrinsics.areEqual(tvBtn, this.truckStopsView)) {
            index = 0;
        } else if (Intrinsics.areEqual(tvBtn, this.pilotView)) {
            index = 1;
        } else if (Intrinsics.areEqual(tvBtn, this.taView)) {
            index = 2;
        } else if (Intrinsics.areEqual(tvBtn, this.lovesView)) {
            index = 3;
        } else if (Intrinsics.areEqual(tvBtn, this.kwikTripView)) {
            index = 4;
        } else if (Intrinsics.areEqual(tvBtn, this.fuelView)) {
            index = 5;
        } else {
            // An unknown view falls back to 0, the same slot as truckStopsView, so the index alone
            // cannot tell the two apart.
            index = 0;
        }

        return index;
    }

    @Override
    public void onItemSelected(TextView tvBtn) {
        Intrinsics.checkParameterIsNotNull(tvBtn, "tvBtn");
        // Sends the matching analytics event, from runMapsAction14 for truckStopsView up to
        // runMapsAction19 for fuelView. Any other view sends nothing.
        if (Intrinsics.areEqual(tvBtn, this.truckStopsView)) {
            MapActionRegistry.INSTANCE.runMapsAction14();
        } else if (Intrinsics.areEqual(tvBtn, this.pilotView)) {
            MapActionRegistry.INSTANCE.runMapsAction15();
        } else if (Intrinsics.areEqual(tvBtn, this.taView)) {
            MapActionRegistry.INSTANCE.runMapsAction16();
        } else if (Intrinsics.areEqual(tvBtn, this.lovesView)) {
            MapActionRegistry.INSTANCE.runMapsAction17();
        } else if (Intrinsics.areEqual(tvBtn, this.kwikTripView)) {
            MapActionRegistry.INSTANCE.runMapsAction18();
        } else if (Intrinsics.areEqual(tvBtn, this.fuelView)) {
            MapActionRegistry.INSTANCE.runMapsAction19();
        }
    }
}
