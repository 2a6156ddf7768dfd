/*
 * Hosts the point-of-interest map screen: sets the layout, locks phones to portrait, adds a
 * PoiMapFragment to its container and titles the bar "Maps". A back press runs the default
 * handling and then reports a maps action to MapActionRegistry.
 */
package com.solnonia.vtlib.google_map;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.VtActivity;

public final class MapActivity extends VtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_poi);
        // Tablets keep whatever orientation the system chooses.
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // After recreation the fragment manager restores the existing fragment, so adding only
        // when the container is empty prevents a second map fragment.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.poi_fragment_content) == null) {
            PoiMapFragment fragment = new PoiMapFragment();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.poi_fragment_content,
                    fragment).commit();
        }
        updateTitleBar();
    }

    private final void updateTitleBar() {
        Context context = this;
        TextView titleView = TitleBarViews.createPlainTextView(context);
        titleView.setTextColor(ContextCompat.getColor(context,
                AppResources.ColorIds.title_bar_text_color));
        titleView.setText("Maps");
        getTitleBar().setMiddleView(titleView);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so the action is reported once the default back handling
        // has started finishing the activity.
        MapActionRegistry.INSTANCE.runMapsAction09();
    }
}
