/*
 * Click handler for the card's "know more" row. It records a map analytics action, then asks the
 * top activity to open a deep link that carries the place id. When no activity handles that link,
 * it sends a view intent for a store listing to the store app package instead.
 */
package com.solnonia.vtlib.google_map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.solnonia.vtlib.app.ActivityTracker;
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry;
import com.solnonia.vtlib.poi.data.PoiData;

import kotlin.jvm.internal.Intrinsics;

final class PointDetailsClickListener implements View.OnClickListener {
    PointDetailsClickListener(PoiData poiData) {
        this.poiData = poiData;
    }

    @Override
    public final void onClick(View it) {
        MapActionRegistry.INSTANCE.runMapsAction08();
        Intent trScreen = new Intent();
        // The analytics call has already run by this point, so a null poiData is counted as a
        // click before NullPointerException is thrown.
        if (poiData == null) {
            Intrinsics.throwNpe();
        }
        trScreen.setData(Uri.parse("truckerpath://point_details?pointID=" + poiData.getPlace().getId()));
        try {
            Activity activity = ActivityTracker.INSTANCE.getTopActivity();
            // With no tracked top activity, nothing opens and the click only records the analytics
            // action.
            if (activity != null) {
                activity.startActivity(trScreen);
            }
        } catch (ActivityNotFoundException ex) {
            // the app is not installed, open its store page instead
            Uri uri = Uri.parse("market://details?id=" + "com.sixdays.truckerpath");
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.setPackage("com.android.vending");
            // NEW_TASK is added to the fallback intent only; the first deep-link intent is started
            // without extra flags.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = ActivityTracker.INSTANCE.getTopActivity();
            if (activity != null) {
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // no store app is installed either
                }
            }
        }
    }
    final PoiData poiData;
}
