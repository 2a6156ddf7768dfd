/*
 * Shows the job-site address of the driver's current work order and enables the water-added and
 * left-over-concrete buttons according to the Command Alkon state stored in CommandStatePrefs. It
 * refreshes from four sources: preference-change callbacks, which stay registered from onCreate to
 * onDestroy; local broadcasts for sync completion and incoming GCM messages; and a content
 * observer on the work-order table. The broadcast and observer registrations are made in onResume
 * and removed in onPause, so they must stay paired. A message intent opens an InfoDialog.
 * Confirming that dialog cancels the notification and sends an acknowledgement that carries the
 * current state.
 */
package com.solnonia.hvat.commandalkon;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.hvat.commandalkon.dialogs.CustomMessageDialog;
import com.solnonia.hvat.commandalkon.dialogs.LeftOverConcreteDialog;
import com.solnonia.hvat.commandalkon.dialogs.WaterAddedDialog;
import com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs;
import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.hvat.workorder.WorkOrderCheckInManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * CmdAlkon activity
 */
public class CmdMainActivity extends VtActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, InfoDialog.InfoDialogListener {
    /**
     * Stays OSV until refreshViews reads the stored state.
     */
    private CommandAlkonState currentState = CommandAlkonState.OSV;
    private TextView addressView;
    private Button waterAddedButton;
    private Button leftOverConcreteButton;
    private Button debugStateButton;
    private CommandStatePrefs cmdAlkonPrefs;
    private SharedPreferences preferences;
    private WorkOrderDbAdapter workOrderDao;
    private SyncManager syncManager;
    /**
     * Work order whose site is displayed. Each resume takes it from findWorkOrderForUser, and
     * falls back to the first completed work order when that returns null. It is cleared when its
     * row disappears, or when it is closed and the state reaches IYD.
     */
    private WorkOrder workOrder;
    private WorkOrderCheckInManager workOrderHelper;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why both progress helpers check it
     * before looking up the refresh item.
     */
    private Menu optionsMenu;
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String objectType = intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE");

            // Only work-order sync completions trigger a refresh. Calling equalsIgnoreCase on the
            // key means a missing object-type extra simply compares false.
            if (SyncObjectType.WORK_ORDER.getKey().equalsIgnoreCase(objectType)) {
                refreshViews();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.cmd_main_activity);

        addressView = (TextView) findViewById(AppResources.ViewIds.addressTv);

        Button customMessageButton = (Button) findViewById(AppResources.ViewIds.customMessageBtn);
        customMessageButton.setOnClickListener(this);

        waterAddedButton = (Button) findViewById(AppResources.ViewIds.waterAddedBtn);
        waterAddedButton.setOnClickListener(this);

        leftOverConcreteButton = (Button) findViewById(AppResources.ViewIds.leftOverConcreteBtn);
        leftOverConcreteButton.setOnClickListener(this);

        debugStateButton = (Button)findViewById(AppResources.ViewIds.debugCmdAlkonStateChangeBtn);
        debugStateButton.setOnClickListener(this);
        // Visibility follows the debug preference here and again in onSharedPreferenceChanged when
        // that preference flips.
        debugStateButton.setVisibility((getUserPreferences().getDebugCommandAlkon()) ? View.VISIBLE : View.GONE);

        workOrderDao = getApplicationComponent().getWorkOrderDbAdapter();
        workOrderHelper = getApplicationComponent().getWorkOrderCheckInManager();

