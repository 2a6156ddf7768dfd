/*
 * Shows the current coordinates and reverse-geocoded address and sends the location message when
 * the button is pressed. Location updates are registered in onResume and removed in onPause.
 * LocationUpdater writes the shared location and address fields, which sendMessage reads and
 * onSaveInstanceState saves. After each send the button is disabled, and a delayed Handler message
 * turns it back on through handleMessage. onCreateView must run before onResume, because it sets
 * locationManager, locationListener and messageButton.
 */
package com.solnonia.hvat.message.main;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnonia.hvat.message.configure.ConfigureActivity;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.util.BaseFragment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * MessageFragment shows the location, address, and a push button. It's
 * the main part of the main screen. Also contains button to go into configure
 * mode.
 */
public class MessageFragment extends BaseFragment implements Handler.Callback {

    private TextView lonLatView;
    private TextView addressView;
    private ImageButton messageButton;
    private Button configureButton;
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Stays null until the first fix or a restored state; formatLocation shows the "unknown" text
     * for null.
     */
    private Location location = null;
    private Address address;

    /**
     * Built with this fragment as its callback, so every message posted here, whatever its what
     * value, ends in handleMessage.
     */
    private Handler handler = new Handler(this);

    public static MessageFragment newInstance() {

        Bundle args = new Bundle();
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Keeping the last fix and address lets a recreated fragment show them at once instead of
     * waiting for a new location update.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("address", address);
        outState.putParcelable("location", location);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragView = inflater.inflate(AppResources.Layout.message_fragment, container, false);

        // Restored before the text views are filled, so the views below show the saved values.
        if (savedInstanceState != null) {
            address = savedInstanceState.getParcelable("address");
            location = savedInstanceState.getParcelable("location");
        }

        lonLatView = (TextView) fragView.findViewById(AppResources.ViewIds.message_lon_lat_textview);
        // The first text has no "Loc: " prefix; onLocationChanged adds that prefix on each update.
        lonLatView.setText(MessageUtils.formatLocation(location));

        addressView = (TextView) fragView.findViewById(AppResources.ViewIds.message_address);
        addressView.setText(MessageUtils.formatAddress(address));

        configureButton = (Button) fragView.findViewById(AppResources.ViewIds.message_configureButton);
        messageButton = (ImageButton) fragView.findViewById(AppResources.ViewIds.message_messageButton);

        setupClickListeners();

        locationManager = (LocationManager) getAppContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdater();

        return fragView;
    }

    private void setupClickListeners() {
        configureButton.setOnClickListener(view -> startActivityForResult(new Intent(getAppContext(), ConfigureActivity.class), 1));

        messageButton.setOnClickListener(view -> {
            // Both groups must already be granted to send directly: SMS to send the texts, and
            // Phone because MessageUtils reads the device's own number.
            if (PermissionRequester.isGranted(getAppContext(), PermissionGroup.SMS) && PermissionRequester.isGranted(getAppContext(), PermissionGroup.Phone)) {
                sendMessage();
            } else {
                PermissionRequester permRequester = new PermissionRequester(getActivity());
                // Request code 0. When the user grants the permissions, the callback sends at
                // once. Denial leaves the screen unchanged.
                permRequester.requestPermissions(new PermissionGroup[]{PermissionGroup.SMS, PermissionGroup.Phone}, 0, new PermissionCallback() {
                    @Override
                    public void onPermissionsGranted(int requestCode, List<PermissionGroup> grantedPermissionGroups) {
                        sendMessage();
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<PermissionGroup> deniedPermissionGroups) {

                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause removes the pending re-enable message, so a button that was still disabled at
        // pause time gets a new one-second timer here; otherwise it would stay disabled.
        if (!messageButton.isEnabled()) {
            handler.sendEmptyMessageDelayed(0, 1000);
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // With enabledOnly true, only enabled providers are considered. A null result means none
        // fits, and no updates are requested.
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider != null) {
            if (PermissionRequester.isGranted(getAppContext(), PermissionGroup.Location)) {
                // Updates come at most about every 30000 ms and only after a move of 20 metres.
                locationManager.requestLocationUpdates(provider, 30000, 20, locationListener);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same permission check as registration in onResume.
        if (PermissionRequester.isGranted(getAppContext(), PermissionGroup.Location)) {
            locationManager.removeUpdates(locationListener);
        }
        // A null token removes every pending message, including the button re-enable; onResume
        // posts it again.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A listener that takes the updated location and its address and shows them
     */
    private class LocationUpdater implements LocationListener {
        @Override
        public void onLocationChanged(Location updatedLocation) {

            // The location is stored even if geocoding fails. The address then keeps its earlier
            // value, so it can belong to an older fix.
            location = updatedLocation;

            Geocoder geo = new Geocoder(getAppContext(), Locale.getDefault());

            try {
                List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
            }

            lonLatView.setText("Loc: " + MessageUtils.formatLocation(location));
            addressView.setText(MessageUtils.formatAddress(address));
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

    // Re-enables the message button after the delay started in sendMessage()
    @Override
    public boolean handleMessage(Message msg) {
        // The delayed message from sendMessage or onResume ends the one-second lockout.
        messageButton.setEnabled(true);
        return true;
    }

    /**
     * Disabling the button for 1000 ms stops repeated taps from sending duplicate texts. A tap at
     * t=0 re-enables the button at about t=1 s.
     */
    private void sendMessage() {
        MessageUtils.sendMessageWithLocation(getAppContext(), location, address);
        messageButton.setEnabled(false);
        handler.sendEmptyMessageDelayed(0, 1000);
    }
}
