/*
 * Answers the chat UI kit's location requests with the app component's last device GPS position,
 * and opens a given point in whatever app handles a geo: URI.
 */
package com.solnonia.vtlib.chat.location;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.netease.nim.uikit.api.model.location.LocationProvider;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;

/**
 * Gives the chat the phone's last GPS position and opens positions in a maps app.
 */
public class ChatLocationProvider implements LocationProvider {

    @Override
    public void requestLocation(Context context, Callback callback) {
        // When no GPS position is available the callback is not called at all, so the requester
        // gets neither success nor failure; on success the address passed back is empty.
        GpsLocationInfo gps = VtApplication.getComponent(context).getMobileDeviceGps();
        if (gps != null)
            callback.onSuccess(gps.getLongitude(), gps.getLatitude(), "");
    }

    @Override
    public void openMap(Context context, double longitude, double latitude, String address) {
        // A geo: URI takes latitude first, so the order is swapped from the parameters; the
        // address goes into the q query URI-encoded, so a space becomes %20.
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(address));
        // NEW_TASK is added because the context passed in need not be an Activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
