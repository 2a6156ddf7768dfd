/*
 * Runs a repeating locate-and-report cycle. onStart posts startLocating, and LocationFinder calls
 * back onResult with a location or a timeout. onResult builds a Fact with optional acceleration,
 * battery, address, odometer and hours-of-service fields, stores it as lastFix, posts it to the
 * static FixListener set on the main thread and schedules a Timer. That Timer's NextFixTask
 * messages LocatingHandler, which starts the next attempt. User preference changes update the
 * flags and the finder's settings while the cycle runs.
 */
package com.solnonia.vtlib.services.gps2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.sensor.GForceMonitor;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.PreferenceWatcher;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.service_violation.ResetInfo;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.util.FactVersionUpdater;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

/**
 * Periodically finds the user's location and stores location information. Can also gather and store other sensor info,
 * e.g. Geocoded Location, battery level, and acceleration.
 */
public class TrackingService extends PreferenceWatcher implements
		LocationFinder.LocationResultListener {

	private static final String LOG_TAG = "d";

	/**
	 * Static and copy-on-write, so listeners may register from any thread while the main-thread
	 * loop iterates; duplicates are ignored, and onStop clears the set for every instance.
	 */
	private static final CopyOnWriteArraySet<FixListener> listeners = new CopyOnWriteArraySet<>();

	public static void addListener(FixListener listener) { listeners.add(listener); }

	public static void removeListener(FixListener listener) { listeners.remove(listener); }

	private LocationFinder locationFinder;

	private String deviceType;
	/**
	 * A cancelled Timer cannot schedule again, so scheduleNextFix replaces it each cycle.
	 */
	private Timer timer = new Timer();
	private boolean includeAcceleration;
	private boolean includeBatteryLevel;
	private boolean includeGeocodedLocation;
	private boolean showDriverLogs;
	private boolean includeOdometer;

	/**
	 * Holds FirstTime with no location or fact until the first result arrives.
	 */
	private LocationFix lastFix = new LocationFix(null, LocationFinder.FixResult.FirstTime, null);

	private Duration updateInterval;

	private IntervalPolicy intervalPolicy;

	private final GForceMonitor accelerationCollector;

	/**
	 * Built with the default Handler constructor during construction, so restarts run on the
	 * looper of the thread that created this service.
	 */
	private LocatingHandler locatingHandler = new LocatingHandler(this);

	private VtService service;

	public TrackingService(Context context, Handler handler,
						   IUserSession userSession, AppPreferences appPreferences,
						   SharedPreferences userPreferences) {
		super(context, handler, userSession, appPreferences, userPreferences);

		AppVersionUtil.checkVersion();

		includeAcceleration = getUserPreferences().getIncludeAccelerationData();
		includeBatteryLevel = getUserPreferences().getIncludeBatteryLevelData();
		includeGeocodedLocation = getUserPreferences().getIncludeGeocodedLocationData();
		showDriverLogs = getUserPreferences().getShowDriverLogs();
		includeOdometer = getPreferences().isIncludeOdometer();
		// The stored interval is a count of seconds.
		updateInterval = Duration.standardSeconds(getUserPreferences().getGpsUpdateInterval());
		intervalPolicy = new DefaultIntervalPolicy();
		intervalPolicy.setInterval(updateInterval);
		accelerationCollector = new GForceMonitor(getContext());
		deviceType = getUserPreferences().getDeviceType();
	}

	public void setService(VtService service) {
		this.service = service;
	}

	@Override
	protected void onStart() {
		LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		// If a finder already exists, the timeout and accuracy given here are ignored; release in
		// onStop clears it so the next start reads current preferences.
		locationFinder = LocationFinder.getInstance(
				getContext(),
				locationManager,
				Duration.standardSeconds(getUserPreferences().getGpsLockTimeout()),
				getUserPreferences().getGpsDesiredAccuracy()
		);
		// Posted rather than called, so the first attempt starts on the handler's thread.
		getHandler().post(this::startLocating);

		if (getPreferences().isToastEnabled()) {
			Toast.makeText(getContext(), getContext().getString(R.string.tracking_service_started), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		timer.cancel();
		locationFinder.release();
		stopLocating();
		listeners.clear();
		if (getPreferences().isToastEnabled()) {
			Toast.makeText(getContext(), getContext().getString(R.string.tracking_service_stopped), Toast.LENGTH_LONG).show();
		}
	}



	private void setGpsAccuracy(int accuracy) {
		locationFinder.setTargetAccuracy(accuracy);
	}

	private void setLockTimeout(Duration lockTimeout) {
		locationFinder.setTimeout(lockTimeout);
	}

	/**
	 * Only a real change restarts: the pending next-fix delay is cancelled and a new attempt
	 * starts at once.
	 */
	private void setUpdateInterval(Duration interval) {
		if (!updateInterval.equals(interval)) {
			updateInterval = interval;
			intervalPolicy.setInterval(interval);
			timer.cancel();
			startLocating();
		}
	}

	/**
	 * Turning the flag off leaves the collector running until the next stopLocating, which runs at
	 * every result; startLocating restarts it only while the flag is set.
	 */
	private void setIncludeAcceleration(boolean include) {
		includeAcceleration = include;
		if (include) {
			accelerationCollector.start();
		}
	}

	private void startLocating() {
		if (includeAcceleration) {
			accelerationCollector.start();
		}
		locationFinder.startLocating(this);
	}

	private void stopLocating() {
		timer.cancel();
		accelerationCollector.stop();
		locationFinder.stopLocating();
	}

	/**
	 * The delay comes from the policy and may depend on the last location, which is null when a
	 * timeout found no reading.
	 */
	private void scheduleNextFix(Location lastLocation){
		Duration interval = intervalPolicy.intervalFor(lastLocation);

		timer = new Timer();
		timer.schedule(new NextFixTask(), interval.getMillis());
	}

	@Override
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public void onResult(Location location, LocationFinder.FixResult result) {
		// Stops the timer, acceleration sampling and location updates first, so the acceleration
		// summary covers this attempt and no second result arrives while the fact is built.
		stopLocating();
		Fact fact;

		// Only PositionFound uses the location; a timeout ignores any partial reading and records
		// zero coordinates, the current time and a GpsTimeOut flag.
		if (result == LocationFinder.FixResult.PositionFound) {
			fact = new Fact(
					getUserPreferences().getUsername(),
					deviceType,
					location.getLongitude(),
					location.getLatitude(),
					location.getAltitude(),
					location.getSpeed(),
					location.getBearing(),
					new DateTime(location.getTime())
			);
			fact.putField("accuracy", String.valueOf(location.getAccuracy()));
		} else {
			fact = new Fact(
					getUserPreferences().getUsername(),
					deviceType,
					0.0d,
					0.0d,
					0.0d,
					0F,
					0F,
					DateTime.now()
			);
			fact.putField("GpsTimeOut", "true");
		}

		if (includeAcceleration) {
			fact.putAllFields(accelerationCollector.getSummary());
		}

		if (this.includeBatteryLevel) {
			// The US locale keeps a dot as the decimal separator whatever the device language;
			// with two decimals, 0.5 becomes 0.50.
			fact.putField("BatteryLevel", String.format(Locale.US, "%.2f", Double.valueOf(service.getBatteryLevel())));
		}

		if (includeGeocodedLocation) {
			// Looks up the fact's coordinates, which are 0,0 after a timeout; the lookup runs on
			// the thread delivering this result.
			Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
			LatLng latLng = fact.getLatLng();
			List<Address> addresses;
			try {
				addresses = gcd.getFromLocation(latLng.latitude, latLng.longitude, 1);
				if (addresses.size() > 0) {
					StringBuilder builder = new StringBuilder();
					Address address = addresses.get(0);
					// Joins every address line with commas, so lines A and B give A, B; when the
					// address has no lines the index is -1 and the string stays empty.
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						builder.append(i > 0 ? ", " : "");
						builder.append(address.getAddressLine(i));
					}
					fact.putField("__state", address.getAdminArea());
					fact.putField("__address", builder.toString());
				}
			} catch (IOException e) {
				// A lookup failure only drops the address fields; the fact is still sent.
				Log.e(LOG_TAG, "Geocoding Location Error", e);
			}
		}

		if (includeOdometer) {
			final EventBus eventBus = EventBus.getDefault();
			// Reads the last posted VbusDataHolder; the odometer field is added only when a value
			// is present.
			VbusDataHolder stickyEvent = eventBus.getStickyEvent(VbusDataHolder.class);
			VbusData vbusData = stickyEvent.getVbusData();
			if (vbusData.getOdometerKm() != null) {
				fact.putField("VBUS_ODOMETER_KM", vbusData.getOdometerKm().toString());
			}
		}

		if (showDriverLogs) {
			DateTime eventTime = fact.getEventTime();
			IHosAlgorithm algorithm = getUserSession().getHosAlgorithm();
			IDriverDaily driverDaily = algorithm.getDriverDaily(DateTime.now());

			Duration availableCycle = algorithm.getCycleDutySpan(eventTime, driverDaily).left;
			Duration shiftLeft = algorithm.getShiftElapsedSpan(eventTime, driverDaily).left;
			Duration shiftDriveLeft = algorithm.getShiftDriveSpan(eventTime, driverDaily).left;

			// availableCycle is written from the cycle span, availableShift from the shorter of
			// cycle and shift, availableDrive from the shortest of all three. Example: cycle 5h,
			// shift 3h, shift drive 10h gives 5:00, 3:00, 3:00.
			Duration availableShift = TimeUtils.shorterOf(availableCycle, shiftLeft);
			Duration availableDrive = TimeUtils.shorterOf(availableShift, shiftDriveLeft);

			fact.putField("availableCycle", TimeUtils.formatDurationHoursMinutes(availableCycle));
			fact.putField("availableShift", TimeUtils.formatDurationHoursMinutes(availableShift));
			fact.putField("availableDrive", TimeUtils.formatDurationHoursMinutes(availableDrive));

			// The break field is added only when the country's rules and today's log require a
			// rest break.
			if (HosExceptionChecks.requiresRestBreak(algorithm.getCountry(), driverDaily)) {
				Duration breakDriveRemaining = algorithm.getBreakDriveSpan(eventTime).left;
				fact.putField("hoursUntil30MinuteBreak", TimeUtils.formatDurationHoursMinutes(breakDriveRemaining));
			}

			ResetInfo resetInfo = new ResetInfo(getUserSession().getHosAlgorithm(), eventTime);
			fact.putField("gainTimeWhich", resetInfo.getType().getLabel());
			// The reset time is printed as day, short month, two-digit year and 12-hour time with
			// an AM/PM marker.
			fact.putField("gainTimeWhen", DateTimeFormat.forPattern("dd-MMM-yy hh:mm a").print(resetInfo.getResetTime()));
			fact.putField("gainTimeHowMuch", TimeUtils.formatDurationHoursMinutes(resetInfo.getDuration()));
		}

		FactVersionUpdater.recordDeviceVersions(getContext(), fact, getUserSession());

		// The posted runnable reads lastFix when it runs, so lastFix is set before posting.
		lastFix = new LocationFix(location, result, fact);
		notifyListeners();

		// The next delay starts after this fact is fully built and posted, not at the start of the
		// attempt.
		scheduleNextFix(location);
	}

	/**
	 * Runs on the Timer thread and hands the restart to locatingHandler's thread.
	 */
	private class NextFixTask extends TimerTask {
		@Override
		public void run() {
			locatingHandler.sendEmptyMessage(0);
		}
	}

	private void notifyListeners() {
		// Listeners are always called on the main thread.
		new Handler(Looper.getMainLooper()).post(() -> {
			for (FixListener l : listeners) {
				l.onFix(lastFix);
			}
		});
	}

	/**
	 * Updates the tracking settings when a user preference changes.
	 *
	 * @param key The changed preference key.
	 */
	@Override
	public void onUserPreferenceChanged(final String key) {

		// Keys are matched against string resources; keys not listed here are ignored.
		Resources r = getContext().getResources();

		if (key.equals(r.getString(R.string.preference_device_type_key))) {
			deviceType = getUserPreferences().getDeviceType();
		} else if (key.equals(r.getString(R.string.preference_gps_desired_accuracy_key))) {
			// Applies to later readings of the current attempt without restarting it.
			setGpsAccuracy(getUserPreferences().getGpsDesiredAccuracy());
		} else if (key.equals(r.getString(R.string.preference_gps_update_interval_key))) {
			setUpdateInterval(Duration.standardSeconds(getUserPreferences().getGpsUpdateInterval()));
		} else if (key.equals(r.getString(R.string.preference_gps_lock_timeout_key))) {
			// The finder restarts locating at once with the new timeout.
			setLockTimeout(Duration.standardSeconds(getUserPreferences().getGpsLockTimeout()));
		} else if (key.equals(r.getString(R.string.preference_include_acceleration_data_key))) {
			setIncludeAcceleration(getUserPreferences().getIncludeAccelerationData());
		} else if (key.equals(r.getString(R.string.preference_include_battery_level_data_key))) {
			includeBatteryLevel = getUserPreferences().getIncludeBatteryLevelData();
		} else if (key.equals(r.getString(R.string.preference_include_geocoded_location_data_key))) {
			includeGeocodedLocation = getUserPreferences().getIncludeGeocodedLocationData();
		} else if (key.equals(r.getString(R.string.preference_show_driverlogs_key))) {
			showDriverLogs = getUserPreferences().getShowDriverLogs();
		}
	}

	/**
	 * The weak reference keeps a pending message from holding the service reachable; if the
	 * service is gone, the message is dropped.
	 */
	private static class LocatingHandler extends Handler {

		private WeakReference<TrackingService> owner;

		LocatingHandler(TrackingService owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			TrackingService owner = this.owner.get();
			if (owner != null) {
				owner.startLocating();
			}
		}
	}

	/**
	 * Interface to allow another class to listen for a new {@link LocationFix} instance.
	 */
	public interface FixListener {
		void onFix(LocationFix fix);
	}

	/**
	 * setInterval takes the base interval from preferences; intervalFor returns the delay before
	 * the next attempt given the last location, which may be null.
	 */
	interface IntervalPolicy {
		void setInterval(Duration interval);

		Duration intervalFor(Location location);
	}
}
