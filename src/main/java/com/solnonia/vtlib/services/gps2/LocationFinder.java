/*
 * Single shared locator that listens to the best enabled fine-accuracy provider, keeps the best
 * reading seen and reports it to one registered listener. A reading whose accuracy reaches the
 * target ends the attempt as PositionFound. Otherwise a Timer task fires after the timeout and,
 * through a Handler, ends it as Timeout. Either way notifyResult calls the listener and then
 * stopLocating, which clears the listener and removes updates, so each startLocating call yields
 * at most one result.
 */
package com.solnonia.vtlib.services.gps2;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

public final class LocationFinder {

	private Context context;
	private LocationManager locationManager;
	private Duration timeout;
	private int targetAccuracy;
	private Timer timer;
	private Location lastLocation;
	private LocationListener locationListener;
	private LocationResultListener listener;
	/**
	 * Built during construction, so timeout messages are handled on the looper of the thread that
	 * first created the instance.
	 */
	private TimeoutHandler handler = new TimeoutHandler(this);
	/**
	 * Shared by all getInstance callers; release clears it so the next call builds a finder with
	 * new arguments.
	 */
	private static LocationFinder instance;

	private LocationFinder(Context context, LocationManager manager, Duration timeout, int targetAccuracy) {
		this.context = context.getApplicationContext();
		this.locationManager = manager;
		this.timeout = timeout;
		this.timer = new Timer();
		this.targetAccuracy = targetAccuracy;
		this.locationListener = new GpsLocationListener();

	}

	public static LocationFinder getInstance(Context context, LocationManager manager, Duration timeout, int
			targetAccuracy) {
		// Arguments are used only on the first call; later calls return the existing finder
		// unchanged, so settings must then go through the setters.
		if (instance == null) {
			instance = new LocationFinder(context, manager, timeout, targetAccuracy);
		}

		return instance;
	}

	/**
	 * Restarts the current attempt with the existing listener, which also drops the best reading
	 * gathered so far.
	 */
	public void setTimeout(Duration timeout) {
		this.timeout = timeout;
		timer.cancel();
		startLocating(listener);
	}

	public void setTargetAccuracy(int targetAccuracy) {
		this.targetAccuracy = targetAccuracy;
	}

	public void release() {
		stopLocating();
		instance = null;
	}

	public void stopLocating() {
		listener = null;
		timer.cancel();

		if (PermissionRequester.isGranted(context, PermissionGroup.Location)) {
			locationManager.removeUpdates(locationListener);
		}
	}

	public void startLocating(LocationResultListener listener) {
		this.listener = listener;
		timer.cancel();
		// Reset so the reported location comes only from readings of this attempt.
		lastLocation = null;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null && PermissionRequester.isGranted(context, PermissionGroup.Location)) {
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		} else {
			Toast.makeText(context, context.getString(R.string.error_no_gps_provider), Toast.LENGTH_LONG).show();
		}
		// Scheduled even when no provider was available, so the listener still gets a Timeout
		// result.
		timer = new Timer();
		timer.schedule(new TimeoutTask(), timeout.getMillis());
	}

	private void notifyResult(FixResult result) {
		if (listener != null) {
			listener.onResult(lastLocation, result);
		}
		// Runs after the callback, so anything the listener starts directly inside onResult is
		// stopped again here.
		stopLocating();
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix.
	 *
	 * @param newLocation     The new Location that you want to evaluate
	 * @param currentLocation The current Location fix, to which you want to compare the new one
     *
	 * @return true - new location is better
     */

	private boolean isBetterLocation(Location newLocation, Location currentLocation) {
		if (currentLocation == null) {
			return true; // A new location is always better than no location
		}

		// Two minutes, 120000 ms: readings further apart than this are judged on time alone.
		final long tolerance = TimeUnit.MINUTES.toMillis(2);
		final boolean nto = (newLocation.getTime() - currentLocation.getTime()) > tolerance;  // Significantly newer
		final boolean oto = (newLocation.getTime() - currentLocation.getTime()) < -tolerance; // Significantly older
		final boolean isNewer = (newLocation.getTime() - currentLocation.getTime()) > 0;

		if (nto) {
			return true; // More than two minutes newer: take the new location
		}

		if (oto) {
			return false;
		}

		// The cast truncates toward zero, so accuracies of 10.4 m and 10.0 m give a delta of 0 and
		// count as neither more nor less accurate.
		final int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isMuchLessAccurate = accuracyDelta > 200; // A lot more inaccurate
		final boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentLocation.getProvider());

        /*
         * Chosen strategy based on new/current location time (newer/older)
         * accuracy and contents of providers
         */
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isMuchLessAccurate && isFromSameProvider) {
			// A newer reading from the same provider may lose up to 200 m of accuracy: current 10
			// m and new 150 m give a delta of 140 and are accepted, while new 250 m gives 240 and
			// falls through to false.
			return true;
		}

		return false;
	}

	/**
	 * Check if two providers are the same.
	 *
	 * @param provider1 First provider name
	 * @param provider2 Second provider name
	 * @return true - the same
     */
	private boolean isSameProvider(String provider1, String provider2) {
		// Null-safe: two null names count as the same provider.
		if (provider1 == null) {
			return provider2 == null;
		}

		return provider1.equals(provider2);
	}

	/**
	 * This class reports only Timeout and PositionFound; FirstTime marks the state before any
	 * result.
	 */
	public enum FixResult {
		FirstTime, Timeout, PositionFound
	}

	public interface LocationResultListener {
		void onResult(Location location, FixResult result);
	}

	private static class TimeoutHandler extends Handler {

		private WeakReference<LocationFinder> owner;

		TimeoutHandler(LocationFinder owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {

			LocationFinder owner = this.owner.get();
			if (owner != null) {
				owner.notifyResult(FixResult.Timeout);
			}
		}
	}

	private class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Cancelling from inside the task ends the Timer's thread; the result itself is
			// delivered on the handler's thread.
			timer.cancel();
			handler.sendEmptyMessage(0);
		}
	}

	private class GpsLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// lastLocation keeps the best reading by isBetterLocation, not necessarily the latest
			// one.
			if (isBetterLocation(location, lastLocation)) {
				lastLocation = location;
			}

			// Stop listening once we found something accurate enough
			if (location.hasAccuracy() && location.getAccuracy() <= targetAccuracy) {
				// The result carries lastLocation, which can differ from this reading if this one
				// was not judged better; readings without an accuracy never end the attempt early.
				timer.cancel();
				notifyResult(FixResult.PositionFound);
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {
		}

		@Override
		public void onProviderEnabled(String s) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}
	}

}
