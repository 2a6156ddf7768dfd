/*
 * Hosts the parking and fuel-station screen. A launch intent carries a marker tag, and onCreate
 * turns it into the starting CurrentUIType, adds the list fragment once and builds the title bar.
 * The state field drives updateTitleBar, which rebuilds the middle title and the right-hand view.
 * Taps on the right container go to whatever ViewCallback is set at tap time. Callers change the
 * screen through PoiView by calling setState and then updateTitleBar, since setState alone touches
 * no views. A back press is reported to tracking with the state current at that moment.
 */
package com.solnonia.vtlib.poi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.poi.callback.ViewCallback;
import com.solnonia.vtlib.poi.enums.CurrentUIType;
import com.solnonia.vtlib.poi.map.PoiMapController;
import com.solnonia.vtlib.poi.tracking.PoiTracker;
import com.solnonia.vtlib.title_bar.TitleBar;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.VtActivity;

public final class PoiActivity extends VtActivity implements PoiView {

    /**
     * Holds the launch helpers; its private constructor leaves this field as the only instance.
     */
    public static final PoiActivityCompanion Companion = new PoiActivityCompanion();
    /**
     * Intent extra name under which the companion stores the marker tag that onCreate reads.
     */
    private static final String stateExtraKey = "show_state";
    /**
     * Current screen mode; it starts as the parking map and stays so when the launch tag matches
     * neither known tag.
     */
    private CurrentUIType state = CurrentUIType.FIND_PARKING_MAP;
    /**
     * Receives taps on the title bar's right container; while null, taps do nothing.
     */
    private ViewCallback clickHandler;

    public final void setClickHandler(ViewCallback viewCallback) {
        this.clickHandler = viewCallback;
    }

    public final ViewCallback getClickHandler() {
        return this.clickHandler;
    }

    /**
     * Only stores the value; updateTitleBar must be called afterwards for the title bar to show
     * it.
     */
    @Override
    public void setState(CurrentUIType currentUIType) {
        this.state = currentUIType;
    }

    @Override
    public CurrentUIType getState() {
        return this.state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Phones are locked to portrait while tablets rotate freely.
        if (!DeviceUtils.isTablet(this)) {
            // Runs after super.onCreate and before the layout is set, so phones never lay out in
            // landscape first.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(AppResources.Layout.activity_poi);
        // A missing extra falls back to the fuel-station tag, so an intent without it opens the
        // fuel-station mode.
        int showState = getIntent().getIntExtra(Companion.getExtraKey(), PoiMapController.MarkerTags.getFuelStationTag());
        // A recreated activity gets its fragment back from the fragment manager, and this check
        // keeps it from stacking a second list fragment in the same container.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.poi_fragment_content) == null) {
            PoiListFragment newInstance = PoiListFragment.Companion.newInstance(showState);
            // commit() schedules the add rather than running it at once.
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.poi_fragment_content, newInstance).commit();
        }

        if (showState == PoiMapController.MarkerTags.getParkingTag()) {
            this.state = CurrentUIType.FIND_PARKING_MAP;
        }

        if (showState == PoiMapController.MarkerTags.getFuelStationTag()) {
            this.state = CurrentUIType.FUEL_STATION_MAP;
        }

