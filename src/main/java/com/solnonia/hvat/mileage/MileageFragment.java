/*
 * Shows the current trip's start time and running duration, with start and stop buttons, above a
 * list of the newest trips loaded through a cursor loader. Starting a trip stores a new Mileage
 * record, starts and binds MileageRecordingService, and sends a start fact through the bound
 * service. Stopping needs a confirmation dialog whose result comes back through onActivityResult;
 * the fragment then updates the record, sends a stop fact and stops the service. One Handler
 * drives a half-second elapsed-time tick and a periodic refresh message, armed in onResume and
 * cleared in onPause. Local sync broadcasts switch the list's empty text and the refresh menu
 * item's progress view.
 */
package com.solnonia.hvat.mileage;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.MileageProvider;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DateRequestFormatter;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;

/**
 * Mileage screen. This screen allows users to record a trip.
 */

@Deprecated
public class MileageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, Handler.Callback {
    //
    // Constants
    //

    private static final int ID_REFRESH_LABEL = 1;
    /**
     * Serves two roles. It is the handler message for the half-second elapsed-time tick, and it is
     * also the only loader id onCreateLoader accepts, matching the literal 0 passed to initLoader.
     */
    private static final int ID_ELAPSED_TIME = 0;
    /**
     * Request code given to the stop-confirmation dialog through setTargetFragment;
     * onActivityResult checks it before stopping the trip.
     */
    private static final int ID_CONFIRM_STOP_TRIP = 1;

    /**
     * Sync broadcasts carry the object type under this extra. The next four strings are used as
     * intent actions, not extras: they are both the IntentFilter actions and the switch cases in
     * syncReceiver.
     */
    private static final String EXTRA_SYNC_OBJECT_TYPE = "com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE";
    private static final String EXTRA_SYNC_REQUEST_STARTING = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING";
    private static final String EXTRA_SYNC_REQUEST_COMPLETED = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED";
    private static final String EXTRA_SYNC_REQUEST_CANCELLED = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED";
    private static final String EXTRA_SYNC_REQUEST_TIMEOUT = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT";

    //
    // Members
    //

    private TextView emptyView;
    private TextView tripStartView;
    private TextView elapsedTimeView;
    private TextView selectedDateView;

    private Button startButton;
    private Button stopButton;

    private SyncManager syncManager;
    private TripCursorAdapter adapter;
    private MileageProvider mileageStore;
    /**
     * Trip shown at the top of the screen: the latest stored record, or a blank Mileage when none
     * exists. startTrip replaces it and stopTrip mutates it.
     */
    private Mileage currentMileage;

    /**
     * Non-null only while the service connection is live; startTrip and stopTrip call into it
     * directly.
     */
    private MileageRecordingService recordingService;
    /**
     * Means bindService was called; it is set before the connection callback arrives and guards
     * the unbind in onStop.
     */
    private boolean serviceBound;

    /**
     * Null until onCreateOptionsMenu runs, so both loading-indicator methods check it first.
     */
    private Menu optionsMenu;

    /**
     * Delivers both timer messages (tick and refresh) to handleMessage on the thread that created
     * the fragment.
     */
    private Handler handler = new Handler(this);


    //
    // Broadcast receiver for sync tasks.
    //

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // An intent with no object type fails both comparisons, since equalsIgnoreCase on null
            // returns false, so it is ignored.
            String objectType = intent.getStringExtra(EXTRA_SYNC_OBJECT_TYPE);

            if (!SyncObjectType.MILEAGE.getKey().equalsIgnoreCase(objectType) &&
                    !SyncObjectType.ALL.getKey().equalsIgnoreCase(objectType)) {
                return;
            }

