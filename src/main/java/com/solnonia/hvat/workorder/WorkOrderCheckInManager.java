/*
 * Records check-ins and check-outs of work orders through the check-in/out provider, keeps each
 * work order's start, stop and accumulated time in step, and saves every changed work order marked
 * DIRTY. checkIn opens a record and starts the tracking service; checkOut closes the newest
 * record, adds its span to the total time and tells the service to stop tracking, so checkOut
 * expects an earlier checkIn. Query methods find the active work order, the elapsed time including
 * an open check-in, the distance from a position fact to the job site, and a zone whose server id
 * is stored in a work order field.
 */
package com.solnonia.hvat.workorder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import org.locationtech.jts.geom.Point;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.WorkOrderCheckInOut;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.adapters.ZoneDbAdapter;
import com.solnonia.vtlib.services.VtService;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class WorkOrderCheckInManager {

    private final Context context;
    private final WorkOrderDbAdapter workOrderProvider;
    private final WorkOrderCheckInOutProvider checkInOutProvider;
    private final ZoneDbAdapter zoneProvider;
    private final JobSiteDao jobSiteProvider;

    public WorkOrderCheckInManager(Context context, WorkOrderDbAdapter workOrderProvider, WorkOrderCheckInOutProvider checkInOutProvider,  ZoneDbAdapter zoneProvider, JobSiteDao jobSiteProvider) {
        // Keeps the application context rather than the caller's, so the manager holds no
        // reference to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.workOrderProvider = workOrderProvider;
        this.checkInOutProvider = checkInOutProvider;
        this.zoneProvider = zoneProvider;
        this.jobSiteProvider = jobSiteProvider;
    }

    public void checkIn(WorkOrder wo, IUserPreferences preferences) {
        WorkOrderCheckInOut chio = new WorkOrderCheckInOut();
        chio.setCheckIn(DateTime.now());
        chio.setWorkOrderId(wo.getLocalId());
        chio.setUserServerId(preferences.getUserServerId());
        checkInOutProvider.insert2(chio);

        // A zero start time means the work order has never been started, so only the first
        // check-in sets it and later check-ins keep the original start.
        if (wo.getActualStartTime().getMillis() == 0) {
            wo.setActualStartTime(DateTime.now());
        }

        startTrackingService();

        markDirtyAndSave(wo);
    }

    public void checkOut(WorkOrder wo) {
        // Closes the newest record returned by the provider, so it needs at least one record for
        // this work order, normally the one opened by checkIn.
        WorkOrderCheckInOut chio = getLastCheckInOut(wo);

        chio.setCheckOut(DateTime.now());
        checkInOutProvider.update2(chio);

        // Adds this session to the running total; for example, a 60-minute total plus a session
        // from 9:00 to 10:30 becomes 150 minutes.
        Duration duration = new Duration(chio.getCheckIn(), chio.getCheckOut());
        Duration accumulatedDuration = wo.getTotalTimeWorked().plus(duration);
        wo.setActualStopTime(chio.getCheckOut());
        wo.setTotalTimeWorked(accumulatedDuration);
        markDirtyAndSave(wo);

        stopTrackingService();
    }

    /**
     * The view timestamp is refreshed and saved even when nothing is checked in; when a check-in
     * is open, the work order is saved twice.
     */
    public void checkOutIfActive(WorkOrder wo) {
        if (isCheckedIn(wo))
            checkOut(wo);

        // reset the last activity time
        wo.setViewTimestamp(DateTime.now());
        markDirtyAndSave(wo);
    }

    public WorkOrder getCurrentWorkOrder() {
        WorkOrderCheckInOut chio = checkInOutProvider.findActiveCheckIn();

        // No active check-in means no current work order.
        if (chio == null)
            return null;

        return (WorkOrder) workOrderProvider.findById(chio.getWorkOrderId());
    }

    public WorkOrder findWorkOrderForUser(IUserPreferences user) {
        List<WorkOrder> workOrders = workOrderProvider.getIncompleteWorkOrders(user.getUserServerId());

        // Returns the first item in the provider's order, or null when the user has no incomplete
        // work orders.
        if (workOrders.isEmpty())
            return null;
        else
            return workOrders.get(0);
    }

    public boolean isCheckedIn(WorkOrder workOrder) {
        return checkInOutProvider.findOpenCheckIn(workOrder) != null;
    }

    public WorkOrderCheckInOut getLastCheckInOut(WorkOrder workOrder) {
        List<WorkOrderCheckInOut> checkInOuts = checkInOutProvider.findByWorkOrder(workOrder);
        WorkOrderCheckInOut lastCheckInOut = null;

        // The last list item counts as the newest, so this depends on the provider's ordering; an
        // empty list gives null.
        if (checkInOuts.size() > 0) {
            lastCheckInOut = checkInOuts.get(checkInOuts.size() - 1);
        }

        return lastCheckInOut;
    }

    public Duration getElapsedDuration(WorkOrder wo) {
        WorkOrderCheckInOut chio = checkInOutProvider.findOpenCheckIn(wo);
        Duration totalDuration = wo.getTotalTimeWorked();

        // An open check-in adds its running time, so a 2-hour total with a check-in 30 minutes ago
        // gives 2 hours 30 minutes.
        if (chio == null) {
            return totalDuration;
        } else {
            return totalDuration.plus(new Duration(chio.getCheckIn(), DateTime.now()));
        }
    }

    public float distanceToJobSite(WorkOrder wo, Fact fact) {
        JobSite jobSite = (JobSite) jobSiteProvider.findById(wo.getJobSiteId());
        Point loc = (Point) fact.getPosition();
        // -1 is returned when the job site is missing or the fact has no position.
        float distanceInMeters = -1;

        if (jobSite != null) {

            if (loc == null)
                return distanceInMeters;

            // distanceBetween param order is lat1, lon1, lat2, lon2; JobSite's getLongitude reads
            // the latitude (its names are swapped, see JobSiteDao).
            float[] distance = new float[1];
            // JTS points keep longitude in X and latitude in Y, so the fact's position is passed
            // as Y then X.
            Location.distanceBetween(loc.getY(), loc.getX(), jobSite.getLongitude(), jobSite.getLatitude(), distance);
            distanceInMeters = distance[0];
        }

        return distanceInMeters;
    }

    public Zone getZoneByPlantId(WorkOrder workOrder, String plantId) {
        // plantId is the key of a work order field, and the field's value is the zone's server id.
        String id = workOrder.getField(plantId);
        Zone zone = null;

        try {
            // A non-numeric or null field value makes parseLong throw NumberFormatException, which
            // is logged, and the method returns null.
            long serverId = Long.parseLong(id);

            Uri uri = VtContract.Zone2.CONTENT_URI;
            String selection = "SERVER_ID=?";
            String[] selectionArgs = new String[]{String.valueOf(serverId)};
            Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);

            try {
                zone = (Zone) zoneProvider.readFirst(cursor);
            } finally {
                // The cursor is closed even if reading the zone fails.
                if (cursor != null)
                    cursor.close();
            }
        } catch (NumberFormatException e) {
            Log.e( WorkOrderCheckInManager.class.getSimpleName(), "Invalid plant id.", e);
        }

        return zone;
    }

    public void checkOutCurrent() {
        WorkOrder workOrder = getCurrentWorkOrder();
        if (workOrder != null)
            checkOut(workOrder);

    }

    /**
     * Every work order change in this class goes through here, so saved records always carry the
     * DIRTY state.
     */
    private void markDirtyAndSave(WorkOrder workOrder) {
        workOrder.setRestState(RestState.DIRTY);
        workOrderProvider.update2(workOrder);
    }

    private void startTrackingService() {
        // Starting and stopping tracking both send an intent to the same service and differ only
        // in this flag.
        Intent service = new Intent(context, VtService.class)
                .putExtra("overrideTrackingServiceOn", true);

        // From Android O on, the intent must go through startForegroundService; older versions use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VtApplication.getInstance().getApplicationContext().startForegroundService(service);
        } else {
            VtApplication.getInstance().getApplicationContext().startService(service);
        }
    }

    private void stopTrackingService() {
        // Stopping also goes through a start call, so the running service receives the false flag.
        Intent service = new Intent(context, VtService.class)
                .putExtra("overrideTrackingServiceOn", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VtApplication.getInstance().getApplicationContext().startForegroundService(service);
        } else {
            VtApplication.getInstance().getApplicationContext().startService(service);
        }
    }
}
