/*
 * Shows a list of the driver's daily logs, one row per day counting back from today's log date,
 * and keeps each row's violations, daily record and DVIRs current. Users can select rows and email
 * them, and any missing PDFs are generated first. onAttach builds the rows once, since the
 * instance is retained, and onCreateView wires the adapter and buttons. onResume refreshes the
 * rows and starts a handler loop that reconciles them every 60 seconds; onPause stops that loop.
 * Confirmation dialogs report back through onActivityResult using request codes. DVIR lookups run
 * on a background thread and lock the adapter's row list, which the day roll-over code also locks.
 */
package com.solnonia.drivertraq.driverlogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.solnonia.drivertraq.driverlogs.DriverLogAdapter.DailyLogItem;
import com.solnonia.drivertraq.viewlog.ViewLogActivity;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IModel;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.form.pdf.CertifiedLogFragment;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainerChangedListener;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.BaseFragment;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * Handler.Callback drives the periodic refresh, LogListener receives row and DVIR events from the
 * adapter, PdfCallback receives PDF generation results, and the container listener reacts to HOS
 * algorithm changes.
 */
public class DriverLogsFragment extends BaseFragment implements Handler.Callback, DriverLogAdapter.LogListener, CertifiedLogFragment.PdfCallback, IHosContainerChangedListener {

    private static final String TAG = DriverLogsFragment.class.getSimpleName();

    /**
     * Key under which onDvirRemoved stores the Dvir in the dialog bundle and onActivityResult
     * reads it back from the result intent.
     */
    private static final String ARG_DVIR_TO_DELETE = "ARG_DVIR_TO_DELETE";
    /**
     * Request codes that tell onActivityResult which confirmation dialog returned.
     */
    private static final int REQUEST_DELETE_DVIR_OK = 1;
    private static final int REQUEST_CERTIFY_LOGS_OK = 2;

    private Handler handler;
    /**
     * Delay between two handleMessage runs, set when each run reschedules itself.
     */
    private static final Duration REFRESH_INTERVAL = Duration.standardSeconds(60);

    /**
     * Guards the one-time setup in onAttach, so reattaching a retained instance keeps the existing
     * rows.
     */
    private boolean initialized;
    private ImageView emailButton;
    private ImageView checkAllCertifiedLogs;
    private DailyLogManager emailSender;
    private DvirManager driverDataSource;
    private List<DailyLogItem> dailyLogs;
    /**
     * Snapshot of the row list that tryPartialRefresh compares dailyLogs against.
     */
    private List<DailyLogItem> previousDailyLogs;
    private DriverLogAdapter dailyLogAdapter;
    private TextView tvNumberCertifiedLogs;
    private RecyclerView recyclerView;
    private AppPreferences preferences;
    private CertifiedLogFragment pdfFragment;
    private AssetManager assetManager;
    /**
     * The DVIR lookup still in flight; refreshDvirs disposes it before starting a new one.
     */
    private Disposable pendingDvirUpdate;

