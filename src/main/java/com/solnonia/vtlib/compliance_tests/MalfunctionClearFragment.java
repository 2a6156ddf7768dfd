/*
 * Lists the open malfunction or diagnostic records for one vehicle and lets the driver clear one
 * row or all of them. The isMalfunction argument picks loader id 1 or 2, and onCreateLoader turns
 * that id into the matching query. Loader results feed the CursorAdapter, and clearing reads
 * EldMalfunction rows from that adapter. Clearing logs a MalfunctionClearEvent for each record on
 * an IO thread and then requests an incremental sync. The clearing flag and the retained progress
 * dialog keep the progress display consistent across pause and resume, and the fragment receives
 * EventBus events between onAttach and onDetach.
 */
package com.solnonia.vtlib.compliance_tests;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.drivertraq.certify.SingleClickListener;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Implements LoaderCallbacks as a raw type, so onLoadFinished and onLoaderReset receive untyped
 * arguments and cast them.
 */
public class MalfunctionClearFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Both values go into the arguments bundle, which survives recreation, and are read back in
     * onCreate and again in onCreateView.
     */
    public static MalfunctionClearFragment newInstance(long vehicleAssetId, boolean isMalfunction) {
        MalfunctionClearFragment frag = new MalfunctionClearFragment();
        Bundle args = new Bundle();
        args.putLong(VEHICLE_ASSET_ID, vehicleAssetId);
        args.putBoolean(EXTRA_IS_MALFUNCTION, isMalfunction);
        frag.setArguments(args);
        return frag;
    }

    private static final String VEHICLE_ASSET_ID = "vehicle_asset_id";
    /**
     * Package-visible, and the same string as the extra name MalfunctionNotifier puts on its
     * notification intent.
     */
    static final String EXTRA_IS_MALFUNCTION = "is_malfunction";

    /**
     * Request codes are used as target-fragment codes, and onActivityResult switches on them to
     * decide between clearing one record and clearing all.
     */
    private static final int REQUEST_CODE_CLEAR_MALFUNCTION = 1;
    private static final int REQUEST_CODE_CLEAR_ALL = 2;

    private CursorAdapter adapter;
    private long vehicleAssetId;
    private boolean isMalfunction;
    private TextView emptyView;
    private View listHeader;
    private EldMalfunctionDao malfunctionMapper;
    /**
     * True from the start of clearAll until its background work delivers a result; onResume uses
     * it to show the progress dialog again.
     */
    private boolean clearing;
    private ProgressDialogFragment progressDialog;
    private IUserPreferences preferences;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Done in onAttach because onCreate, which runs later, already needs preferences.
        malfunctionMapper = getApplicationComponent().getEldMalfunctionDao();
        preferences = getUserPreferences();

        // Retaining the instance keeps clearing and progressDialog across activity recreation; the
        // EventBus registration made here is undone in onDetach.
        setRetainInstance(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses a dialog fragment already registered under this tag, such as after recreation,
        // and only builds a new one when none is found.
        progressDialog = (ProgressDialogFragment) getActivity().getFragmentManager().findFragmentByTag("ProgressDialog");
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("", "Clearing all diagnostics", false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vehicleAssetId = getArguments().getLong(VEHICLE_ASSET_ID);
        isMalfunction = getArguments().getBoolean(EXTRA_IS_MALFUNCTION);

        // Opening the diagnostic list resets the current user's unread-diagnostic flag through
        // MalfunctionNotifier.
        if (!isMalfunction) {
            MalfunctionNotifier mn = new MalfunctionNotifier();
            mn.setDiagnosticAlertShown(preferences, false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflatr = getActivity().getLayoutInflater();
        // Inflated with a null parent, so the root view gets no layout params from the container.
        View layout = inflatr.inflate(AppResources.Layout.dialog_malfunction_clear_list, null);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(AppResources.AttrIds.colorPrimary, typedValue, true);

        isMalfunction = getArguments().getBoolean(EXTRA_IS_MALFUNCTION);
        vehicleAssetId = getArguments().getLong(VEHICLE_ASSET_ID);
        // Id 1 selects the malfunction query and id 2 the diagnostic query in onCreateLoader.
        final int loaderId = isMalfunction ? 1 : 2;

        // The adapter starts with no cursor; updateList supplies one when the loader finishes.
        adapter = new MalfunctionAdapter(getActivity(), null);

        emptyView = (TextView) layout.findViewById(android.R.id.empty);
        listHeader = layout.findViewById(AppResources.ViewIds.list_header);
        ListView listView = (ListView) layout.findViewById(AppResources.ViewIds.list);

        listView.setAdapter(adapter);

        // initLoader reuses an existing loader with this id, so a recreated view gets the last
        // result without a new query.
        getLoaderManager().initLoader(loaderId, null, this);
        return layout;
    }


    /**
     * Runs on the main thread for each Placeholder posted while the fragment is registered. It
     * asks for confirmation, and Yes starts clearAll.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Placeholder event) {
        String clearAllMsg = getString(
                isMalfunction ?
                        AppResources.StringResources.clear_all_malfunction_message :
                        AppResources.StringResources.clear_all_confirmation_message
        );

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getActivity(), AppResources.StyleResources.AppBaseTheme_Dialog_HosRecap);
        alertDialogBuilder.setPositiveButton(getResources().getString(AppResources.StringResources.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAll();
            }
        })
                .setNegativeButton(getResources().getString(AppResources.StringResources.no), (dialog, which) -> dialog.dismiss())
                .setMessage(clearAllMsg)
                .create().show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings back the dialog that onPause dismissed while a clear-all is still running.
        if (clearing)
            progressDialog.showProgress(getActivity().getFragmentManager());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed on every pause, and the clearing flag decides whether onResume
        // shows it again.
        progressDialog.dismissSafely();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The four bound values for id 1 follow the placeholder order: user server id, asset id,
        // then the DELETING rest state. Only rows with no end timestamp match, sorted newest
        // first.
        switch (loaderId) {
            case 1:
                List<String> malfunctionSelectClause = new ArrayList<>();
                malfunctionSelectClause.add("event_type in ('"
                        + EventType.MalPower + "','"
                        + EventType.MalSync + "','"
                        + EventType.MalTime + "','"
                        + EventType.MalPos + "','"
                        + EventType.MalRecord + "','"
                        + EventType.MalTransfer + "','"
                        + EventType.MalOther + "')");
                malfunctionSelectClause.add("user_id==?");
                malfunctionSelectClause.add("asset_id==?");
                malfunctionSelectClause.add("rest_state!=?");
                malfunctionSelectClause.add("end_timestamp IS NULL");

                String[] malfunctionSelectArgs = {
                        String.valueOf(getUserServerId()),
                        String.valueOf(vehicleAssetId),
                        RestState.DELETING.name()};
                String mFunctionSortOrder = "begin_timestamp DESC";
                return new CursorLoader(getAppContext(),
                        VtContract.EldMalfunction2.CONTENT_URI,
                        null,
                        TextUtils.join(" and ", malfunctionSelectClause),
                        malfunctionSelectArgs,
                        mFunctionSortOrder);
            case 2:
                // Local midnight seven days back, for example Wednesday 15:00 now gives the
                // previous Wednesday at 00:00.
                DateTime driverUnIdentifcationStart = DateTime.now().withTimeAtStartOfDay().plusDays(-7);

                List<String> diagnosticSelectClause = new ArrayList<>();
                diagnosticSelectClause.add("event_type in ('"
                        + EventType.DiagPower + "','"
                        + EventType.DiagSync + "','"
                        + EventType.DiagMissing + "','"
                        + EventType.DiagTransfer + "','"
                        + EventType.DiagUnidentified + "','"
                        + EventType.DiagOther + "')");
                // A diagnostic row matches when it belongs to the current user, or when it is an
                // unidentified-driving diagnostic that began between the seven-day start and the
                // vehicle connect time. The start is inlined as epoch millis, and the connect time
                // is bound through the second placeholder.
                diagnosticSelectClause.add("(user_id==? OR (" +
                        "event_type=='" + EventType.DiagUnidentified + "' AND " +
                        "begin_timestamp>=" + driverUnIdentifcationStart.getMillis() + " AND " +
                        "begin_timestamp<=?))");
                diagnosticSelectClause.add("asset_id==?");
                diagnosticSelectClause.add("rest_state!=?");
                diagnosticSelectClause.add("end_timestamp IS NULL");

                IAsset vehicle = getApplicationComponent().getAssetDao().findById(vehicleAssetId);
                // getConnectTime receives the vehicle's getServerId() value, or 0 when no asset
                // row is found.
                long vehPlatformId = vehicle != null ? vehicle.getServerId() : 0;
                // Order must follow the placeholders in clause order: user id, connect time, asset
                // id, rest state.
                String[] diagSelectArgs = {
                        String.valueOf(getUserServerId()),
                        String.valueOf(VbusDataCache.getConnectTime(vehPlatformId).getMillis()),
                        String.valueOf(vehicleAssetId),
                        RestState.DELETING.name()
                };
                String dSortOrder = "begin_timestamp DESC";
                return new CursorLoader(getAppContext(),
                        VtContract.EldMalfunction2.CONTENT_URI,
                        null,
                        TextUtils.join(" and ", diagnosticSelectClause),
                        diagSelectArgs,
                        dSortOrder);
            default:
                // Any id other than 1 or 2 yields no loader.
                return null;
        }
    }

    public void updateList(final Loader<Cursor> loader, final Cursor data) {
        // changeCursor closes the previous cursor. The empty view and the list header are then
        // toggled in opposite directions from the row count.
        adapter.changeCursor(data);
        emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        int n = adapter.getCount();
        listHeader.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Drops the adapter's cursor so it no longer reads one the loader is releasing.
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        updateList((Loader<Cursor>) loader, (Cursor) data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch(requestCode) {
            // This result comes from the per-row ConfirmDialog. The record is read back under the
            // key bindView put in the dialog's bundle.
            case REQUEST_CODE_CLEAR_MALFUNCTION:
                if (resultCode == Activity.RESULT_OK) {
                    final io.reactivex.Observable<Boolean> observable = io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> {
                        final EldMalfunction m = (EldMalfunction) intent.getSerializableExtra("malfunction_to_clear");
                        // A VbusDataHolder sticky event must already be posted, because the result
                        // of getStickyEvent is used directly.
                        final VbusData data = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                        final MalfunctionClearEvent ce = new MalfunctionClearEvent(getUserSession(),  data, m, DateTime.now());
                        ce.logDriverEvent();
                        // Requests the sync only after the clear event is logged, so the sync runs
                        // after the new event exists.
                        getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
                        return true;
                    });

                    // Run on a background thread, deliver on the main thread
                    observable
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe();
                }
                break;
            // Runs the same clearAll path as the Yes button in onEvent.
            case REQUEST_CODE_CLEAR_ALL:
                if (resultCode == Activity.RESULT_OK) {
                    clearAll();
                }
                break;
        }
    }

    /**
     * The flag is set before the dialog appears, so a pause during the work still brings the
     * dialog back in onResume. Rows are read from the adapter's current cursor on the main
     * thread before the background task starts. An empty list logs no events, but both syncs
     * still start.
     */
    private void clearAll() {
        clearing = true;
        progressDialog.showProgress(getActivity().getFragmentManager());
        final List<EldMalfunction> malfunctions = new ArrayList<>();

        // getItem moves the adapter's cursor to row i and returns that cursor, so each row is
        // mapped before the next move. The copies are taken on the main thread and then passed to
        // the background task.
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor)adapter.getItem(i);
            malfunctions.add(malfunctionMapper.fromCursor(c));
        }
        final io.reactivex.Observable<Boolean> observable = io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> {
            final VbusData data = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

            for (final EldMalfunction m : malfunctions) {
                final MalfunctionClearEvent ce = new MalfunctionClearEvent(getUserSession(), data, m, DateTime.now());
                ce.logDriverEvent();
            }
            // Sync is requested once with this fragment's user session and again with the app
            // state's current session.
            getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());

            getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getApplicationComponent().getAppState().getCurrentSession());
            return true;
        });

        // Run on a background thread, deliver on the main thread
        observable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    clearing = false;
                    progressDialog.dismissSafely();
                });
    }

    /**
     * An event type with no fields; posting an instance to the default EventBus opens the
     * clear-all confirmation in onEvent.
     */
    public static class Placeholder {}

    /**
     * Inner class, so it uses the fragment's malfunctionMapper, its isMalfunction mode and its
     * host activity. It maps each cursor row to an EldMalfunction before binding the row's views.
     */
    private class MalfunctionAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        private int[] rowColors = new int[]{
                AppResources.DrawableIds.list_view_even_row,
                AppResources.DrawableIds.list_view_odd_row,
        };

        MalfunctionAdapter(Context context, Cursor c) {
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Here we inflate our layout
            return inflater.inflate(AppResources.Layout.list_row_malfunction_clear_list, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MalfunctionViewHolder holder = (MalfunctionViewHolder) view.getTag();
            if ( holder == null ) {
                holder = new MalfunctionViewHolder(view);
            }

            final EldMalfunction malfunction = malfunctionMapper.fromCursor(cursor);
            // The code column shows the event type's MalDiagCode, and date and time come from the
            // begin timestamp. Time includes seconds and follows the device's 24-hour setting.
            holder.codeView.setText(String.valueOf(malfunction.getEventType().getMalDiagCode()));
            holder.dateView.setText(TimeUtils.formatDate(malfunction.getBeginTimestamp().toLocalDate()));
            holder.timeView.setText(TimeUtils.formatTimeWithSeconds(malfunction.getBeginTimestamp(), DateFormat.is24HourFormat(getAppContext())));

            String description = DeviceUtils.getLocalizedString(getAppContext(), malfunction.getEventType().getDescriptionKey(), malfunction.getEventType().getDescription());
            // For DiagMissing and DiagSync rows, the localized description is replaced by the
            // username of the first HOS log linked through the driver history uuid. If no log is
            // found, the description is kept.
            if (malfunction.getEventType() == EventType.DiagMissing || malfunction.getEventType() == EventType.DiagSync) {
                List<IDriverHos> logs = getHosAlgorithm().getDriverHosList(malfunction.getDriverHistoryUuid());
                if (logs.size() > 0) {
                    description = logs.get(0).getUsername();
                }
            }

            holder.descriptionView.setText(description);

            // A new listener is set on each bind and captures this row's record, so a recycled row
            // never acts on an earlier record.
            holder.actionView.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    final Bundle bundle = new Bundle();
                    // The key must match the one onActivityResult reads back.
                    bundle.putSerializable("malfunction_to_clear", malfunction);

                    final String clearMfTitle = isMalfunction ?
                            getString(AppResources.StringResources.clear_malfunction) :
                            getString(AppResources.StringResources.clear_data_diagnostic);

                    String eventText = DeviceUtils.getLocalizedString(getAppContext(), malfunction.getEventType().getDescriptionKey(), malfunction.getEventType().getDescription());
                    final DialogFragment dialog = ConfirmDialog.newInstance(
                            clearMfTitle,
                            String.format(getString(AppResources.StringResources.clear_malfunction_confirmation_message_format), eventText, malfunction.getEventType().getMalDiagCode()),
                            getResources().getString(AppResources.StringResources.yes),
                            getResources().getString(AppResources.StringResources.no), bundle);
                    // Makes the dialog's result arrive in onActivityResult as
                    // REQUEST_CODE_CLEAR_MALFUNCTION.
                    dialog.setTargetFragment(MalfunctionClearFragment.this, REQUEST_CODE_CLEAR_MALFUNCTION);
                    dialog.show(getActivity().getFragmentManager(), null);
                }
            });
        }

        /**
         * Holds the five row views found by id, so bindView sets them through fields.
         */
        private class MalfunctionViewHolder {

            TextView codeView, dateView, timeView, descriptionView;
            ImageView actionView;

            public MalfunctionViewHolder(View row) {
                codeView = (TextView) row.findViewById(AppResources.ViewIds.mf_code);
                dateView = (TextView) row.findViewById(AppResources.ViewIds.mf_date);
                timeView = (TextView) row.findViewById(AppResources.ViewIds.mf_time);
                descriptionView = (TextView) row.findViewById(AppResources.ViewIds.mf_description);
                actionView = (ImageView) row.findViewById(AppResources.ViewIds.mf_action);
            }
        }

    }
}
