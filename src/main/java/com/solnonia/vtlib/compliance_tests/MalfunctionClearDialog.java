/*
 * Lists the open ELD malfunction or data-diagnostic records for one asset in a full-screen dialog,
 * and lets the driver clear them one at a time or, for diagnostics, all at once. The asset id and
 * mode flag arrive as fragment arguments. A CursorLoader runs the query for the chosen mode, and
 * its callbacks feed rows to the inner adapter and toggle the empty view, the header and the Clear
 * All button. Row taps and Clear All open a ConfirmDialog targeted back at this fragment.
 * onActivityResult then logs clear events on an io thread and requests an incremental sync.
 */
package com.solnonia.vtlib.compliance_tests;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.drivertraq.certify.SingleClickListener;
import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class MalfunctionClearDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids; each one selects a different query in onCreateLoader.
     */
    private static final int CURRENT_MALFUNCTIONS = 1;
    private static final int CURRENT_DIAGNOSTICS = 2;
    private TextView emptyView;
    private CursorAdapter adapter;
    private boolean isMalfunction;
    private ProgressDialogFragment progressDialog;
    /**
     * Set by clearAll and reset when its background job completes; because the instance is
     * retained, it survives a configuration change so onResume can show the progress again.
     */
    private boolean clearing;
    private long assetId;
    /**
     * Turns adapter cursor rows into EldMalfunction objects, both for display and for clearing.
     */
    private EldMalfunctionDao malfunctionMapper;
    private IUserPreferences userPreferences;
    private View listHeader;

    /**
     * The argument keys written here must match the ones onCreate reads back.
     */
    public static MalfunctionClearDialog newInstance(long assetId, boolean isMalfunction) {
        MalfunctionClearDialog fragment = new MalfunctionClearDialog();
        Bundle args = new Bundle();
        args.putLong("asset_id", assetId);
        args.putBoolean("is_malfunction", isMalfunction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fetched here because onAttach runs before onCreate, which already needs userPreferences.
        // Retaining the instance keeps fields such as clearing and progressDialog across activity
        // recreation.
        malfunctionMapper = getApplicationComponent().getEldMalfunctionDao();
        userPreferences = getUserPreferences();
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses any progress fragment already registered under this tag, so a recreated activity
        // does not get a second one.
        progressDialog = (ProgressDialogFragment) getActivity().getFragmentManager().findFragmentByTag("ProgressDialog");
        if(progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("", "Clearing all diagnostics", false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetId = getArguments().getLong("asset_id");
        isMalfunction = getArguments().getBoolean("is_malfunction");

        // In diagnostic mode, opening the list resets the "diagnostic alert shown" flag to false.
        if(!isMalfunction) {
              /* clear the diagnostic alert */
              new MalfunctionNotifier().setDiagnosticAlertShown(userPreferences, false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
         /* inflate the view */
        View view = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_malfunction_clear_list, null);

        int loaderId;
        if(isMalfunction) {
            loaderId = CURRENT_MALFUNCTIONS;
        } else {
            loaderId = CURRENT_DIAGNOSTICS;
        }

        /* create the adapter */
        adapter = new MalfunctionAdapter(getActivity(), null);

        /* get the empty view */
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        listHeader = view.findViewById(AppResources.ViewIds.list_header);

        /* set the list adapter */
        ListView list = (ListView) view.findViewById(AppResources.ViewIds.list);
        list.setAdapter(adapter);

        /* start the loader */
        getLoaderManager().initLoader(loaderId, null, this);

        int title = isMalfunction ? AppResources.StringResources.malfunctions : AppResources.StringResources.data_diagnostics;

         /* create the dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.Style.AppTheme_Dialog_Large_fullScreen)
                .setCustomTitle(DeviceUtils.createTitleView(getActivity(), AppResources.ColorIds.title_bar_text_color, AppResources.ColorIds.title_bar_color,
                        getString(title), Gravity.LEFT | Gravity.CENTER_VERTICAL))
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null);

        // The neutral button gets a null listener here and its real listener in onStart. A
        // listener set through the builder would make AlertDialog dismiss itself on click, and the
        // dialog must stay open behind the confirmation.
        if(!isMalfunction) builder.setNeutralButton(AppResources.StringResources.clear_all, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has shown the dialog, so getButton now returns the actual button views.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null) {
            Button clearAll = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            // Hidden while the list is empty; bindCursor updates it as the loader delivers rows.
            if(adapter.getCount() == 0) {
                clearAll.setVisibility(View.GONE);
            }
            clearAll.setOnClickListener(v -> {
                    /* display a confirmation dialog */
                    DialogFragment confirmDialog = ConfirmDialog.newInstance(getString(AppResources.StringResources.clear_all),
                            getString(AppResources.StringResources.clear_all_confirmation_message),
                            getResources().getString(AppResources.StringResources.yes),
                            getResources().getString(AppResources.StringResources.no),
                            null);
                    // Request code 2 is the one onActivityResult treats as "clear all listed
                    // entries".
                    confirmDialog.setTargetFragment(MalfunctionClearDialog.this, 2);
                    confirmDialog.show(getActivity().getFragmentManager(), null);
                });
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        /* if still clearing show progress */
        if(clearing) {
            // Restores the progress indicator that onPause dismissed, for example after a rotation
            // while a clear-all job is still running.
            progressDialog.showProgress(getActivity().getFragmentManager());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissed on every pause so no progress fragment is left attached to an activity that is
        // going away; onResume re-shows it while clearing is still true.
        progressDialog.dismissSafely();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each condition is added to a list and joined with " and ". Every "?" is bound
        // positionally from selectionArgs, so the two lists must stay in the same order. Both
        // queries keep only open records (no end timestamp), exclude rows whose rest_state is
        // DELETING, and sort newest first.
        List<String> selection = null;
        List<String> selectionArgs = null;
        switch (id) {
            case CURRENT_MALFUNCTIONS:
                selection = new ArrayList<String>();
                // Event types are inlined as quoted literals; only the malfunction types are
                // listed, so diagnostics never appear in this mode.
                selection.add("event_type in ('" + EventType.MalPower + "','" + EventType.MalSync + "','" + EventType.MalTime +
                        "','" + EventType.MalPos + "','" + EventType.MalRecord + "','" + EventType.MalTransfer + "','" + EventType.MalOther + "')");
                selection.add("asset_id==?");
                selection.add("rest_state!=?");
                selection.add("end_timestamp IS NULL");

                selectionArgs = new ArrayList<String>();
                selectionArgs.add(String.valueOf(assetId));
                selectionArgs.add(RestState.DELETING.name());

                return new CursorLoader(getAppContext(), VtContract.EldMalfunction2.CONTENT_URI, null, TextUtils.join(" and ", selection), selectionArgs.toArray(new String[selectionArgs.size()]), "begin_timestamp DESC");
            case CURRENT_DIAGNOSTICS:
                selection = new ArrayList<String>();
                selection.add("event_type in ('" + EventType.DiagPower + "','" + EventType.DiagSync + "','" + EventType.DiagMissing +
                        "','" + EventType.DiagTransfer + "','" + EventType.DiagUnidentified + "','" + EventType.DiagOther + "')");

                // Unidentified-driver diagnostics are shown whatever their user id; every other
                // diagnostic type must belong to the current user.
                selection.add("(user_id==? OR event_type=='" + EventType.DiagUnidentified + "')");

                selection.add("asset_id==?");
                selection.add("rest_state!=?");
                selection.add("end_timestamp IS NULL");

                // For user 7 and asset 42 the arguments become ["7", "42", "DELETING"], matching
                // the user_id, asset_id and rest_state placeholders in that order.
                selectionArgs = new ArrayList<String>();
                selectionArgs.add(String.valueOf(getUserId()));
                selectionArgs.add(String.valueOf(assetId));
                selectionArgs.add(RestState.DELETING.name());

                return new CursorLoader(getAppContext(), VtContract.EldMalfunction2.CONTENT_URI, null, TextUtils.join(" and ", selection), selectionArgs.toArray(new String[selectionArgs.size()]), "begin_timestamp DESC");
        }
        // Any id other than the two constants yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    /**
     * changeCursor closes the previous cursor, so nothing else may hold on to it. The empty view
     * and the header are mutually exclusive: for example, 0 rows shows the empty view and hides
     * the header, and 3 rows does the reverse.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        /* change the cursor */
        adapter.changeCursor(cursor);

        /* set the visibility of the empty view */
        emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);

        /* set the visibility of the header */
        listHeader.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);

        AlertDialog dialog = (AlertDialog) getDialog();
        // Only diagnostic mode has a Clear All button. The dialog can still be null if the load
        // finishes before onCreateDialog has run.
        if (!isMalfunction && dialog != null) {
            Button clearAll = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (clearAll != null) {
                clearAll.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter does not keep a reference to one the loader is about to
        // close.
        adapter.changeCursor(null);
    }


    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from a row's confirmation dialog and code 2 from Clear All; any
        // other code is ignored, as is any result other than RESULT_OK.
        switch (requestCode) {
            /* clear a malfunction */
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> {
                                // The record travels under the same extra key that bindView put
                                // into the confirmation's argument bundle.
                                EldMalfunction mf = (EldMalfunction) data.getSerializableExtra("malfunction_to_clear");

                                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                                // The event is stamped with the current time and the latest sticky
                                // vehicle-bus data. It is logged off the main thread, then an
                                // incremental sync is requested for the user's session.
                                new MalfunctionClearEvent(getUserSession(), vbusData, mf, DateTime.now()).logDriverEvent();

                                getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());

                                return true;
                            }
                    ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
                }
                break;
            /* clear all listed entries */
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    clearAll();
                }
                break;
        }
    }


    /**
     * Every row is converted to an EldMalfunction on the calling thread before the background job
     * starts. The job therefore never reads the adapter's cursor, which the loader can swap out at
     * any time.
     */
    private void clearAll() {
        /* show the progress dialog */
        clearing = true;
        progressDialog.showProgress(getActivity().getFragmentManager());
        List<EldMalfunction> malfunctions = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor)adapter.getItem(i);
            malfunctions.add(malfunctionMapper.fromCursor(c));
        }
        io.reactivex.Observable.fromCallable((Callable<Boolean>)
               () -> {

                    VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

                    // One clear event per listed record, each with its own timestamp; three rows
                    // log three events, followed by two sync requests.
                    for (EldMalfunction malfunction : malfunctions) {
                        new MalfunctionClearEvent(getUserSession(), vbusData, malfunction, DateTime.now()).logDriverEvent();
                    }

                    getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
                    // A second sync is requested for the default session in addition to the
                    // current user's session.
                    getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getApplicationComponent().getUserSessionManager().getDefaultSession());

                    return true;
                }
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
            // Runs on the main thread after the job completes, ending the state that onResume uses
            // to re-show progress.
            clearing = false;
            progressDialog.dismissSafely();
        });

    }


    /**
     * Closing the dialog, whether through Cancel or any other way, also finishes the hosting
     * activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, DialogFragment dismisses its dialog when the view is destroyed
        // during a configuration change. Clearing the dismiss message keeps that from reaching
        // onDismiss and finishing the activity on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Binds each cursor row to a row layout showing the code, the begin date and time, and a
     * description, plus an action icon that starts the single-clear flow.
     */
    private class MalfunctionAdapter extends CursorAdapter {

        private LayoutInflater inflater;
        private int[] rowColors = new int[]{AppResources.DrawableIds.list_view_even_row, AppResources.DrawableIds.list_view_odd_row};

        MalfunctionAdapter(Context context, Cursor c) {
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(AppResources.Layout.list_row_malfunction_clear_list, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            RowViewHolder holder = (RowViewHolder) view.getTag();
            if (holder == null) {
                holder = new RowViewHolder(view);
            }

            final EldMalfunction malfunction = malfunctionMapper.fromCursor(cursor);
            holder.codeView.setText(String.valueOf(malfunction.getEventType().getMalDiagCode()));
            holder.dateView.setText(TimeUtils.formatDate(malfunction.getBeginTimestamp().toLocalDate()));
            // Picks the 24-hour or 12-hour pattern according to the device's time-format setting.
            holder.timeView.setText(TimeUtils.formatWithPatterns("h:mm a", "HH:mm", malfunction.getBeginTimestamp(), android.text.format.DateFormat.is24HourFormat(getAppContext())));


            String description = DeviceUtils.getLocalizedString(getAppContext(), malfunction.getEventType().getDescriptionKey(), malfunction.getEventType().getDescription());
            // For DiagMissing and DiagSync, the localized event description is replaced by the
            // note of the first driver HOS entry linked through the record's driver history uuid;
            // if there is no such entry, the description stays.
            if(malfunction.getEventType() == EventType.DiagMissing || malfunction.getEventType() == EventType.DiagSync) {
                List<IDriverHos> driverHoses = getHosAlgorithm().getDriverHosList(malfunction.getDriverHistoryUuid());
                if(driverHoses.size() > 0) {
                  description = driverHoses.get(0).getNote();
                }
            }
            holder.descriptionView.setText(description);

            // The listener captures this row's malfunction, so the confirmation acts on the row
            // that was tapped, not on whichever row the view is later rebound to.
            holder.actionView.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {

                    Bundle args = new Bundle();
                    args.putSerializable("malfunction_to_clear", malfunction);

                    int title;
                    if(isMalfunction) {
                        title = AppResources.StringResources.clear_malfunction;
                    } else {
                        title = AppResources.StringResources.clear_data_diagnostic;
                    }

                    String t = getString(title);
                    String mfDesc = DeviceUtils.getLocalizedString(getAppContext(), malfunction.getEventType().getDescriptionKey(), malfunction.getEventType().getDescription());
                    // The confirmation message always uses the localized event description and the
                    // numeric code, even when the row shows a HOS note instead.
                    String m = String.format(getString(AppResources.StringResources.clear_malfunction_confirmation_message_format), mfDesc, malfunction.getEventType().getMalDiagCode());

                    /* display a confirmation dialog */
                    DialogFragment dialog = ConfirmDialog.newInstance(t, m,
                            getResources().getString(AppResources.StringResources.yes),
                            getResources().getString(AppResources.StringResources.no),
                            args);
                    // Request code 1 routes the confirmed result to the single-clear branch of
                    // onActivityResult.
                    dialog.setTargetFragment(MalfunctionClearDialog.this, 1);
                    dialog.show(getActivity().getFragmentManager(), null);

                }
            });

        }

        /**
         * Holds the five row views looked up once from the row layout by id.
         */
        private class RowViewHolder {
            TextView codeView;
            TextView dateView;
            TextView timeView;
            TextView descriptionView;
            ImageView actionView;

            public RowViewHolder(View row) {
                codeView = (TextView) row.findViewById(AppResources.ViewIds.mf_code);
                dateView = (TextView) row.findViewById(AppResources.ViewIds.mf_date);
                timeView = (TextView) row.findViewById(AppResources.ViewIds.mf_time);
                descriptionView = (TextView) row.findViewById(AppResources.ViewIds.mf_description);
                actionView = (ImageView) row.findViewById(AppResources.ViewIds.mf_action);
            }


        }

    }


}
