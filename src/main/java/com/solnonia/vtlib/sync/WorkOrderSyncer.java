/*
 * Syncs work orders between the server and the local work order adapter. Received orders are
 * inserted when unknown, or updated when the remote change date is later; an update keeps the
 * local view timestamp and actual start time. Inserting a new, unseen order assigned to the
 * account's user may also post a notification, when a foreground session exists and the
 * show-work-order preference is on. For account or user admins, the dirty, new and deleting
 * lookups call the data store with a null argument, and every query adds allUsers=true.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.remote.WorkOrderRequest;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkOrderSyncer extends ContentProviderSync<WorkOrder> {

    /**
     * Foreground session source; a work order notification is posted only when it returns a
     * session.
     */
    private final SessionManager sessionManager;
    private final JobSiteDao jobSiteDao;
    private final UserPermissionChecker userPermissionChecker;
    private final DeviceUtils deviceUtils;

    public WorkOrderSyncer(Context context,
                           SessionManager sessionManager,
                           AccountHelper authHelper,
                           DeviceUtils deviceUtils,
                           UserPermissionChecker userPermissionChecker,
                           WorkOrderRequest workOrderRequest,
                           WorkOrderDbAdapter workOrderProvider,
                           JobSiteDao jobSiteDao,
                           RequestMetricProvider requestMetricProvider,
                           AppPreferenceHelper prefHelper) {

        super(context,
                authHelper,
                SyncObjectType.WORK_ORDER,
                workOrderRequest,
                workOrderProvider,
                requestMetricProvider,
                prefHelper);

        this.sessionManager = sessionManager;
        this.jobSiteDao = jobSiteDao;
        this.userPermissionChecker = userPermissionChecker;
        this.deviceUtils = deviceUtils;
    }

    @Override
    protected void onModelsReceived(Account account,
                                    List<WorkOrder> remoteModels,
                                    ModelChanges.Builder<WorkOrder> modelChanges) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<>(remoteModels.size());

        for (WorkOrder remote : remoteModels) {
            // Looks up the local record matching this remote work order; null means it is not
            // stored yet.
            final WorkOrder local = findMatching(remote);

            if (local == null) {
                addInsertOps(account, opList, remote);
                modelChanges.addCreated(remote);
            } else if (remote.getLastChangedDate().isAfter(local.getLastChangedDate())) {
                //retain workOrder view time and actual start time from local.
                remote.setViewTimestamp(local.getViewTimestamp());
                remote.setActualStartTime(local.getActualStartTime());

                addUpdateOps(account, opList, local, remote);
                modelChanges.addUpdated(remote);
            }

            // Flushes once the list passes the maximum batch size; the last call applies whatever
            // remains.
            if (opList.size() > getMaxBatchSize()) {
                DeviceUtils.applyBatch(getContentResolver(), opList);
                opList.clear();
            }
        }

        DeviceUtils.applyBatch(getContentResolver(), opList);
    }

    @Override
    protected void addInsertOps(Account account,
                                List<ContentProviderOperation> opList,
                                WorkOrder workOrder) {

        long userId = getAuthHelper().getUserId(account);

        //Notify when a new work order is assigned to the current user and the show work order
        // preference is on
        final boolean showWorkOrder = getPreferences().getBooleanPref(userId,
                R.string.preference_show_workorder_key,
                getContext().getResources().getBoolean(
                        R.bool.preference_show_workorder_activity));

        IUserSession userSession = sessionManager.getForegroundSession();

        // The null check comes before the comparison because the Long user server id is unboxed
        // there. The isOnDevice check keeps an order from notifying twice.
        if (workOrder.getUserServerId() != null &&
                workOrder.getUserServerId() == userId &&
                userSession != null &&
                showWorkOrder &&
                workOrder.isNew() &&
                !workOrder.isOnDevice()) {
            //Mark the workOrder as "on device"
            workOrder.markOnDevice();

            // The current time truncated to int serves as the PendingIntent request code, which
            // gives each notification its own PendingIntent.
            int notificationId = (int) System.currentTimeMillis();

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(),
                    "vt_alert_channel")
                    .setContentTitle(getContext().getResources().
                            getString(R.string.workorder_notification_title))
                    .setContentText(((JobSite) jobSiteDao.findById(workOrder.getJobSiteId())).getFullAddress())
                    .setSmallIcon(DeviceUtils.pickNotificationIcon(R.drawable.ic_workorder_insp,
                            R.drawable.ic_stat_action_workorder_white))
                    .setSubText(workOrder.getDescription());

            Intent resultIntent = new Intent(getContext(), WorkOrderListActivity.class);
            // Tapping the notification opens the work order list with the existing task cleared.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    getContext(), notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);

            // The alert sound is set only when the session is not driving; otherwise the
            // notification is silent.
            if (!deviceUtils.isDriving(userSession)) {
                final String notificationSoundUri = "android.resource://" +
                        getContext().getPackageName() + "/" + R.raw.workorder_alert_sound;
                mBuilder.setSound(Uri.parse(notificationSoundUri));
            }

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(getContext());

            Notification woNotification = mBuilder.build();
            // Notification id 0 is always used, so each new work order notification replaces the
            // previous one.
            notificationManager.notify(0, woNotification);
        }

        // The insert operations are added whether or not a notification was posted.
        super.addInsertOps(account, opList, workOrder);
    }

    @Override
    protected List<WorkOrder> getUpdatedModels(Account account) {
        long userId = getAuthHelper().getUserId(account);

        // Admins get every dirty local record through a null argument; other users defer to the
        // base class's selection.
        if (userPermissionChecker.isAccountOrUserAdmin(userId)) {
            return getDataStore().findDirtyLocal(null);
        } else {
            return super.getUpdatedModels(account);
        }
    }

    @Override
    protected List<WorkOrder> getNewModels(Account account) {
        long userId = getAuthHelper().getUserId(account);

        if (userPermissionChecker.isAccountOrUserAdmin(userId)) {
            return getDataStore().findDirtyServerRecords(null);
        } else {
            return super.getNewModels(account);
        }
    }

    @Override
    protected List<WorkOrder> getDeletedModels(Account account) {
        long userId = getAuthHelper().getUserId(account);

        if (userPermissionChecker.isAccountOrUserAdmin(userId)) {
            return getDataStore().findDeleting(null);
        } else {
            return super.getDeletedModels(account);
        }
    }

    @Override
    protected void addQueryParams(Account account, Map<String, String> params, SyncType type) {
        super.addQueryParams(account, params, type);
        // Added after the base parameters, so this value replaces any allUsers entry the base
        // class put.
        params.put("allUsers", "true");
    }
}
