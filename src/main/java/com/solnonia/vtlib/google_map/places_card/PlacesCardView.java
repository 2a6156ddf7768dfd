/*
 * Builds a card of eight place-type toggle buttons and ties each button to a slot index, one or
 * more place categories, an icon and a MapActionRegistry action. findViews must run before
 * bindData, because bindData hands the looked-up TextViews to the base controller and wires their
 * clicks. bindData fills the base controller's text view, state and icon lists in one shared
 * button order, so position i in each list refers to the same button. getItemIndex and matchesType
 * use those positions, and categories grouped on one button (pilot and flyingj, ta and petro,
 * loves and ambest) read a single slot.
 */
package com.solnonia.vtlib.google_map.places_card;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry;
import com.solnonia.vtlib.poi.map.BaseGoogleMap;
import com.solnonia.vtlib.poi.place.Place;
import com.solnonia.vtlib.poi.place.PlaceCategory;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class PlacesCardView extends PlacesCardController {
    private TextView truckStopView;
    private TextView pilotFlyingJView;
    private TextView taPetroView;
    private TextView lovesView;
    private TextView kwikTripView;
    private TextView restAreaView;
    private TextView parkingView;
    private TextView walmartsView;

    /**
     * Each label starts as the controller's show state. These private fields are never reassigned
     * in this class, so setTags always publishes the values captured at construction.
     */
    private String truckStopLabel = PlacesCardController.companion.getShowState();
    private String taLabel = PlacesCardController.companion.getShowState();
    private String pilotLabel = PlacesCardController.companion.getShowState();
    private String lovesLabel = PlacesCardController.companion.getShowState();
    private String kwikTripLabel = PlacesCardController.companion.getShowState();
    private String restAreaLabel = PlacesCardController.companion.getShowState();
    private String parkingLabel = PlacesCardController.companion.getShowState();
    private String walmartsLabel = PlacesCardController.companion.getShowState();

    public PlacesCardView(View view, Context context) {
        super(view, context);
    }

    @Override
    public void findViews() {
        // The base lookup runs first. Each button is then found by its layout id and passed to
        // selectItem with the same icon that setIconIds later places at that button's index.
        super.findViews();
        truckStopView = (TextView) getView().findViewById(AppResources.ViewIds.tv_truck_stop);
        pilotFlyingJView = (TextView) getView().findViewById(AppResources.ViewIds.tv_pilot_flying_j);
        taPetroView = (TextView) getView().findViewById(AppResources.ViewIds.tv_ta_petro);
        lovesView = (TextView) getView().findViewById(AppResources.ViewIds.tv_loves);
        kwikTripView = (TextView) getView().findViewById(AppResources.ViewIds.tv_kwiktrip_kwikstar);
        restAreaView = (TextView) getView().findViewById(AppResources.ViewIds.tv_rest_areas);
        parkingView = (TextView) getView().findViewById(AppResources.ViewIds.tv_parking);
        walmartsView = (TextView) getView().findViewById(AppResources.ViewIds.tv_walmarts);

        selectItem(truckStopView, AppResources.DrawableIds.ic_list_truckstop);
        selectItem(pilotFlyingJView, AppResources.DrawableIds.ic_list_pilot_flyingj);
        selectItem(taPetroView, AppResources.DrawableIds.ic_list_ta);
        selectItem(lovesView, AppResources.DrawableIds.ic_list_loves);
        selectItem(kwikTripView, AppResources.DrawableIds.ic_list_kwitrip);
        selectItem(restAreaView, AppResources.DrawableIds.ic_list_restarea);
        selectItem(parkingView, AppResources.DrawableIds.ic_list_parking);
        selectItem(walmartsView, AppResources.DrawableIds.ic_list_walmarts);
    }

    // Categories that share a button share the same state slot.
    public final boolean matchesType(PlaceCategory type) {
        // Reads the slot of the button that covers the category and reports whether it holds the
        // hide state. For example, flyingj and pilot both read slot 1. The get calls expect the
        // eight-entry list that setTags installs. A category with no button here, such as ws,
        // reaches default and yields false, and a null type throws NullPointerException from the
        // enum switch.
        switch (type) {
            case truckstops:
                return PlacesCardController.companion.getHideState().equals(getStates().get(0));
            case ta:
                return PlacesCardController.companion.getHideState().equals(getStates().get(2));
            case petro:
                return PlacesCardController.companion.getHideState().equals(getStates().get(2));
            case loves:
                return PlacesCardController.companion.getHideState().equals(getStates().get(3));
            case pilot:
                return PlacesCardController.companion.getHideState().equals(getStates().get(1));
            case kwikTrip:
                return PlacesCardController.companion.getHideState().equals(getStates().get(4));
            case flyingj:
                return PlacesCardController.companion.getHideState().equals(getStates().get(1));
            case restarea:
                return PlacesCardController.companion.getHideState().equals(getStates().get(5));
            case ambest:
                return PlacesCardController.companion.getHideState().equals(getStates().get(3));
            case walmarts:
                return PlacesCardController.companion.getHideState().equals(getStates().get(7));
            case parkinkg:
                return PlacesCardController.companion.getHideState().equals(getStates().get(6));
            default:
                return false;
        }
    }

    public final void bindData(final List<Place> list, final BaseGoogleMap baseGoogleMap) {
        // These three calls install the view, state and icon lists in the same button order. They
        // come before the click bindings so the lists are in place before any handler can run.
        addViews();
        setTags();
        setIconIds();

        // Every button receives the same place list and map, so all eight act on one shared data
        // set.
        bindClickListener(truckStopView, list, baseGoogleMap);
        bindClickListener(pilotFlyingJView, list, baseGoogleMap);
        bindClickListener(taPetroView, list, baseGoogleMap);
        bindClickListener(lovesView, list, baseGoogleMap);
        bindClickListener(kwikTripView, list, baseGoogleMap);
        bindClickListener(restAreaView, list, baseGoogleMap);
        bindClickListener(parkingView, list, baseGoogleMap);
        bindClickListener(walmartsView, list, baseGoogleMap);
    }

    private void addViews() {
        setTextViews(CollectionsKt.arrayListOf(truckStopView, pilotFlyingJView, taPetroView, lovesView,
                kwikTripView, restAreaView, parkingView, walmartsView));
    }

    private void setTags() {
        // All eight entries equal the show state, so the order of the label fields does not change
        // the contents of the list.
        setStates(CollectionsKt.arrayListOf(truckStopLabel, taLabel, pilotLabel, lovesLabel, kwikTripLabel, restAreaLabel, parkingLabel, walmartsLabel));
    }

    private void setIconIds() {
        setIconResIds(CollectionsKt.arrayListOf(AppResources.DrawableIds.ic_list_truckstop, AppResources.DrawableIds.ic_list_pilot_flyingj,
                AppResources.DrawableIds.ic_list_ta, AppResources.DrawableIds.ic_list_loves, AppResources.DrawableIds.ic_list_kwitrip,
                AppResources.DrawableIds.ic_list_restarea, AppResources.DrawableIds.ic_list_parking, AppResources.DrawableIds.ic_list_walmarts));
    }

    @Override
    public List<PlaceCategory> getTargetTypes(TextView tvBtn) {
        // Grouped buttons return two categories, matching the slots they share in matchesType. A
        // view that is not one of the eight gives an empty list.
        ArrayList<PlaceCategory> placeCategories = new ArrayList<>();
        if (tvBtn.equals(truckStopView)) {
            placeCategories.add(PlaceCategory.truckstops);
        } else if (tvBtn.equals(pilotFlyingJView)) {
            placeCategories.add(PlaceCategory.pilot);
            placeCategories.add(PlaceCategory.flyingj);
        } else if (tvBtn.equals(taPetroView)) {
            placeCategories.add(PlaceCategory.ta);
            placeCategories.add(PlaceCategory.petro);
        } else if (tvBtn.equals(lovesView)) {
            placeCategories.add(PlaceCategory.loves);
            placeCategories.add(PlaceCategory.ambest);
        } else if (tvBtn.equals(kwikTripView)) {
            placeCategories.add(PlaceCategory.kwikTrip);
        } else if (tvBtn.equals(restAreaView)) {
            placeCategories.add(PlaceCategory.restarea);
        } else if (tvBtn.equals(parkingView)) {
            placeCategories.add(PlaceCategory.parkinkg);
        } else if (tvBtn.equals(walmartsView)) {
            placeCategories.add(PlaceCategory.walmarts);
        }
        return placeCategories;
    }

    @Override
    public int getItemIndex(TextView tvBtn) {
        int i;
        // The indexes follow the order used in addViews. An unrecognised view falls back to 0, the
        // same slot as the truck stop button.
        if (tvBtn.equals(truckStopView)) {
            i = 0;
        } else if (tvBtn.equals(pilotFlyingJView)) {
            i = 1;
        } else if (tvBtn.equals(taPetroView)) {
            i = 2;
        } else if (tvBtn.equals(lovesView)) {
            i = 3;
        } else if (tvBtn.equals(kwikTripView)) {
            i = 4;
        } else if (tvBtn.equals(restAreaView)) {
            i = 5;
        } else if (tvBtn.equals(parkingView)) {
            i = 6;
        } else if (tvBtn.equals(walmartsView)) {
            i = 7;
        } else {
            i = 0;
        }
        return i;
    }


    @Override
    public void onItemSelected(TextView tvBtn) {
        // Each recognised button triggers its own registry action, and any other view triggers
        // nothing.
        if (tvBtn.equals(truckStopView)) {
            MapActionRegistry.INSTANCE.runMapsAction14();
        } else if (tvBtn.equals(pilotFlyingJView)) {
            MapActionRegistry.INSTANCE.runMapsAction15();
        } else if (tvBtn.equals(taPetroView)) {
            MapActionRegistry.INSTANCE.runMapsAction16();
        } else if (tvBtn.equals(lovesView)) {
            MapActionRegistry.INSTANCE.runMapsAction17();
        } else if (tvBtn.equals(kwikTripView)) {
            MapActionRegistry.INSTANCE.runMapsAction18();
        } else if (tvBtn.equals(restAreaView)) {
            MapActionRegistry.INSTANCE.runMapsAction20();
        } else if (tvBtn.equals(parkingView)) {
            MapActionRegistry.INSTANCE.runMapsAction21();
        } else if (tvBtn.equals(walmartsView)) {
            MapActionRegistry.INSTANCE.runMapsAction22();
        }
    }
}
