/*
 * Polls the vehicle's position on an Android Handler to find unpassed weigh stations within 2
 * miles, spacing each poll by the distance to the next station. start posts a task that clears and
 * reposts the single shared PollingTask. Each run calls computeDelay, which picks a position,
 * refreshes the shared candidate list and posts an EmptyMarker when an unpassed station is near;
 * the task then reposts itself after the returned delay. The sorted candidate list is replaced or
 * changed only under the INSTANCE lock, which getNearestPlace and markPlaceDone also take. stop
 * removes the pending poll from the handler.
 */
package com.solnonia.vtlib.poi;

import android.os.Handler;

import com.solnonia.geo.NearestLocation;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.EmptyMarker;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.logging.DebugLogWriter;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.poi.place.Place;
import com.solnonia.vtlib.poi.place.PlacesDbManager;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class WeighStationDetector {
    /**
     * The one Runnable ever posted for polling, so removeCallbacks with it cancels any pending
     * poll.
     */
    private static final PollingTask pollingTask = new PollingTask();
    private static Handler handler;
    /**
     * Position of the last database load; 1000 is the same out-of-range marker that computeDelay
     * rejects for current positions.
     */
    private static double lastLatitude = 1000.0d;
    private static double lastLongitude = 1000.0d;
    /**
     * Candidates sorted by ascending distance from the latest position; a reload replaces the
     * whole list.
     */
    private static ArrayList<CandidatePlace> places = new ArrayList<>();
    public static final WeighStationDetector INSTANCE = new WeighStationDetector();

    static final class CandidatePlace {
        private final Place place;
        /**
         * Miles from the latest polled position, refreshed on every poll that has a usable
         * position.
         */
        private double distance;
        /**
         * Set when a station is already within 2 miles at first load, or through markPlaceDone;
         * getNearestPlace skips stations with this flag set.
         */
        private boolean passed;

        public CandidatePlace(Place place) {
            this.place = place;
        }

        public final Place getPlace() {
            return this.place;
        }

        public final double getDistance() {
            return this.distance;
        }

        public final void setDistance(double distance) {
            this.distance = distance;
        }

        public final void setPassed(boolean passed) {
            this.passed = passed;
        }

        public final boolean isPassed() {
            return this.passed;
        }
    }

    static final class HandlerRestartTask implements Runnable {
        final Handler handler;

        @Override
        public final void run() {
            // Removing before posting means repeated start calls leave one pending poll on this
            // handler, not several chains.
            this.handler.removeCallbacks(WeighStationDetector.getPollingTask(WeighStationDetector.INSTANCE));
            this.handler.post(WeighStationDetector.getPollingTask(WeighStationDetector.INSTANCE));
        }

        public HandlerRestartTask(Handler handler) {
            this.handler = handler;
        }
    }

    static final class StopPollingTask implements Runnable {
        public static final StopPollingTask INSTANCE = new StopPollingTask();

        @Override
        public final void run() {
            // Reads the handler at run time, so it clears the one stored by the latest start.
            Handler handler = WeighStationDetector.getHandler(WeighStationDetector.INSTANCE);
            if (handler != null) {
                handler.removeCallbacks(WeighStationDetector.getPollingTask(WeighStationDetector.INSTANCE));
            }
        }
    }

    public static final class PollingTask implements Runnable {

        PollingTask() {
        }

        @Override
        public void run() {
            // computeDelay does all the detection work; the value it returns only decides when the
            // next run happens.
            long delay = computeDelayOf(WeighStationDetector.INSTANCE);
            Handler handler = getHandler(WeighStationDetector.INSTANCE);
            if (handler != null) {
                handler.postDelayed(this, delay);
            }
            DebugLogWriter.writeVbusLog("WeighStationDetect: delay=" + delay);
        }
    }

    private WeighStationDetector() {
    }

    public final void start(Handler handler) {
        // Stored statically so the polling task and stop can reach it later.
        WeighStationDetector.handler = handler;
        handler.post(new HandlerRestartTask(handler));
    }

    public final void stop() {
        Handler handler = WeighStationDetector.handler;
        if (handler != null) {
            // Posted rather than run directly, so the removal happens on the handler's own thread
            // after work already queued.
            handler.post(StopPollingTask.INSTANCE);
        }
    }

    private final long computeDelay() {
        double latitude;
        double longitude;
        // Expects a sticky VbusDataHolder to have been posted; the result is used without a null
        // check.
        Object stickyEvent = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
        VbusData vbusData = ((VbusDataHolder) stickyEvent).getVbusData();
        // Locked vehicle data supplies the coordinates; otherwise the phone's GPS position from
        // the session manager is used.
        if (vbusData.isLocked()) {
            Double vbusLatitude = vbusData.getLatitude();
            latitude = vbusLatitude;
            Double vbusLongitude = vbusData.getLongitude();
            longitude = vbusLongitude;
        } else {
            VtApplication instance = VtApplication.getInstance();
            AppComponent appComponent = instance.getAppComponent();
            SessionManager sessionManager = appComponent.getSessionManager();
            GpsLocationInfo mobileDeviceGps = sessionManager.getMobileDeviceGps();
            latitude = mobileDeviceGps.getLatitude();
            longitude = mobileDeviceGps.getLongitude();
        }
        DebugLogWriter.writeVbusLog("WeighStationDetect: latitude=" + latitude + " longitude=" + longitude + " isLocked=" + vbusData.isLocked());
        // A coordinate of 1000 or more means no usable position, so the list is left as it is and
        // polling retries in 30 seconds.
        if (latitude >= 1000.0d || longitude >= 1000.0d) {
            return TimeUnit.SECONDS.toMillis(30);
        }
        double distanceMiles = NearestLocation.distanceMiles(latitude, longitude, lastLatitude, lastLongitude);
        // Reload the nearby places only after moving more than 40 miles since the last load.
        if (distanceMiles > 40.0d) {
            lastLatitude = latitude;
            lastLongitude = longitude;
            // The query radius of 80 is twice the 40-mile reload threshold.
            List<Place> foundPlaces = PlacesDbManager.INSTANCE.findWeighStationsNear(latitude, longitude, 80.0d);
            ArrayList<CandidatePlace> nearbyPlaces = new ArrayList<>();
            synchronized (this) {
                for (Place place : foundPlaces) {
                    distanceMiles = NearestLocation.distanceMiles(latitude, longitude, place.getLatitude(), place.getLongitude());
                    CandidatePlace candidatePlace = null;
                    // Matching by id reuses the existing candidate, so an already passed station
                    // keeps its flag across reloads; stations missing from the new result are
                    // dropped.
                    Iterator<CandidatePlace> it = places.iterator();
                    while (it.hasNext()) {
                        CandidatePlace existing = it.next();
                        CandidatePlace candidate = existing;
                        if ((candidate.getPlace().getId() == place.getId() ? 1 : 0) != 0) {
                            candidatePlace = existing;
                            break;
                        }
                    }
                    if (candidatePlace == null) {
                        candidatePlace = new CandidatePlace(place);
                        // A station first seen within 2 miles counts as passed, so getNearestPlace
                        // never returns it.
                        if (distanceMiles < 2.0d) {
                            candidatePlace.setPassed(true);
                        }
                    }
                    candidatePlace.setDistance(distanceMiles);
                    nearbyPlaces.add(candidatePlace);
                }
                if (nearbyPlaces.size() > 1) {
                    kotlin.collections.CollectionsKt.sortWith(nearbyPlaces, new PlaceDistanceComparator());
                }
                places = nearbyPlaces;
            }
        } else {
            synchronized (this) {
                // Without a 40-mile move there is no database query; only the distances are
                // refreshed and the list re-sorted.
                for (CandidatePlace candidatePlace : places) {
                    candidatePlace.setDistance(NearestLocation.distanceMiles(latitude, longitude, candidatePlace.getPlace().getLatitude(), candidatePlace.getPlace().getLongitude()));
                }
                List<CandidatePlace> currentPlaces = places;
                if (currentPlaces.size() > 1) {
                    kotlin.collections.CollectionsKt.sortWith(currentPlaces, new PlaceDistanceOrderComparator());
                }
            }
        }
        // An unpassed station within 2 miles posts an EmptyMarker on every poll until it is marked
        // done or moves beyond 2 miles.
        Place nearestPlace = getNearestPlace();
        if (nearestPlace != null) {
            EventBus.getDefault().post(new EmptyMarker());
            DebugLogWriter.writeVbusLog("WeighStationDetect: found place=" + nearestPlace);
        }
        CandidatePlace nextPlace = null;
        synchronized (this) {
            // Because the list is sorted, the first candidate beyond 2 miles is the nearest
            // station outside the 2-mile zone.
            Iterator<CandidatePlace> it = places.iterator();
            while (it.hasNext()) {
                CandidatePlace candidatePlace = it.next();
                if (candidatePlace.getDistance() > 2.0d) {
                    nextPlace = candidatePlace;
                    break;
                }
            }
        }
        // The delay is the time to cover that distance less 2 miles at 80 miles per hour, with
        // distance capped at 40 and a 30-second floor. For example, 40 gives 38/80 h = 1,710,000
        // ms, and 10 gives 360,000 ms. A distance of 2.5 gives 22,500 ms, which is raised to
        // 30,000 ms.
        if (nextPlace != null) {
            distanceMiles = Math.min(nextPlace.getDistance(), 40.0d);
        } else {
            distanceMiles = 40.0d;
        }
        // Delay grows with the distance to the next place ahead, but is never below 30 seconds.
        return Math.max((long) (((distanceMiles - 2.0d) / 80.0d) * ((double) 60) * ((double) 60) * 1000.0d), TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Walks the sorted list and stops at the first candidate beyond 2 miles, returning the first
     * unpassed one before it, or null. For example, with distances 0.5 (passed), 1.2 and 3, it
     * returns the 1.2-mile station.
     */
    public final Place getNearestPlace() {
        synchronized (this) {
            for (CandidatePlace candidatePlace : places) {
                if (candidatePlace.getDistance() > 2.0d) {
                    return null;
                } else if (!candidatePlace.isPassed()) {
                    return candidatePlace.getPlace();
                }
            }
            return null;
        }
    }

    /**
     * Flags the candidate with this id as passed so getNearestPlace stops returning it; an id not
     * in the list is ignored.
     */
    public final void markPlaceDone(long placeId) {
        synchronized (this) {
            Object obj = null;
            Iterator<CandidatePlace> it = places.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                CandidatePlace candidate = (CandidatePlace) next;
                if ((candidate.getPlace().getId() == placeId ? 1 : null) != null) {
                    obj = next;
                    break;
                }
            }
            CandidatePlace candidatePlace = (CandidatePlace) obj;
            if (candidatePlace != null) {
                candidatePlace.setPassed(true);
            }
        }
    }

    /**
     * These static accessors ignore their argument, except computeDelayOf, which calls the given
     * detector.
     */
    public static final Handler getHandler(WeighStationDetector detector) {
        return handler;
    }

    public static final PollingTask getPollingTask(WeighStationDetector detector) {
        return pollingTask;
    }

    public static final long computeDelayOf(WeighStationDetector detector) {
        return detector.computeDelay();
    }


    /**
     * Orders candidates by ascending distance; used after a database reload.
     */
    public static final class PlaceDistanceComparator<T> implements Comparator<T> {
        @Override
        public final int compare(T t, T t2) {
            return kotlin.comparisons.ComparisonsKt.compareValues(Double.valueOf(((CandidatePlace) t).getDistance()), Double.valueOf(((CandidatePlace) t2).getDistance()));
        }

    }
    /**
     * Same ascending-distance order, used when only the distances were refreshed.
     */
    public static final class PlaceDistanceOrderComparator<T> implements Comparator<T> {
        @Override
        public final int compare(T t, T t2) {
            return kotlin.comparisons.ComparisonsKt.compareValues(Double.valueOf(((CandidatePlace) t).getDistance()), Double.valueOf(((CandidatePlace) t2).getDistance()));
        }
    }
}
