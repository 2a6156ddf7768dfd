/*
 * Membership is kept in memory as the set of geofence ids the position was last found inside, so
 * an event is queued only when a check sees that set change. Checks run on the main looper through
 * a Runnable that reposts itself while running is set, and startSync and stopSync switch it. New
 * events wait in pending, and at most one batch is with GeofenceUploader at a time: the flag set
 * before an upload stays set until setUploading(false) is called.
 */
package com.solnonia.vtlib.geofence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.vtlib.geofence.region.GeofenceRegionChecker;
import com.solnonia.vtlib.geofence.sync.GeofenceGetData;
import com.solnonia.vtlib.geofence.sync.GeofencePoint;
import com.solnonia.vtlib.geofence.sync.GeofencePostData;
import com.solnonia.vtlib.geofence.sync.GeofenceRepository;
import com.solnonia.vtlib.geofence.sync.GeofenceUploader;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches the fetched geofences: every minute the last known position is checked against each
 * geofence, a change of side gives an "IN" or "OUT" event, and the events are uploaded (failed
 * batches wait in the cache file). triggerSync fetches the geofences; their arrival starts the
 * checks (MainActivityDrawer), and logout stops them.
 */
public class GeofenceOperator {
    /**
     * Holds the name of the cache file the constructor creates.
     */
    public static final Companion Companion = new Companion();
    /**
     * One check per minute.
     */
    private static final long CHECK_INTERVAL_MS = 60_000L;

    private final AppComponent appComponent;
    private final Context context;
    /**
     * Bound to the main looper, so every check and the state it touches run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GeofenceFileStore fileStore;
    private final GeofenceRegionChecker regionChecker = new GeofenceRegionChecker();
    /**
     * Empty at construction, so a position already inside a geofence gives an IN event on the
     * first check.
     */
    private final Set<Long> insideIds = new HashSet<>();
    /**
     * Events not yet handed to the uploader; they collect here while an upload is in progress.
     */
    private final List<GeofencePostData> pending = new ArrayList<>();
    /**
     * Set before a batch goes to the uploader and cleared only through setUploading.
     */
    private boolean uploading;
    /**
     * Read after each check to decide whether to post the next one.
     */
    private boolean running;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // The check runs first and the repost depends on running, so a stopSync that happens
            // during checkPosition is not undone by this post.
            checkPosition();
            if (running) {
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public GeofenceOperator(AppComponent appComponent, Context context) {
        this.appComponent = appComponent;
        this.context = context;
        this.fileStore = new GeofenceFileStore(context);
        // The cache file for failed batches is created when the operator is built, before any
        // upload.
        fileStore.createFile(Companion.getCacheFileName());
    }

    public void triggerSync() {
        // Only fetches; checks start separately through startSync.
        GeofenceRepository.INSTANCE.fetchGeofences();
    }

    public void startSync() {
        // Stopping first removes any queued check, so repeated starts leave a single chain; the
        // first check runs as soon as the main looper reaches it rather than a minute later.
        stopSync();
        running = true;
        handler.post(check);
    }

    public void stopSync() {
        running = false;
        handler.removeCallbacks(check);
    }

    /**
     * While true, checks keep adding events to pending without starting another upload.
     */
    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    @SuppressLint("MissingPermission")
    private void checkPosition() {
        List<GeofenceGetData> geofences = GeofenceRepository.INSTANCE.getGeofences();
        IUserSession session = appComponent.getSessionManager().getForegroundSession();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // A SecurityException leaves location null, and the check ends below.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            // no location permission: nothing to check
        }
        // Without geofences, a foreground session or a position nothing is checked or queued, and
        // the membership set stays as it was.
        if (geofences == null || session == null || location == null) {
            return;
        }
        long assetId = session.getPreferences().getVehicleAssetId();
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        // Each geofence's points are turned into a LatLng polygon for the region checker, rebuilt
        // on every check.
        for (GeofenceGetData geofence : geofences) {
            List<LatLng> region = new ArrayList<>();
            for (GeofencePoint point : geofence.getPointList()) {
                region.add(new LatLng(point.getLat(), point.getLng()));
            }
            boolean inside = regionChecker.isInside(position, region);
            // Only a change of side counts: if id 7 is not in the set and the position is inside
            // geofence 7, id 7 is added and an IN event queued; staying inside on the next check
            // queues nothing.
            if (inside != insideIds.contains(geofence.getId())) {
                if (inside) {
                    insideIds.add(geofence.getId());
                } else {
                    insideIds.remove(geofence.getId());
                }
                // Each event carries the user's server id, the vehicle asset id, the geofence id,
                // the direction and the current time in Joda's DateTime.toString form.
                pending.add(new GeofencePostData(session.getPreferences().getUserServerId(), assetId, geofence.getId(),
                        inside ? "IN" : "OUT", DateTime.now().toString()));
            }
        }
        // A copy of pending becomes the batch and pending is cleared, so events found while it
        // uploads wait for the next check after the flag is cleared.
        if (!pending.isEmpty() && !uploading) {
            uploading = true;
            List<GeofencePostData> batch = new ArrayList<>(pending);
            pending.clear();
            GeofenceUploader.INSTANCE.uploadGeofenceEvents(batch, fileStore, this);
        }
    }

    public static final class Companion {
        public String getCacheFileName() {
            return "geofence_events.csv";
        }
    }
}
