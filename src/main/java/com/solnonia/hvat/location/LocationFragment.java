package com.solnonia.hvat.location;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.hvat.message.main.MessageUtils;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.gps2.LocationFinder;
import com.solnonia.vtlib.services.gps2.LocationFix;
import com.solnonia.vtlib.services.gps2.TrackingService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Fragment which displays the current GPS location.
 */
public class LocationFragment extends Fragment implements TrackingService.FixListener {

	private TextView gpsStatusLabel;
	private TextView longitudeLabel;
	private TextView latitudeLabel;
	private TextView timeLabel;
	private TextView accuracyLabel;
	private TextView speedLabel;
	private TextView altitudeLabel;
	private TextView addressLabel;

	private LocationFix fix;
	private Geocoder geocoder;
	private Address address;

	private Context appContext;

	/**
	 * Creates a new instance of this fragment type.
	 * 
	 * @return a new LocationFragment object
	 */
	public static LocationFragment newInstance() {
		Bundle args = new Bundle();

		LocationFragment fragment = new LocationFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * onCreateView must instantiate the layout, look up the location label
	 * views and create the geocoder.
	 * 
	 * @param inflater
	 *            is a LayoutInflater instance.
	 * @param container
	 *            is a ViewGroup instance.
	 * @param savedInstanceState
	 *            is a Bundle instance.
	 * @return a View object.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The retained fragment keeps fix and address across rotation, but onCreateView still runs
		// for each new activity, so the labels and geocoder are bound again here.
		setRetainInstance(true);

		final View view = inflater.inflate(R.layout.location_fragment, container, false);

		gpsStatusLabel = (TextView) view.findViewById(R.id.target_label_gps_status);
		longitudeLabel = (TextView) view.findViewById(R.id.target_label_longitude);
		latitudeLabel = (TextView) view.findViewById(R.id.target_label_latitude);
		timeLabel = (TextView) view.findViewById(R.id.target_label_time);
		accuracyLabel = (TextView) view.findViewById(R.id.target_label_accuracy);
		speedLabel = (TextView) view.findViewById(R.id.target_label_speed);
		altitudeLabel = (TextView) view.findViewById(R.id.target_label_altitude);
		addressLabel = (TextView) view.findViewById(R.id.target_label_address);

		geocoder = new Geocoder(getActivity(), Locale.getDefault());

		return view;
	}

	/**
	 * onResume must ask the service to keep tracking on and refresh the display with the last fix.
	 */
	@Override
	public void onResume() {
		super.onResume();
		TrackingService.addListener(this);
				
		/* Always keep tracking on while this screen is shown. */
		final Intent serviceIntent = new Intent(getActivity(), VtService.class)
			.putExtra("overrideTrackingServiceOn", true);
		// From Android O on, starting a service from the background needs startForegroundService;
		// older versions only have startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			VtApplication.getInstance().getApplicationContext().startForegroundService(serviceIntent);
		} else {
			VtApplication.getInstance().getApplicationContext().startService(serviceIntent);
		}
		
		// fix stays null until the first onFix, and updateViews dereferences it.
		if (fix != null)
			updateViews();
	}

	@Override
	public void onPause() {
		// Every onResume that turns the override on is paired with this call turning it off.
		super.onPause();
		TrackingService.removeListener(this);

		/* Return the service to its default tracking behavior. */
		final Intent serviceIntent = new Intent(getActivity(), VtService.class)
			.putExtra("overrideTrackingServiceOn", false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			VtApplication.getInstance().getApplicationContext().startForegroundService(serviceIntent);
		} else {
			VtApplication.getInstance().getApplicationContext().startService(serviceIntent);
		}
	}

	/**
	 * onDestroy hands this object to the leak watcher.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Hands the fragment to the leak watcher through the context kept in onAttach.
		VtApplication.getRefWatcher(appContext).watch(this);
	}

	/**
	 * onAttach keeps the application context, which onDestroy uses to unregister this object.
	 * 
	 * @param activity
	 *            is an Activity instance.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		appContext = activity.getApplicationContext();
	}

	/**
	 * This method must update the display of this fragment.
	 */
	private void updateViews() {

		// Precondition: fix is non-null. Both callers make sure of that.
		final LocationFinder.FixResult result = fix.getResult();
		final Location loc = fix.getLocation();

		// Any other result leaves the status label showing its previous text.
		if (result == LocationFinder.FixResult.FirstTime)
			gpsStatusLabel.setText(getString(R.string.firstTime));
		else if (result == LocationFinder.FixResult.Timeout)
			gpsStatusLabel.setText(getString(R.string.timeOut));
		else if (result == LocationFinder.FixResult.PositionFound)
			gpsStatusLabel.setText(getString(R.string.positionFound));

		if (loc == null) {
			longitudeLabel.setText(getString(R.string.unknown));
			latitudeLabel.setText(getString(R.string.unknown));
			timeLabel.setText(getString(R.string.unknown));
			accuracyLabel.setText(getString(R.string.unknown));
			speedLabel.setText(getString(R.string.unknown));
			altitudeLabel.setText(getString(R.string.unknown));
		} else {
			// Locale.US keeps a dot as the decimal separator whatever the device locale. Six
			// decimals of a degree is about 0.1 m of latitude.
			longitudeLabel.setText(String.format(Locale.US, "%.6f", loc.getLongitude()));
			latitudeLabel.setText(String.format(Locale.US, "%.6f", loc.getLatitude()));
			timeLabel.setText(new DateTime(loc.getTime()).toString());
			accuracyLabel.setText(String.format(Locale.US, "%.0f m", loc.getAccuracy()));
			// getSpeed is in metres per second, and 2.23694 converts it to miles per hour. For
			// example, 10 m/s gives 22.37, shown as "22 mph".
			double mph = loc.getSpeed() * 2.23694d;
			speedLabel.setText(String.format(Locale.US, "%.0f mph", mph));
			altitudeLabel.setText(String.format(Locale.US, "%.0f m", loc.getAltitude()));
		}

		// address is null before the first successful lookup or when none was found; formatAddress
		// receives that null. A fix without a location keeps the previous address.
		addressLabel.setText(MessageUtils.formatAddress(address));

	}

	@Override
	public void onFix(LocationFix fix) {

		this.fix = fix;

		// A fix with no location skips the lookup, so the last known address stays on screen.
		if ((fix != null) && (fix.getLocation() != null))
			address = reverseGeocode(fix.getLocation().getLatitude(), fix.getLocation().getLongitude());

		updateViews();
	}

	/**
	 * Performs reverse geocoding to get street address from latitude and longitude.
	 * 
	 * @param lat
	 *            is a latitude in degrees.
	 * @param lon
	 *            is a longitude in degrees.
	 * @return an Address instance or null if no address could be found for the given latitude and longitude.
	 */
	private Address reverseGeocode(double lat, double lon) {
		try {

			/* Reverse-geocode the fix location. */
			final List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);

			// An empty list means no address is known for the point, and null is returned.
			if (addresses.size() > 0)
				return addresses.get(0);

		} catch (IOException e) {
			// Only IOException is caught here; it is logged under the class name and the method
			// then returns null.
			Log.e(getClass().getSimpleName(), getString(R.string.error_geofence), e);
		}

		return null;
	}
	
}