            // STARTING returns before the date label update. The three finishing actions all clear
            // the spinner and then go on to update the date label.
            switch (intent.getAction()) {

                case EXTRA_SYNC_REQUEST_STARTING:
                    showLoading();
                    return;
                case EXTRA_SYNC_REQUEST_COMPLETED:
                case EXTRA_SYNC_REQUEST_CANCELLED:
                case EXTRA_SYNC_REQUEST_TIMEOUT:
                    showNoTrips();
                    break;
            }

            // Resets the date label to the current time, formatted according to the user's
            // preferences.
            DateRequestFormatter.setDateText(selectedDateView, getUserPreferences(), DateTime.now());
        }
    };

    //
    // Factory
    //

    public static MileageFragment newInstance() {
        // An empty arguments bundle still gives getArguments() a non-null value, and the framework
        // keeps it when it recreates the fragment.
        Bundle data = new Bundle();

        MileageFragment fragment = new MileageFragment();
        fragment.setArguments(data);

        return fragment;
    }

    //
    // Setup / Teardown
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = getApplicationComponent().getSyncManager();
    }

    //
    // Presentation setup / teardown
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.mileage_fragment, container, false);

        startButton = view.findViewById(AppResources.ViewIds.mileageStartButton);

        // Tints the existing background green by multiplying it; the stop button gets the same
        // treatment in red below.
        startButton.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY);
        startButton.setOnClickListener(onStartClick);

        stopButton = view.findViewById(AppResources.ViewIds.mileageStopButton);
        stopButton.getBackground().setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY);
        stopButton.setOnClickListener(onStopClick);

        tripStartView = view.findViewById(AppResources.ViewIds.mileage_recording_trip_start_time);
        elapsedTimeView = view.findViewById(AppResources.ViewIds.mileageElapsedTimeTv);

        ListView listView = view.findViewById(AppResources.ViewIds.sqliteListView);
        emptyView = view.findViewById(AppResources.ViewIds.mileage_recording_no_past_sqlite_trips);
        selectedDateView = view.findViewById(AppResources.ViewIds.tvSelectedDate);

        // Do an incremental sync.
        syncManager.requestMileageSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        adapter = new TripCursorAdapter(getActivity(), null);
        listView.setAdapter(adapter);

        // Id 0 equals ID_ELAPSED_TIME, so onCreateLoader builds the trip-list loader and results
        // arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        // Needed so onCreateOptionsMenu is called and the menu reference for the refresh item gets
        // stored.
        setHasOptionsMenu(true);

        mileageStore = getApplicationComponent().getMileageProvider();
        // Resumes state after the screen is recreated or the app restarts: if the latest stored
        // trip is still flagged as recording, the buttons and timer pick it up.
        Mileage lastSeenMileage = mileageStore.findLatest();

        if (lastSeenMileage == null) {
            lastSeenMileage = new Mileage();
        }

        // From here on currentMileage is never null, so later calls such as isRecording need no
        // null check.
        currentMileage = lastSeenMileage;

        if (currentMileage.isRecording()) {
            showRecordingState();
        } else {
            showIdleState();
        }

        // Fills the start-time and duration labels once; onResume arms the repeating tick later if
        // a trip is recording.
        updateElapsedTime();

        return view;
    }

    /**
     * Starting needs no confirmation. The label update right after it shows the new trip's start
     * time.
     */
    private View.OnClickListener onStartClick = view -> {
        startTrip();
        updateElapsedTime();
    };

    private View.OnClickListener onStopClick = view -> {
        String title = getString(AppResources.StringResources.stop_mileage_tracking);
        String body = getString(AppResources.StringResources
                .stop_mileage_tracking_message);

        // The reply goes to this fragment through setTargetFragment and arrives in
        // onActivityResult with ID_CONFIRM_STOP_TRIP.
        DialogFragment dialogFragment = ConfirmDialog.newInstance(title, body,
                null);
        dialogFragment.setTargetFragment(MileageFragment.this,
                ID_CONFIRM_STOP_TRIP);
        dialogFragment.show(getActivity().getFragmentManager(),
                "ConfirmationCheckOutDialog");
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unbind in onStop, this keeps recordingService connected while the screen
        // is visible.
        bindRecordingService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause leaves the buttons idle through stopTimerUpdates. For a recording trip,
        // startTimerUpdates restarts the tick and also re-enables the stop button.
        if (currentMileage.isRecording()) {
            startTimerUpdates();
        }

        // The refresh message does no work of its own. handleMessage just re-arms it at every
        // interval.
        scheduleRefresh();

        IntentFilter filter = new IntentFilter();
        filter.addAction(EXTRA_SYNC_REQUEST_STARTING);
        filter.addAction(EXTRA_SYNC_REQUEST_COMPLETED);
        filter.addAction(EXTRA_SYNC_REQUEST_CANCELLED);
        filter.addAction(EXTRA_SYNC_REQUEST_TIMEOUT);

        // Registered only between onResume and onPause, so sync progress is not tracked while the
        // screen is hidden.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);

        // Broadcasts sent while the screen was paused were missed, so the current pending
        // full-sync state sets the indicator on return.
        updateSyncIndicator();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both calls clear every pending handler message, which stops the tick and the refresh
        // loop. stopTimerUpdates also switches the buttons to idle.
        stopTimerUpdates();
        cancelTimer();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            // A started service keeps running until stopService is called. One that is only bound
            // is destroyed once its last client unbinds here.
            unbindRecordingService();
        }
    }

    //
    // Options menu
    //
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated here; it only keeps a reference so the refresh item can be looked up
        // by id later.
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A manual refresh shows the spinner at once; the finishing sync broadcast later restores
        // the icon through showNoTrips.
        if (item.getItemId() == AppResources.ViewIds.menu_refresh) {
            showLoading();
            syncManager.requestMileageSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    //
    // Automatic expansion (loaders)
    //

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Any other id gets a null loader.
        if (id != ID_ELAPSED_TIME) {
            return null;
        }

        // Sorts newest trips first. The limit clause appended to the sort string asks for at most
        // 50 rows.
        return new CursorLoader(getActivity(),
                VtContract.Mileage2.CONTENT_URI, null, null, null, "start_time DESC limit 50");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type forces this cast. The data is the cursor produced by the
        // CursorLoader above.
        changeTripCursor(loader, (Cursor) data);
    }

    public void changeTripCursor(Loader<Cursor> loader, Cursor tripCursor) {
        // changeCursor closes the previous cursor, so each cursor handed over here is owned by the
        // adapter.
        adapter.changeCursor(tripCursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor before the loader releases it, so the list stops reading from
        // it.
        adapter.changeCursor(null);
    }

    //
    // Presentation updates
    //

    private void showRecordingState() {
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
    }

    private void showIdleState() {
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
    }

    /**
     * A recording trip is measured up to now; a finished one runs from start to stop time.
     * Example: start 09:00 and stop 10:30 give a 90-minute Duration, which is passed to
     * formatDurationWords.
     */
    private void updateElapsedTime() {

        Duration duration;

        if (currentMileage.isRecording()) {
            duration = new Duration(currentMileage.getStartTime(), DateTime.now());
        } else {
            duration = new Duration(currentMileage.getStartTime(), currentMileage.getStopTime());
        }

        elapsedTimeView.setText(TimeUtils.formatDurationWords(duration));
        // The start time follows the device's 12/24-hour setting.
        tripStartView.setText(TimeUtils.formatDayMonthTime(currentMileage.getStartTime(), DateFormat.is24HourFormat(getActivity())));
    }

    /**
     * Removing any queued tick first keeps a single ELAPSED_TIME message in flight, so repeated
     * calls do not speed up the 500 ms loop.
     */
    private void startTimerUpdates() {
        handler.removeMessages(ID_ELAPSED_TIME);
        handler.sendEmptyMessageDelayed(ID_ELAPSED_TIME, 500);
        showRecordingState();
    }

    private void stopTimerUpdates() {
        // Passing null clears every message and callback, including the refresh loop, not just the
        // tick.
        handler.removeCallbacksAndMessages(null);
        showIdleState();
    }

    private void scheduleRefresh() {
        handler.removeMessages(ID_REFRESH_LABEL);
        // The interval preference is in seconds and is converted to milliseconds; for example, 60
        // becomes a 60000 ms delay.
        long delay = getUserPreferences().getApplicationUpdateInterval() * DateTimeConstants.MILLIS_PER_SECOND;
        handler.sendEmptyMessageDelayed(ID_REFRESH_LABEL, delay);
    }

    private void cancelTimer() {
        handler.removeCallbacksAndMessages(null);
    }

    private void updateSyncIndicator() {
        // A pending full sync shows the spinner; otherwise the empty view shows the no-trips text.
        if (syncManager.hasPendingFullSync(getUserSession())) {
            showLoading();
        } else {
            showNoTrips();
        }
    }

    private void showLoading() {
        // The text goes to the empty view, which bindView hides as soon as any row is bound.
        emptyView.setText(AppResources.StringResources.mileage_loading_trips);

        MenuItem loadingItem = null;

        if (optionsMenu != null) {
            loadingItem = optionsMenu.findItem(AppResources.ViewIds.menu_refresh);
        }

        if (loadingItem != null) {
            // Replaces the refresh icon with an indeterminate progress view. showNoTrips passes
            // null to restore the icon.
            loadingItem.setActionView(AppResources.Layout.actionbar_indeterminate_progress);
        }
    }

    private void showNoTrips() {
        emptyView.setText(AppResources.StringResources.mileage_no_trips);

        MenuItem refreshItem = null;

        if (optionsMenu != null) {
            refreshItem = optionsMenu.findItem(AppResources.ViewIds.menu_refresh);
        }

        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each handled message schedules its own next run, so both loops continue until
        // removeCallbacksAndMessages(null) runs in onPause or stopTrip.
        switch (msg.what) {
            case ID_ELAPSED_TIME:
                updateElapsedTime();
                handler.sendEmptyMessageDelayed(ID_ELAPSED_TIME, 500);
                return true;
            // The interval is read again on every cycle, so a changed preference applies from the
            // next delay.
            case ID_REFRESH_LABEL:
                long delayMillis = getUserPreferences().getApplicationUpdateInterval() * DateTimeConstants.MILLIS_PER_SECOND;
                handler.sendEmptyMessageDelayed(ID_REFRESH_LABEL, delayMillis);
                return true;
            default:
                return false;
        }
    }

    //
    // User input
    //

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Cancelling the dialog, or any result other than OK, leaves the trip recording.
        if (requestCode == ID_CONFIRM_STOP_TRIP) {
            if (resultCode == Activity.RESULT_OK) {
                stopTrip();
                updateElapsedTime();
            }
        }
    }

    /**
     * The tag is the start instant's epoch milliseconds as text. Both the start fact and the stop
     * fact carry it, so they share one key.
     */
    private void startTrip() {
        DateTime now = DateTime.now();
        currentMileage = new Mileage();
        currentMileage.setRecording(true);
        currentMileage.setStartTime(now);
        currentMileage.setTag(String.valueOf(now.getMillis()));

        // Stored before the service starts, so the recording flag survives a restart and
        // onCreateView can pick the trip back up.
        mileageStore.insert2(currentMileage);

        startTimerUpdates();
        // Start the mileage recording service.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8, a service started this way must call startForeground promptly;
            // MileageRecordingService does that in its onCreate.
            VtApplication.getInstance().getApplicationContext().startForegroundService(new Intent(getActivity(), MileageRecordingService.class));
        } else {
            VtApplication.getInstance().getApplicationContext().startService(new Intent(getActivity(), MileageRecordingService.class));
        }

        // Relies on the connection made in onStart; binding and the startService call above reach
        // the same service instance.
        recordingService.sendStartFact(currentMileage);
        bindRecordingService();
    }

    /**
     * The stop time is set first because update2 and sendStopFact both read it.
     */
    private void stopTrip() {
        currentMileage.setRecording(false);
        currentMileage.setStopTime(DateTime.now());
        mileageStore.update2(currentMileage);
        recordingService.sendStopFact(currentMileage);
        // Stopping alone does not destroy the service while this fragment is still bound; that
        // happens after the unbind in onStop.
        getActivity().stopService(new Intent(getActivity(), MileageRecordingService.class));
        // Clears the tick and switches the buttons to idle. The caller then refreshes the labels
        // with the final duration.
        stopTimerUpdates();
    }

    //
    // Recording service management
    //

    void bindRecordingService() {
        getActivity().bindService(new Intent(getActivity(), MileageRecordingService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        // Set without waiting for onServiceConnected, so it means a bind was requested, not that
        // recordingService is ready.
        serviceBound = true;
    }

    void unbindRecordingService() {
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The direct cast works because the service runs in this process and returns its local
            // MileageBinder.
            recordingService = ((MileageRecordingService.MileageBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost, not on a normal unbind.
            recordingService = null;
        }
    };

    //
    // Trip cursor adapter
    //

    private class TripCursorAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        /**
         * Caches the four row labels in the row view's tag, so findViewById runs only once per
         * inflated row.
         */
        class ViewHolder {
            TextView startTimeView;
            TextView stopTimeView;
            TextView elapsedTimeView;
            TextView mileageView;

            public ViewHolder(View rootView) {
                startTimeView = rootView.findViewById(AppResources.ViewIds.startTime);
                stopTimeView = rootView.findViewById(AppResources.ViewIds.stopTime);
                elapsedTimeView = rootView.findViewById(AppResources.ViewIds.elapsedTime);
                mileageView = rootView.findViewById(AppResources.ViewIds.mileage);
            }
        }

        public TripCursorAdapter(Context context, Cursor c) {
            // Flags 0 turns off the adapter's own requery; new data comes from the loader instead.
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return inflater.inflate(AppResources.Layout.mileage_list_row, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            boolean is24Hour = DateFormat.is24HourFormat(context);

            // Any bound row hides the empty text. With no rows bindView is never called, so the
            // message stays visible.
            emptyView.setVisibility(View.GONE);

            ViewHolder holder;

            if (view.getTag() == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Mileage mileage = mileageStore.readMileage(cursor);

            holder.startTimeView.setText(TimeUtils.formatUsDateTime(mileage.getStartTime(), is24Hour));

            // A null or zero stop time marks a trip that has not ended, and dashes replace the
            // date.
            if (mileage.getStopTime() == null || mileage.getStopTime().getMillis() == 0) {
                holder.stopTimeView.setText("--------");
            } else {
                holder.stopTimeView.setText(TimeUtils.formatUsDateTime(mileage.getStopTime(), is24Hour));
            }

            // A row for a trip still recording shows dashes instead of a live duration; only the
            // header label ticks.
            if (mileage.isRecording()) {
                holder.elapsedTimeView.setText("--------");
            } else {
                Duration duration = new Duration(mileage.getStartTime(), mileage.getStopTime());
                holder.elapsedTimeView.setText(TimeUtils.formatDurationWords(duration));
            }

            // A negative distance shows as dashes. Otherwise meters are divided by 1609.34 per
            // mile; for example, 16093.4 m gives "10.0 mi", and Locale.US keeps a dot as the
            // decimal mark.
            if (mileage.getMeters() < 0.0) {
                holder.mileageView.setText("--------");
            } else {
                // Distance is stored in meters; show it in miles.
                holder.mileageView.setText(String.format(Locale.US, "%.1f mi", mileage.getMeters() / 1609.34));
            }
        }
    }
}