        // Runs after state is set because setupRightView ends by calling updateTitleBar, which
        // reads it.
        setupRightView();
    }

    /**
     * Sets an arrow image as the right view and attaches the one click listener to the right
     * container. It then calls updateTitleBar, which sets the right view again for the current
     * state.
     */
    private final void setupRightView() {
        TitleBar titleBar = getTitleBar();
        ImageView arrowView = new ImageView(titleBar.getContext());
        arrowView.setImageResource(AppResources.DrawableIds.down_arrows);

        getTitleBar().setRightView(arrowView);
        TitleBar titleBar2 = getTitleBar();
        // Attached once to the container rather than to each right view that updateTitleBar
        // creates.
        titleBar2.getRightViewContainer()
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        // The handler is read at tap time, so one set after onCreate still
                        // receives the container as the clicked view.
                        ViewCallback callback = getClickHandler();
                        if (callback != null) {
                            TitleBar titleBar = PoiActivity.this.getTitleBar();
                            FrameLayout rightViewContainer = titleBar.getRightViewContainer();
                            callback.onViewClicked(rightViewContainer);
                        }
                    }
                });

        updateTitleBar();
    }

    @Override
    public String getTitleText() {
        // Returns the parking title whatever the state; updateTitleBar sets the shown title per
        // state.
        return "Find Parking";
    }

    @Override
    public void updateTitleBar() {
        // Builds new middle and right views on every call. Card states hide the left container and show a "Close" label on the right.
        Context context = this;
        TextView titleView = TitleBarViews.createPlainTextView(context);
        titleView.setTextColor(ContextCompat.getColor(context, AppResources.ColorIds.title_bar_text_color));

        // Stays null for any state without a case, and that null is then passed to setRightView.
        View rightView = null;

        // Map states show a list icon, list states show a map icon, and card states show a text
        // label; only card states hide the left container.
        switch (this.state) {
            case FIND_PARKING_MAP:
                TitleBar titleBar = getTitleBar();
                FrameLayout leftViewContainer = titleBar.getLeftViewContainer();
                leftViewContainer.setVisibility(View.VISIBLE);

                TitleBar titleBar2 = getTitleBar();
                FrameLayout rightViewContainer = titleBar2.getRightViewContainer();
                rightViewContainer.setVisibility(View.VISIBLE);

                titleView.setText("Find Parking");

                rightView = new ImageView(context);
                ((ImageView)rightView).setImageResource(AppResources.DrawableIds.ic_list);
                // The list icon is GONE when DeviceUtils.isPhone is true, so only other devices
                // see it in the map states.
                updateViewVisibility(rightView);
                break;
            case FIND_PARKING_LIST:
                TitleBar titleBar3 = getTitleBar();
                FrameLayout leftViewContainer2 = titleBar3.getLeftViewContainer();
                leftViewContainer2.setVisibility(View.VISIBLE);

                TitleBar titleBar4 = getTitleBar();
                FrameLayout rightViewContainer2 = titleBar4.getRightViewContainer();
                rightViewContainer2.setVisibility(View.VISIBLE);

                titleView.setText("Find Parking");

                rightView = new ImageView(context);
                ((ImageView)rightView).setImageResource(AppResources.DrawableIds.ic_map);
                break;
            case FIND_PARKING_CARD:
                TitleBar titleBar5 = getTitleBar();
                FrameLayout leftViewContainer3 = titleBar5.getLeftViewContainer();
                leftViewContainer3.setVisibility(View.GONE);

                TitleBar titleBar6 = getTitleBar();
                FrameLayout rightViewContainer3 = titleBar6.getRightViewContainer();
                rightViewContainer3.setVisibility(View.VISIBLE);

                titleView.setText("Find Parking");

                // The label is 0.875 of the title's pixel size, e.g. 48 px becomes 42 px, and
                // centred.
                rightView = new TextView(context);
                ((TextView)rightView).setTextColor(ContextCompat.getColor(context, AppResources.ColorIds.white));
                ((TextView)rightView).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 0.875f);
                ((TextView)rightView).setGravity(Gravity.CENTER);
                ((TextView)rightView).setText("Close");
                break;
            case FUEL_STATION_MAP:
                TitleBar titleBar7 = getTitleBar();
                FrameLayout leftViewContainer4 = titleBar7.getLeftViewContainer();
                leftViewContainer4.setVisibility(View.VISIBLE);

                TitleBar titleBar8 = getTitleBar();
                FrameLayout rightViewContainer4 = titleBar8.getRightViewContainer();
                rightViewContainer4.setVisibility(View.VISIBLE);

                titleView.setText("Find Fuel Station");

                rightView = new ImageView(context);
                ((ImageView)rightView).setImageResource(AppResources.DrawableIds.ic_list);
                updateViewVisibility(rightView);
                break;
            case FUEL_STATION_LIST:
                TitleBar titleBar9 = getTitleBar();
                FrameLayout leftViewContainer5 = titleBar9.getLeftViewContainer();
                leftViewContainer5.setVisibility(View.VISIBLE);

                TitleBar titleBar10 = getTitleBar();
                FrameLayout rightViewContainer5 = titleBar10.getRightViewContainer();
                rightViewContainer5.setVisibility(View.VISIBLE);

                titleView.setText("Find Fuel Station");
                rightView = new ImageView(context);
                ((ImageView)rightView).setImageResource(AppResources.DrawableIds.ic_map);
                break;
            case FUEL_STATION_CARD:
                TitleBar titleBar11 = getTitleBar();
                FrameLayout leftViewContainer6 = titleBar11.getLeftViewContainer();
                leftViewContainer6.setVisibility(View.GONE);

                TitleBar titleBar12 = getTitleBar();
                FrameLayout rightViewContainer6 = titleBar12.getRightViewContainer();
                rightViewContainer6.setVisibility(View.VISIBLE);

                titleView.setText("Find Fuel Station");
                rightView = new TextView(context);
                ((TextView)rightView).setTextColor(ContextCompat.getColor(context, AppResources.ColorIds.white));
                ((TextView)rightView).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 0.875f);
                ((TextView)rightView).setGravity(Gravity.CENTER);
                ((TextView)rightView).setText("Close");
                break;
            default:
                break;
        }

        // Both views are built fresh on each call, so nothing from the previous state's views
        // carries over.
        getTitleBar().setMiddleView(titleView);
        getTitleBar().setRightView(rightView);
    }

    /**
     * Hides the view on phones and shows it elsewhere; only the map states' list icon is passed
     * here.
     */
    private final void updateViewVisibility(View view) {
        view.setVisibility((DeviceUtils.isPhone(this) ? View.GONE : View.VISIBLE));
    }

    @Override
    public void onBackPressed() {
        // Tracking runs after the superclass handling and reports the state held when back was
        // pressed.
        super.onBackPressed();
        new PoiTracker().trackBack(this.state);
    }

    public static final class PoiActivityCompanion {

        private PoiActivityCompanion() {
        }

        public final String getExtraKey() {
            return PoiActivity.getStateExtraKey();
        }

        /**
         * The two start methods differ only in the tag stored under getExtraKey. onCreate maps the
         * fuel tag to FUEL_STATION_MAP and the parking tag to FIND_PARKING_MAP.
         */
        public final void startFuelStation(Context context) {
            Intent i = new Intent(context, PoiActivity.class);
            i.putExtra(getExtraKey(), PoiMapController.MarkerTags.getFuelStationTag());
            context.startActivity(i);
        }

        public final void startFindParking(Context context) {
            Intent i = new Intent(context, PoiActivity.class);
            i.putExtra(getExtraKey(), PoiMapController.MarkerTags.getParkingTag());
            context.startActivity(i);
        }
    }

    /**
     * Gives code outside the class static access to the activity's title bar.
     */
    public static final TitleBar titleBarOf(PoiActivity activity) {
        return activity.getTitleBar();
    }

    public static final String getStateExtraKey() {
        return stateExtraKey;
    }

}
