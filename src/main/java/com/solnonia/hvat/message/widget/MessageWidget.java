/*
 * A home-screen widget whose button broadcast sends the location message. onUpdate registers one
 * location listener and wires each widget's button to a broadcast with messageAction back to this
 * provider. The listener, location and address are static, so the receiver instance that handles a
 * click can read the fix an earlier instance's listener stored. onReceive sends with that last
 * location and address, and onDisabled unregisters the listener.
 */
package com.solnonia.hvat.message.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solnonia.hvat.message.main.MessageUtils;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Message Widget simply displays the Message button.
 */
public class MessageWidget extends AppWidgetProvider {

    /**
     * onReceive compares incoming actions with this string to spot button presses.
     */
    public static String messageAction = "MessageButton";
    /**
     * Set in onUpdate; the inner listener belongs to that instance and uses this context for
     * geocoding.
     */
    private Context context;
    /**
     * Static, because Android runs each broadcast on a new receiver instance, and instance fields
     * would be lost between an update and a click.
     */
    private static Address address = null;
    private static Location location = null;
    private static LocationListener locationListener = null;

    private class WidgetLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location newLocation) {

            // The location is kept even if the address lookup below fails or finds nothing.
            location = newLocation;

            Geocoder geo = new Geocoder(context, Locale.getDefault());

            try {
                List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Error geocoding lat lon", e);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        this.context = context;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Removing the old listener first keeps only one registered across repeated onUpdate
        // calls.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new WidgetLocationListener();

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        String provider = locationManager.getBestProvider(criteria, true);

        if (provider != null) {
            if (PermissionRequester.isGranted(context, PermissionGroup.Location)) {
                // Updates come at most about every 30 seconds and only after a move of 20 metres.
                locationManager.requestLocationUpdates(provider, 30000, 20, locationListener);
            }
        }

        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {

            int appWidgetId = appWidgetIds[i];
            RemoteViews v = new RemoteViews(context.getPackageName(), AppResources.Layout.message_widget);
            Intent intent = new Intent(context, MessageWidget.class);
            intent.setAction(messageAction);
            // Every widget uses request code 0 and the same intent, so all buttons share one
            // PendingIntent.
            PendingIntent pendingClickIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            v.setOnClickPendingIntent(AppResources.ViewIds.btnMessage, pendingClickIntent);

            appWidgetManager.updateAppWidget(appWidgetId, v);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass sends the standard widget actions on to onUpdate, onDeleted and
        // onDisabled.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action.equals(messageAction)) {
            try {
                // location and address are still null if no fix has arrived in this process; the
                // formatters then show their "unknown" texts.
                MessageUtils.sendMessageWithLocation(context, location, address);
            } catch (Exception e) {
                // Any exception from building or sending the message shows a short failure toast.
                Toast.makeText(context, context.getString(AppResources.StringResources.sending_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Toast.makeText(context, context.getString(AppResources.StringResources.see_ya), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }
}