    public static DriverLogsFragment newInstance() {
        DriverLogsFragment fragment = new DriverLogsFragment();
        // Keeps the fields alive across activity recreation, which the initialized flag depends
        // on.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public DriverLogsFragment() {
        // Every message on this handler is delivered to handleMessage below.
        handler = new Handler(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setRetainInstance(true);

        if (!initialized) {
            preferences = getApplicationComponent().getAppPreferences();
            emailSender = getApplicationComponent().getDailyLogManager();
            driverDataSource = getApplicationComponent().getDvirManager();

            initialized = true;

            dailyLogs = buildLogItems();
            // Expands today's row at index 0, so buildLogItems must return at least one row.
            dailyLogs.get(0).setExpanded(true);

            Bundle extras = getArguments();
            if (extras != null) {
                // getLong returns 0 when the key is absent, so 0 means there is no log to open.
                long logTime = extras.getLong("view_log_time");
                if (logTime != 0) {
                    showLogForTime(logTime);
                }
            }
        }

        // Reuses the headless PDF fragment found by tag. A new one is added only when none exists
        // or its target fragment is gone, and that new one gets this fragment as its listener.
        pdfFragment = (CertifiedLogFragment) getFragmentManager().findFragmentByTag("pdfDriverTraqFragment");
        if (pdfFragment == null || pdfFragment.getTargetFragment() == null) {
            pdfFragment = CertifiedLogFragment.newInstance(CertifiedLogFragment.GenerationType.MISSING_PDF);
            pdfFragment.setListener(this);
            getFragmentManager().beginTransaction().add(pdfFragment, "pdfDriverTraqFragment").commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.drivertraq_driver_logs_card_fragment, container, false);

        checkAllCertifiedLogs = (ImageView) rootView.findViewById(R.id.checkAllCertifiedLogsBT);
        checkAllCertifiedLogs.setOnClickListener(v -> onSelectAllCertifiedClick());

        emailButton = (ImageView) rootView.findViewById(R.id.multipleLogEmailBTN);
        emailButton.setOnClickListener(view -> onSendLogsClick());

        assetManager = getApplicationComponent().getAssetManager();

        // Starts the snapshot as the same list object as dailyLogs.
        previousDailyLogs = dailyLogs;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        dailyLogAdapter = new DriverLogAdapter(dailyLogs, getActivity(), getUserSession(), this, driverDataSource, getAcctPropUtils().isDvirShown(), assetManager);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(dailyLogAdapter);

        dailyLogAdapter.setRecyclerView(recyclerView);

        tvNumberCertifiedLogs = (TextView) rootView.findViewById(R.id.selectedLogTV);

        // Must run after the views above are found, because it writes to them.
        updateButtons();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // first update the list if necessary, then refresh violations, daily records and DVIRs
        refreshDaysIfChanged();
        // attachViolations reads the first and last rows, so refreshDaysIfChanged runs first to
        // make sure those rows are current.
        attachViolations(getHosAlgorithm().getAllDriverHos());
        refreshDailyRecords();
        refreshDvirs();
        // The listener is registered only while resumed, matching the removal in onPause.
        getHosContainer().addListener(this);

        // Runs the first refresh right away; handleMessage then reschedules itself every
        // REFRESH_INTERVAL.
        handler.sendEmptyMessage(0);
        updateButtons();
    }

    @Override
    public void onPause() {
        super.onPause();

        getHosContainer().removeListener(this);
        // A null token removes every pending message, which ends the refresh loop.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DELETE_DVIR_OK:
                if (resultCode == Activity.RESULT_OK) {
                    Dvir dvir = (Dvir) data.getSerializableExtra(ARG_DVIR_TO_DELETE);
                    if (dvir != null) {
                        // The DVIR is deleted only after the user confirms the dialog opened in
                        // onDvirRemoved.
                        driverDataSource.deleteDvir(dvir, getUserSession());
                        refreshDvirs();

                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.message_dvir_deleted),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                break;
            case REQUEST_CERTIFY_LOGS_OK:
                if (resultCode == Activity.RESULT_OK) {
                    // The user accepted the select-certified dialog shown by
                    // onSelectAllCertifiedClick.
                    resetSelection();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void resetSelection() {
        // Lets the adapter change row expansion, then redraws and recounts the buttons to match.
        dailyLogAdapter.expandUncertified();
        dailyLogAdapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Counts rows whose daily is certified, not rows marked selected; onSelectAllCertifiedClick
     * uses it to tell whether any certified log exists.
     */
    private int countSelected() {
        int selected = 0;
        for (DailyLogItem i : dailyLogAdapter.getDailyLogs()) {
            if (i.getDaily().isCertified()) {
                selected++;
            }
        }
        return selected;
    }

    private void refreshDaysIfChanged() {
        // The list is rebuilt when the number of rows buildLogItems gives no longer equals the item count.
        List<DailyLogItem> items = buildLogItems();
        if (items.size() != dailyLogAdapter.getItemCount()) {
            dailyLogs = items;
            dailyLogAdapter.setDailyLogs(dailyLogs);
            dailyLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The checks stop at the first that succeeds; true means the rows were already handled, so
     * handleMessage skips its full redraw.
     */
    private boolean updateExistingLogs() {
        return tryReplacingToday() || tryFullRefresh() || tryPartialRefresh();
    }

    /**
     * Handles a single day roll-over in place. For example, rows for days 10 down to 1 with today
     * at day 11 give daysAgo 1, so the day-1 row is dropped and a day-11 row is inserted at the
     * top, keeping the row count.
     */
    private boolean tryReplacingToday() {
        if (dailyLogAdapter.getItemCount() > 0) {
            final int firstDay = 0;
            final int lastDay = dailyLogAdapter.getItemCount() - 1;
            LocalDate latestDate = dailyLogAdapter.getDailyLogs().get(firstDay).getDate();
            LocalDate today = getHosAlgorithm().getLogDate(DateTime.now());
            int daysAgo = Days.daysBetween(latestDate, today).getDays();
            if (daysAgo == 1) {
                // Locks the same list object refreshDvirs holds on its background thread, so rows
                // are not added or removed while DVIRs are assigned.
                synchronized (dailyLogAdapter.getDailyLogs()) {
                    dailyLogAdapter.getDailyLogs().remove(lastDay);
                    // The removal is announced before the insert so the adapter's positions stay
                    // consistent at each step.
                    dailyLogAdapter.notifyItemRemoved(lastDay);

                    DailyLogItem todayDailyLog = createLogItem(today);
                    dailyLogAdapter.getDailyLogs().add(firstDay, todayDailyLog);
                    dailyLogAdapter.notifyItemInserted(firstDay);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reached only when the gap is not exactly one day, so here it is two or more days, or the top
     * row is later than today. In that case all rows are rebuilt and a new adapter replaces the
     * old one.
     */
    private boolean tryFullRefresh() {
        if (dailyLogAdapter.getItemCount() > 0) {
            final int firstDay = 0;
            LocalDate latestDate = dailyLogAdapter.getDailyLogs().get(firstDay).getDate();
            LocalDate today = getHosAlgorithm().getLogDate(DateTime.now());
            int daysAgo = Days.daysBetween(latestDate, today).getDays();
            if (Math.abs(daysAgo) >= 1) {
                dailyLogs = buildLogItems();
                dailyLogAdapter = new DriverLogAdapter(dailyLogs, getActivity(), getUserSession(), this, driverDataSource, getAcctPropUtils().isDvirShown(), assetManager);
                // The new adapter must be attached to the RecyclerView and given it, just as
                // onCreateView does.
                recyclerView.setAdapter(dailyLogAdapter);
                dailyLogAdapter.setRecyclerView(recyclerView);
                previousDailyLogs = dailyLogs;
                return true;
            }
        }
        return false;
    }

    /**
     * Compares today's row against the snapshot on date, violation and DVIR counts, certification,
     * hour totals and several daily fields. A full match returns true so no redraw happens; the
     * snapshot advances to the current list either way.
     */
    private boolean tryPartialRefresh() {
        if (dailyLogAdapter.getItemCount() > 0 && dailyLogs.size() == previousDailyLogs.size() && dailyLogs.size() > 0) {
            IDriverDaily currentDaily = dailyLogs.get(0).getDaily();
            IDriverDaily previousDaily = previousDailyLogs.get(0).getDaily();
            if (dailyLogs.get(0).getDate() == previousDailyLogs.get(0).getDate() &&
                dailyLogs.get(0).getViolations().size() == previousDailyLogs.get(0).getViolations().size() &&
                currentDaily.isCertified() == previousDaily.isCertified() &&
                dailyLogs.get(0).getDvirs().size() == previousDailyLogs.get(0).getDvirs().size() &&
                currentDaily.getTotalDrivingHours() == previousDaily.getTotalDrivingHours() &&
                currentDaily.getTotalOnDutyNDHours() == previousDaily.getTotalOnDutyNDHours() &&
                currentDaily.getTotalSleeperHours() == previousDaily.getTotalSleeperHours() &&
                currentDaily.getTotalOffDutyHours() == previousDaily.getTotalOffDutyHours() &&
                currentDaily.getTotalWaitingAtWellSiteHours() == previousDaily.getTotalWaitingAtWellSiteHours() &&
                currentDaily.getShippingDocsManifestNo() == previousDaily.getShippingDocsManifestNo() &&
                currentDaily.getTotalSleeperHours() == previousDaily.getTotalSleeperHours() &&
                currentDaily.getCoDriverName() == previousDaily.getCoDriverName() &&
                currentDaily.getCertifyTimestamp() == previousDaily.getCertifyTimestamp()
            ) {
                previousDailyLogs = dailyLogs;
                return true;
            }
        }
        previousDailyLogs = dailyLogs;
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    private DailyLogItem createLogItem(LocalDate date) {
        // Each row wraps the daily record the HOS algorithm returns for that date.
        IDriverDaily daily = getHosAlgorithm().getDailyForDate(date);
        return new DailyLogItem(daily);
    }

    private List<DailyLogItem> buildLogItems() {

        List<DailyLogItem> logs = new ArrayList<>();
        // Row dates follow the algorithm's log date for now, which can differ from the calendar
        // date.
        LocalDate now = getHosAlgorithm().getLogDate(DateTime.now());
        int listSize = DailyLogManager.getShiftHours(getHosAlgorithm().getDailyForDate(now), getUserPreferences().getCountry());

        final int retention = SharedPreferencesUtil.getInt("preference_driver_daily_data_retention_days", getAppContext().getResources().getInteger(R.integer.driver_daily_data_retention_days));
        // Example: 8 from getShiftHours and retention 30 gives 30 rows. With retention 10 and
        // preferences.showAllRetainedDays() false, there are still 8 rows.
        if (preferences.showAllRetainedDays() || retention > 16) {
            listSize = Math.max(listSize, retention);
        }

        // i = 0 is today, so the list runs newest first; other methods rely on index 0 being
        // newest and the last index being oldest.
        for (int i = 0; i < listSize; i++) {
            LocalDate date = now.minusDays(i);
            logs.add(createLogItem(date));
        }

        return logs;
    }

    /**
     * Selection is a per-row flag, separate from certification.
     */
    private List<IDriverDaily> getSelectedDailyLogs() {
        return StreamSupport.stream(dailyLogAdapter.getDailyLogs()).
                filter((Predicate<DailyLogItem>) DailyLogItem::isSelected).
                map((Function<DailyLogItem, IDriverDaily>) DailyLogItem::getDaily).
                collect(Collectors.toList());
    }

    public void onSendLogsClick() {
        List<IDriverDaily> toSend = getSelectedDailyLogs();
        // An empty selection shows a dialog instead of sending.
        if (toSend.size() > 0) {
            sendLogs(toSend);
        } else {
            InfoDialog.newInstance(
                    getString(R.string.error_no_logs_selected_title),
                    getString(R.string.error_no_logs_selected_to_send),
                    getString(R.string.ok),
                    null
            ).show(getActivity().getFragmentManager(), "NoSelectedLogs");
        }
    }

    private void sendLogs(List<IDriverDaily> toSend) {
        // Collects the log dates of selected dailies that have no PDF yet.
        List<LocalDate> missingPdf = StreamSupport.stream(toSend).
                filter((Predicate<IDriverDaily>) daily -> !DailyLogManager.hasPdf(daily)).
                map((Function<IDriverDaily, LocalDate>) IDriverDaily::getLogDate).
                collect(Collectors.toList());

        // When every PDF exists the logs are emailed now. Otherwise the missing ones are
        // generated, and onPdfReady emails the selection as it stands once generation finishes.
        if (missingPdf.isEmpty()) {
            emailSender.emailLogs(getUserPreferences(), toSend);
        } else {
            pdfFragment.generate(missingPdf);
        }
    }

    private void attachViolations(List<IDriverHos> driverHos) {
        // The violation window runs from the oldest row's start of day to one day after the newest
        // row's start of day. This assumes the adapter has at least one row.
        final IDriverDaily oldestLog = getHosAlgorithm().getDailyForDate(dailyLogAdapter.getDailyLogs().get(dailyLogAdapter.getItemCount() - 1).getDate());
        final IDriverDaily newestLog = getHosAlgorithm().getDailyForDate(dailyLogAdapter.getDailyLogs().get(0).getDate());
        final DateTime since = oldestLog.getStartDateTime();
        final DateTime until = newestLog.getStartDateTime().plusDays(1);
        List<IDriverViolation> violations = HosHistoryUtils.Companion.getViolationsInInterval(driverHos, new Interval(since, until));

        // Groups violations by the date of the algorithm's day start for their time, so they line
        // up with the rows' log dates rather than calendar dates.
        Map<LocalDate, List<IDriverViolation>> violationsByDay = new HashMap<LocalDate, List<IDriverViolation>>();
        for (IDriverViolation violation : violations) {
            LocalDate date = getHosAlgorithm().getDayStart(violation.getOccurredAt()).toLocalDate();
            List<IDriverViolation> currentViolations = violationsByDay.get(date);
            if (currentViolations == null) {
                currentViolations = new ArrayList<>();
                violationsByDay.put(date, currentViolations);
            }
            currentViolations.add(violation);
        }

        for (DailyLogItem logItem : dailyLogAdapter.getDailyLogs()) {
            List<IDriverViolation> violationList = violationsByDay.get(logItem.getDate());
            // A row with no violations gets an empty list, which clears any it held before.
            if (violationList == null) {
                violationList = new ArrayList<>();
            }
            logItem.setViolations(violationList);
        }
        dailyLogAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces any pending lookup, runs the lookup on the io scheduler and redraws on the main
     * thread. On error the adapter still redraws, so rows updated before the failure are shown.
     */
    private void refreshDvirs() {
        if (pendingDvirUpdate != null) {
            pendingDvirUpdate.dispose();
        }
        pendingDvirUpdate = Observable.fromCallable((Callable<Boolean>) () -> {
            // The lock keeps tryReplacingToday from changing the list while this loop walks it.
            synchronized (dailyLogAdapter.getDailyLogs()) {
                for (DailyLogItem logItem : dailyLogAdapter.getDailyLogs()) {
                    IDriverDaily daily = getHosAlgorithm().getDailyForDate(logItem.getDate());
                    AssetManager assetManager = getApplicationComponent().getAssetManager();
                    IAsset driverLog = assetManager.getDailyVehicle(daily);

                    List<Long> assets = new ArrayList<>();
                    // Collects the asset ids for the day: first the vehicle from getDailyVehicle(daily)
                    // if present, then the filtered ids from getDailyAssets(daily).
                    if (driverLog != null) {
                        assets.add(driverLog.getLocalId());
                    }
                    assets.addAll(StreamSupport.stream(assetManager.getDailyAssets(daily)).
                            filter((Predicate<IAsset>) java8.util.Objects::nonNull).
                            map((Function<IModel, Long>) IModel::getLocalId).
                            collect(Collectors.toList()));

                    DateTime startTime = daily.getStartDateTime();
                    DateTime endTime = startTime.plusDays(1);
                    // Searches DVIRs from the start of the day to one day later.
                    logItem.setDvirs(driverDataSource.findDvirs(assets, getUserServerId(), startTime, endTime));
                }
            }
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe((Consumer<Boolean>) result -> dailyLogAdapter.notifyDataSetChanged(),
                (Consumer<Throwable>) error -> {
                    Log.e(TAG, "Error setting DVIRs to driver logs", error);
                    dailyLogAdapter.notifyDataSetChanged();
                });
    }

    public void onSelectAllCertifiedClick() {
        int selectedLog = getSelectedDailyLogs().size();
        if (selectedLog > 0) {
            certifySelectedLogs();
        } else if (countSelected() == 0) {
            // no certified logs to select
            InfoDialog.newInstance(
                    getString(R.string.error_no_certified_logs_title),
                    getString(R.string.error_no_certified_logs_message),
                    getString(R.string.ok),
                    null
            ).show(getActivity().getFragmentManager(), "NoSelectedLogs");

        } else {
            // ask before selecting all certified logs
            DialogFragment confirmDialog = ConfirmDialog.newInstance(
                    getString(R.string.confirm_select_certified_logs_title),
                    getString(R.string.confirm_select_certified_logs_message),
                    null
            );

            confirmDialog.setTargetFragment(DriverLogsFragment.this, REQUEST_CERTIFY_LOGS_OK);
            confirmDialog.show(getActivity().getFragmentManager(), "SelectAllCertifiedLogs");
        }
    }

    private void certifySelectedLogs() {
        dailyLogAdapter.collapseAll();
        dailyLogAdapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * The count label, the email button's enabled state and both icons all follow the number of
     * selected rows.
     */
    private void updateButtons() {
        tvNumberCertifiedLogs.setText(String.valueOf(getSelectedDailyLogs().size()));

        int selectedLogs = getSelectedDailyLogs().size();
        if (selectedLogs > 0) {
            emailButton.setEnabled(true);
            checkAllCertifiedLogs.setImageResource(R.drawable.log_selected_all);
            emailButton.setImageResource(R.drawable.log_send);

        } else {
            emailButton.setEnabled(false);
            checkAllCertifiedLogs.setImageResource(R.drawable.log_select_button);
            emailButton.setImageResource(R.drawable.log_can_not_send);
        }
    }

    /**
     * Replaces each row's daily record with a fresh one without redrawing; in both callers the
     * refreshDvirs that follows redraws the list.
     */
    private void refreshDailyRecords() {
        for (DailyLogItem item : dailyLogAdapter.getDailyLogs()) {
            IDriverDaily daily = getHosAlgorithm().getDailyForDate(item.getDate());
            item.setDaily(daily);
        }
    }

    @Override
    public void onDvirRemoved(Dvir dvir) {
        Bundle data = new Bundle();
        data.putSerializable(ARG_DVIR_TO_DELETE, dvir);

        DialogFragment confirmDialog = ConfirmDialog.newInstance(
                getResources().getString(R.string.delete_dvir),
                getResources().getString(R.string.warning_confirm_delete_dvir),
                data
        );
        confirmDialog.setTargetFragment(DriverLogsFragment.this, REQUEST_DELETE_DVIR_OK);
        confirmDialog.show(getActivity().getFragmentManager(), "ConfirmDeleteInspectionDialog");
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!updateExistingLogs()) {
            dailyLogAdapter.notifyDataSetChanged();
        }
        handler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL.getMillis());
        return true;
    }

    @Override
    public void onAlgorithmChanged(IHosAlgorithm algorithm) {
        attachViolations(algorithm.getAllDriverHos());
        refreshDailyRecords();
        refreshDvirs();
        dailyLogAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLogChanged(DailyLogItem dailyLog) {
        updateButtons();
    }

    @Override
    public void onPdfReady(int generationID, String logSummaryStr, LocalDate logDate) {
        if (pdfFragment.isFinished()) {
            emailSender.emailLogs(getUserPreferences(), getSelectedDailyLogs());
        }
    }

    @Override
    public void onPdfError(String logSummaryStr) {

    }

    /**
     * Rows run newest first, so the first row whose start of day is at or before logTime is the
     * day that contains it. For example, a time in the middle of yesterday is later than
     * yesterday's start but earlier than today's, so yesterday's log opens; a time older than
     * every row opens nothing.
     */
    private void showLogForTime(long logTime) {
        for (DailyLogItem log : dailyLogs) {
            LocalDate date = log.getDate();
            if (logTime >= date.toDateTimeAtStartOfDay().getMillis()) {
                Intent viewLog = new Intent(getActivity(), ViewLogActivity.class);
                viewLog.putExtra("viewDate", date);
                startActivity(viewLog);
                break;
            }
        }
    }
}
