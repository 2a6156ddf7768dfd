/*
 * Click handler that opens a JumpMapDialog for one point of interest. It passes the place's
 * latitude, longitude and title to the dialog's factory and shows the result through the stored
 * FragmentManager under the tag "JumpMapDialog". PoiCardView attaches one to its direction icon on
 * every bind.
 */
package com.solnonia.vtlib.google_map;

import android.app.FragmentManager;
import android.view.View;

import com.solnonia.vtlib.poi.data.PoiData;
import com.solnonia.vtlib.poi.dialog.JumpMapDialog;

import kotlin.jvm.internal.Intrinsics;

final class JumpMapClickListener implements View.OnClickListener {
    JumpMapClickListener(PoiData poiData, FragmentManager fragmentManager) {
        this.poiData = poiData;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void onClick(View it) {
        // A null poiData is only caught here on click, not at construction, and throws
        // NullPointerException before any dialog is built.
        if (poiData == null) {
            Intrinsics.throwNpe();
        }
        double lat = poiData.getPlace().getLatitude();
        double lng = poiData.getPlace().getLongitude();
        JumpMapDialog dialog = JumpMapDialog.Factory.newInstance(lat, lng, poiData.getPlace().getTitle());
        dialog.show(fragmentManager, "JumpMapDialog");
    }
    final PoiData poiData;
    final FragmentManager fragmentManager;
}
