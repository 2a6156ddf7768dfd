/*
 * Single-button form of the places card that toggles weigh-station places (category ws). It uses
 * the same sequence as the multi-button card. findViews finds the button, then bindData installs
 * one-entry view, state and icon lists on the base controller and routes taps to handleTap with
 * the given place list and map.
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

public final class WeightStationCard extends PlacesCardController {
    private TextView weightStationView;

    private String weightStationLabel = PlacesCardController.companion.getShowState();

    public WeightStationCard(View view, Context context) {
        super(view, context);
    }

    @Override
    public void findViews() {
        super.findViews();
        weightStationView = (TextView) getView().findViewById(AppResources.ViewIds.tv_weight_station);
        selectItem(weightStationView, AppResources.DrawableIds.ic_list_ws);
    }

    public final boolean matchesType(PlaceCategory type) {
        switch (type) {
            case ws:
                // Compares the hide state with this card's own label field rather than with
                // getStates(). The field holds the show state set at construction and is not
                // reassigned in this class.
                return PlacesCardController.companion.getHideState().equals(weightStationLabel);
            default:
                return false;
        }
    }

    public final void bindData(final List<Place> list, final BaseGoogleMap baseGoogleMap) {
        addViews();
        setTags();
        setIconIds();

        // The listener calls handleTap directly with the captured list and map instead of going
        // through bindClickListener.
        weightStationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                handleTap(weightStationView, list, baseGoogleMap);
            }
        });
    }

    private void addViews() {
        setTextViews(CollectionsKt.arrayListOf(weightStationView));
    }

    private void setTags() {
        setStates(CollectionsKt.arrayListOf(weightStationLabel));
    }

    private void setIconIds() {
        setIconResIds(CollectionsKt.arrayListOf(AppResources.DrawableIds.ic_list_ws));
    }

    @Override
    public List<PlaceCategory> getTargetTypes(TextView tvBtn) {
        ArrayList<PlaceCategory> placeCategories = new ArrayList<>();
        // The button argument is ignored, so every call returns the single ws category.
        placeCategories.add(PlaceCategory.ws);

        return placeCategories;
    }

    @Override
    public void onItemSelected(TextView tvBtn) {
        if (tvBtn.equals(weightStationView)) {
            MapActionRegistry.INSTANCE.runMapsAction13();
        }
    }

    @Override
    public int getItemIndex(TextView tvBtn) {
        // Only one slot exists, so every button maps to index 0.
        return 0;
    }
}