        cmdAlkonPrefs = CommandStatePrefs.getInstance(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        syncManager = getApplicationComponent().getSyncManager();
        // Starts an incremental sync on creation. refreshViews shows the action-bar spinner while
        // hasPendingWorkOrderSync reports it as pending.
        syncManager.requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        // Both preference files report to this activity until onDestroy, so a state change made
        // while paused, for example from CmdStateTestActivity, still updates fields and views.
        cmdAlkonPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Handles a message that arrived in the launching intent; later ones arrive through
        // onNewIntent or cgmReceiver.
        handleMessageIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter cgmFilter = new IntentFilter("com.solnonia.hvat.gcm.LOCAL_CGM_MESSAGE_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(cgmReceiver, cgmFilter);

        IntentFilter syncFilter = new IntentFilter("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncFilter);

        // Queried again on every resume, so a completed work order loaded earlier as a fallback is
        // replaced once the user has an active one.
        workOrder = workOrderHelper.findWorkOrderForUser(getUserPreferences());

        if (workOrder == null) {
            loadCompletedWorkOrder();
        }

        // Uses notifyForDescendants false, so only notifications on the work-order URI itself
        // reach workOrderObserver.
        getContentResolver().registerContentObserver(VtContract.Workorder.CONTENT_URI, false, workOrderObserver);

        refreshViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cgmReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        getContentResolver().unregisterContentObserver(workOrderObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cmdAlkonPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleMessageIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.ViewIds.menu_refresh) {
            syncManager.requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            // The spinner appears immediately. It is removed when a later refreshViews, for
            // example after the sync broadcast, finds no pending sync.
            showRefreshProgress();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void showRefreshProgress() {
        MenuItem refreshItem = (optionsMenu != null) ? optionsMenu.findItem(AppResources.ViewIds.menu_refresh) : null;

        if (refreshItem != null) {
            refreshItem.setActionView(AppResources.Layout.actionbar_indeterminate_progress);
        }
    }

    private void hideRefreshProgress() {
        MenuItem refreshItem = (optionsMenu != null) ? optionsMenu.findItem(AppResources.ViewIds.menu_refresh) : null;
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    /**
     * Rebuilds the screen from the sync status, the stored state and the held work order. The work
     * order's job site is looked up by id on every call.
     */
    private void refreshViews() {
        if (syncManager.hasPendingWorkOrderSync(getUserSession())) {
            showRefreshProgress();
        } else {
            hideRefreshProgress();
        }

        currentState = cmdAlkonPrefs.getCurrentState();

        if (workOrder != null) {
            JobSite site = (JobSite) getApplicationComponent().getJobSiteDbAdapter().findById(workOrder.getJobSiteId());
            String siteTitle = site.getFullAddress();

            if (TextUtils.isEmpty(siteTitle)) {
                // With no full address, the site's coordinates are shown longitude first, e.g.
                // "(12.5, 41.9)".
                siteTitle = "(" + site.getLongitude() + ", " + site.getLatitude() + ")";
            }

            addressView.setText(siteTitle);
        } else {
            addressView.setText("");
        }

        // Water-added is enabled only in LDS, TJB and AJB. Left-over-concrete is enabled only in
        // POU, WSH, TPL, IYD and OSV. DLI and ISV disable both, and any other state leaves both
        // buttons as they were.
        switch (currentState) {
            case LDS:
            case TJB:
            case AJB:
                waterAddedButton.setEnabled(true);
                leftOverConcreteButton.setEnabled(false);
                break;
            case DLI:
            case ISV:
                waterAddedButton.setEnabled(false);
                leftOverConcreteButton.setEnabled(false);
                break;
            case POU:
            case WSH:
            case TPL:
            case IYD:
            case OSV:
                waterAddedButton.setEnabled(false);
                leftOverConcreteButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the first work order from getCompletedWorkOrders for this user, stamps its start time
     * and calls tryAdvance on the state. It does nothing if a work order is already held or the
     * list is empty.
     */
    private void loadCompletedWorkOrder() {
        if (workOrder != null) {
            return;
        }

        List<WorkOrder> workOrders = workOrderDao.getCompletedWorkOrders(getUserServerId());

        if (!workOrders.isEmpty()) {
            workOrder = workOrders.get(0);
            markWorkOrderStarted();
            // Calls tryAdvance on the field value rather than on a fresh read from cmdAlkonPrefs.
            currentState.tryAdvance(getUserSession());
        }
    }

    private void markWorkOrderStarted() {
        // A start time of 0 millis counts as unset. Only then is it set to now and saved with
        // update2, so repeated loads keep the first start time.
        if (workOrder.getActualStartTime().getMillis() == 0) {
            workOrder.setActualStartTime(DateTime.now());
            workOrderDao.update2(workOrder);
        }
    }

    /*
     * Receives GCM messages
     */
    private BroadcastReceiver cgmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the message extras onto the activity's own intent with messageHandled false.
            // That is the flag sendMessageAck later sets to true on the same intent.
            CmdMainActivity.this.getIntent().putExtras(intent.getExtras());
            CmdMainActivity.this.getIntent().putExtra("messageHandled", false);
            handleMessageIntent(intent);
        }
    };

    private void handleMessageIntent(Intent intent) {
        // Intents without msgText, or whose message was already acknowledged, open no dialog.
        if (intent.getStringExtra("msgText") == null || intent.getBooleanExtra("messageHandled", false)) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        FragmentManager fm = getFragmentManager();

        // Only one message dialog exists at a time under this tag. A message arriving while one is
        // showing does not open another.
        if (fm.findFragmentByTag("messageDialogTag") == null) {
            String msgText = extras.getString("msgText", "");

            // The extras are copied into the dialog's arguments, and onConfirm reads msgId back
            // from them.
            InfoDialog.newInstance(getString(AppResources.StringResources.new_message), msgText, getString(AppResources.StringResources.ok), new Bundle(extras)).show(fm, "messageDialogTag");
        }
    }

    private ContentObserver workOrderObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback forwards to the two-argument one. The URI passed is never
            // read there.
            onChange(selfChange, VtContract.User2.CONTENT_URI);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // With no work order held, a completed one may now be available. Otherwise the held
            // one is dropped if its row no longer exists.
            if (workOrder == null) {
                loadCompletedWorkOrder();
            } else {
                WorkOrder tmpWorkOrder = (WorkOrder) workOrderDao.findById(workOrder.getLocalId());

                if (tmpWorkOrder == null) {
                    workOrder = null;
                }
            }

            refreshViews();
        }
    };

    @Override
    public void onDismissed(DialogFragment dialog) {
        //Do nothing
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        Bundle dialogExtras = dialog.getArguments().getBundle("ARG_EXTRAS");
        // msgId may be absent; sendMessageAck then sends an empty driverAck.
        String msgId = dialogExtras.getString("msgId");

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Removes the message notification posted under tag "cmdMsg" with id 1.
        nm.cancel("cmdMsg", 1);

        sendMessageAck(msgId);
    }

    @Override
    public void onClick(View v) {
        // Each button opens its own dialog. The debug button instead opens CmdStateTestActivity
        // with FLAG_ACTIVITY_SINGLE_TOP.
        if (v.getId() == AppResources.ViewIds.customMessageBtn) {
            CustomMessageDialog dialogFrag = CustomMessageDialog.newInstance();
            dialogFrag.show(getFragmentManager(), null);
        } else if (v.getId() == AppResources.ViewIds.leftOverConcreteBtn) {
            LeftOverConcreteDialog dialogFrag = LeftOverConcreteDialog.newInstance();
            dialogFrag.show(getFragmentManager(), null);
        } else if (v.getId() == AppResources.ViewIds.waterAddedBtn) {
            WaterAddedDialog dialogFrag = WaterAddedDialog.newInstance();
            dialogFrag.show(getFragmentManager(), null);
        } else if (v.getId() == AppResources.ViewIds.debugCmdAlkonStateChangeBtn){
            Intent intent = new Intent(this, CmdStateTestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    private void sendMessageAck(String msgId) {
        // Marks the message handled on the activity's intent, so handleMessageIntent skips it if
        // that intent is handled again.
        getIntent().putExtra("messageHandled", true);

        Map<String, String> params = new HashMap<String, String>();
        params.put("driverAck", (msgId == null) ? "" : msgId);
        // cfStatus reads the state from the preferences at send time, not from the cached field.
        params.put("cfStatus", cmdAlkonPrefs.getCurrentState().name());

        getApplicationComponent().getCommandMessenger().sendMessage(getUserSession(), params);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Compares the changed key against resource strings. Changes to any other key are ignored.
        if (getString(AppResources.StringResources.key_prefs_current_commandalkon_state).equals(key)) {
            currentState = cmdAlkonPrefs.getCurrentState();

            // On reaching IYD, a held work order that is now closed is dropped and the next
            // completed one is picked. loadCompletedWorkOrder does nothing if a work order is still
            // held.
            if (currentState == CommandAlkonState.IYD) {
                if (isWorkOrderClosed()) {
                    workOrder = null;
                }

                loadCompletedWorkOrder();
            }

            refreshViews();

        } else if (getString(AppResources.StringResources.preference_debug_command_alkon_key).equals(key)) {
            debugStateButton.setVisibility((getUserPreferences().getDebugCommandAlkon()) ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isWorkOrderClosed() {
        // Re-reads the work-order row, so closure recorded after it was loaded is noticed. With no
        // work order held, this returns false.
        return workOrder != null
                && ((WorkOrder) workOrderDao.findById(workOrder.getLocalId())).isClosed();
    }
}
