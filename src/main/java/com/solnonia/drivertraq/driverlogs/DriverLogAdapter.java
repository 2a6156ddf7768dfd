/*
 * Shows one expandable card per driver daily log in a RecyclerView, each with a header, duty
 * hours, and three tabs (grid chart, driver details, DVIR list), plus buttons that open dialogs or
 * activities to edit, certify, inspect or recap that day. DailyLogItem holds each row's UI state
 * (expanded, selected, tab) next to the daily, its DVIRs and its violations; the adapter's bulk
 * methods change that state and return the adapter for chaining, but none of them notifies the
 * RecyclerView, so the caller must. Certification and DVIR PDF generation run through fragments
 * with no view, added once by tag; a finished PDF comes back through onSuccess and is emailed.
 * setRecyclerView must be called before a card header is expanded, because the expand step scrolls
 * through it.
 */
package com.solnonia.drivertraq.driverlogs;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.certify.CertifyLogFragment;
import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.drivertraq.dialogs.DriverDailyLogDialog;
import com.solnonia.drivertraq.dialogs.DrivertraqRecapDialog;
import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog;
import com.solnonia.drivertraq.dialogs.MilesDrivenTodayDialog;
import com.solnonia.drivertraq.dialogs.ShipmentDetailsDialog;
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog;
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.drivertraq.grid.GridView;
import com.solnonia.drivertraq.viewlog.ViewLogActivity;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.pdf.DvirPdfFragment;
import com.solnonia.vtlib.form.perform.PerformDvirActivity;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.GeoPoint;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.HosTimeUtils;
import com.solnonia.vtlib.util.LogReportUtils;
import com.solnonia.vtlib.util.ViolationCircleRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

class DriverLogAdapter extends RecyclerView.Adapter<DriverLogAdapter.LogCardViewHolder>
        implements DvirPdfFragment.PdfListener {
    /**
     * Kept by reference; setDailyLogs swaps in a new list, and every lookup by position reads
     * whichever list is current.
     */
    private List<DailyLogItem> dailyLogs;
    private Activity activity;
    /**
     * Runs the certification flow for the date last passed to setEditDate; every certify path in
     * the holder sets the date right before calling tryCertify.
     */
    private CertifyLogFragment certifyLogFragment;
    /**
     * Builds a DVIR PDF when the email menu item finds no existing files; its result arrives in
     * onSuccess or onFailure.
     */
    private DvirPdfFragment pdfDvirFragment;
    /**
     * Null until setRecyclerView is called; used only to scroll a card into view after it expands.
     */
    private RecyclerView recyclerView;
    private final LogListener listener;
    private IUserSession userSession;
    private final DvirManager dvirHelper;
    /**
     * Fixed for the adapter's lifetime; each new holder reads it once, and INVISIBLE keeps the
     * button's space in the row.
     */
    private boolean addInspectionEnabled = true;
    private AssetManager assetRepository;


    @Override
    public void onBindViewHolder(LogCardViewHolder holder, int position) {
        bindCard(holder, position);
    }

    @Override
    public LogCardViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createCard(parent, i);
    }

    /**
     * initFragments runs here, so the activity's fragment manager must be usable when the adapter
     * is built.
     */
    DriverLogAdapter(List<DailyLogItem> dailyLogs, Activity activity, IUserSession userSession, LogListener listener, DvirManager dvirHelper, boolean addInspectionEnabled, AssetManager assetRepository) {
        this.dailyLogs = dailyLogs;
        this.activity = activity;
        this.listener = listener;
        this.userSession = userSession;
        this.dvirHelper = dvirHelper;
        this.addInspectionEnabled = addInspectionEnabled;
        this.assetRepository = assetRepository;
        initFragments();
    }

    /**
     * Selects each log that is certified and has no edits after certification; logs already
     * selected are left alone and nothing is ever deselected. For example, with one clean
     * certified day, one certified day edited since, and one uncertified day, only the first
     * becomes selected.
     */
    DriverLogAdapter selectCertified() {
        for (DailyLogItem log : dailyLogs) {
            IDriverDaily daily = log.getDaily();
            if (daily.isCertified() && !DailyLogManager.hasEditsAfterCertification(userSession.getHosAlgorithm(), daily) && !log.isSelected()) {
                log.setSelected(true);
            }
        }
        return this;
    }

    public List<DailyLogItem> getDailyLogs() {
        return dailyLogs;
    }

    public DailyLogItem getDailyLog(int i) {
        return dailyLogs.get(i);
    }

    /**
     * Replaces the backing list without a notify call, so the caller must refresh the RecyclerView
     * afterward.
     */
    DriverLogAdapter setDailyLogs(List<DailyLogItem> dailyLogs) {
        this.dailyLogs = dailyLogs;
        return this;
    }

    // Opens the cards of the days still to certify and closes the others.
    DriverLogAdapter expandUncertified() {
        for (DailyLogItem log : dailyLogs) {
            log.setExpanded(!log.getDaily().isCertified());
        }
        return this;
    }

    /**
     * Clears the flag only; bindCard still forces position 0 open on its next bind.
     */
    DriverLogAdapter collapseAll() {
        for (DailyLogItem log : dailyLogs) {
            log.setExpanded(false);
        }
        return this;
    }

    DriverLogAdapter deselectAll() {
        for (DailyLogItem log : dailyLogs) {
            log.setSelected(false);
        }
        return this;
    }

    /**
     * Looks each fragment up by tag first, so a recreated activity reuses the fragment it already
     * has instead of adding a second one. commit() schedules the transaction rather than running
     * it, so the fields keep the new instances directly instead of finding them again by tag.
     */
    private void initFragments() {
        FragmentManager manager = activity.getFragmentManager();
        pdfDvirFragment = (DvirPdfFragment) manager.findFragmentByTag("pdfDvirFragment");

        if (pdfDvirFragment == null) {
            pdfDvirFragment = DvirPdfFragment.newInstance();
            manager.beginTransaction().add(pdfDvirFragment, "pdfDvirFragment").commit();
        }

        // Set on both paths, because a reused fragment still points at the adapter that created
        // it.
        pdfDvirFragment.setListener(this);

        certifyLogFragment = (CertifyLogFragment) manager.findFragmentByTag("CertifyLogFragmentHelper");

        if (certifyLogFragment == null) {
            // Starts on the HOS algorithm's log date for the current time; each certify click
            // later moves it to the card's own date.
            certifyLogFragment = CertifyLogFragment.newInstance(userSession.getHosAlgorithm().getLogDate(DateTime.now()));
            manager.beginTransaction().add(certifyLogFragment, "CertifyLogFragmentHelper").commit();
        }
    }

    @Override
    public int getItemCount() {
        return dailyLogs.size();
    }

    /**
     * Forces the first card open on every bind, then computes the duty time, binds the holder and
     * sets the section label. Duty time prints whole hours and the leftover minutes without
     * padding: 125 minutes gives "2h 5m".
     */
    public void bindCard(LogCardViewHolder holder, int position) {
        DailyLogItem log = dailyLogs.get(position);

        if (position == 0) {
            log.expanded = true;
        }

        IDriverDaily daily = log.daily;
        // An open log of today counts up to now, any other log up to the end of its day
        DateTime endTime = (!daily.isCertified() && daily.isCurrentLog()) ? DateTime.now() : daily.getStartDateTime().plusDays(1).minus(1);

        // For a past or certified day the end is the start plus one day minus one millisecond, so
        // usage from the following day is left out.
        Duration duration = HosTimeUtils.getTotalHosUsage(
                userSession.getHosAlgorithm(),
                daily.getStartDateTime(),
                endTime
        );

        holder.dutyHoursText.setText(duration.getStandardHours() + "h " + duration.getStandardMinutes() % 60 + "m");

        holder.bind(log);

        // Only the first two positions carry a label: "Today" above the first card, and a divider
        // with a range label above the second, built from the count of remaining rows. With 8
        // rows, getRangeLabel(7) gives "Last 7 days". Other rows hide both views, which matters
        // because recycled holders keep what an earlier position set.
        if (position == 0) {
            holder.last7DaysDivider.setVisibility(View.GONE);
            holder.last7DaysText.setText("Today");
            holder.last7DaysText.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            holder.last7DaysDivider.setVisibility(View.VISIBLE);
            holder.last7DaysText.setVisibility(View.VISIBLE);
            holder.last7DaysText.setText(getRangeLabel(getItemCount() - 1));
        } else {
            holder.last7DaysDivider.setVisibility(View.GONE);
            holder.last7DaysText.setVisibility(View.GONE);
        }

    }

    /**
     * Up to 30 the exact count is shown; 31 to 60 reads "Last 2 months", 61 to 150 "Last 3
     * months", above 150 "Last 6 months". For example, 45 gives "Last 2 months".
     */
    private String getRangeLabel(int days) {
        if (days > 150) {
            return "Last 6 months";
        } else if (days > 60) {
            return "Last 3 months";
        } else if (days > 30) {
            return "Last 2 months";
        }

        return "Last " + days + " days";
    }


    /**
     * The view type is ignored because every row uses the same card layout; attachToRoot is false
     * because the RecyclerView attaches the view itself.
     */
    public LogCardViewHolder createCard(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.Layout.drivertraq_driver_logs_card, parent, false);
        return new LogCardViewHolder(v);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Called after a PDF started from the DVIR email menu finishes, so the email goes out once the
     * files exist.
     */
    @Override
    public void onSuccess(Dvir dvir) {
        dvirHelper.emailDvir(dvir, userSession);
    }

    @Override
    public void onFailure(Dvir dvir) {

    }


    /**
     * An inner class, so its click handlers reach the activity, session, fragments and listener of
     * the adapter.
     */
    class LogCardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Replaced on each bind; the handlers set in the constructor read this field at click
         * time, so they act on the item bound now, not on the one bound when the holder was made.
         */
        private DailyLogItem log;

        private View expandableContent;
        private View cardHeader;
        private GridView gridView;
        private TextView carrierIdText;
        private TextView carrierDotNumberText;
        private TextView cycleText;
        private TextView driverText;
        private TextView logDateText;
        private TextView noInspectionsText;
        private TextView shippingManifestText;
        private TextView shippingCommodityText;
        private TextView startHourText;
        private TextView trailerIdText;
        private TextView truckIdText;
        private TextView violationText;
        private LinearLayout odometerLayout;
        private CheckBox selectCheckBox;
        private TextView addInspectionButton;
        private ImageView certifyButton;
        private ImageView editDriverLogButton;
        private ImageView editMilesButton;
        private ImageView editShipmentsButton;
        private ImageView recapButton;
        private LinearLayout violationsWrapper;
        private LinearLayout chartLayout;
        private TextView chartText;
        private ImageView chartIcon;
        private LinearLayout driverTabLayout;
        private TextView driverTabText;
        private ImageView driverTabIcon;
        private LinearLayout dvirTabLayout;
        private TextView dvirTabText;
        private ImageView dvirTabIcon;
        private LinearLayout gridChartLayout;
        private LinearLayout driverContentLayout;
        private LinearLayout dvirContentLayout;
        private TextView dutyHoursText;
        private TextView last7DaysText;
        private View last7DaysDivider;

        /**
         * One renderer per holder; bindHeader passes it the current violations and the wrapper to
         * draw into.
         */
        private ViolationCircleRenderer violationListHelper;

        LogCardViewHolder(View v) {
            super(v);

            expandableContent = v.findViewById(AppResources.ViewIds.expandableContent);
            cardHeader = v.findViewById(AppResources.ViewIds.cardHeader);
            gridView = (GridView) v.findViewById(AppResources.ViewIds.gridView);
            carrierIdText = (TextView) v.findViewById(AppResources.ViewIds.editLogCarrierIdTV);
            carrierDotNumberText = (TextView) v.findViewById(AppResources.ViewIds.editLogCarrierDotNumberTV);
            cycleText = (TextView) v.findViewById(AppResources.ViewIds.cycleTV);
            driverText = (TextView) v.findViewById(AppResources.ViewIds.editLogDriverTV);
            logDateText = (TextView) v.findViewById(AppResources.ViewIds.logDateTV);
            noInspectionsText = (TextView) v.findViewById(AppResources.ViewIds.noInspections);
            shippingManifestText = (TextView) v.findViewById(AppResources.ViewIds.editLogShippingDocsManifestTV);
            shippingCommodityText = (TextView) v.findViewById(AppResources.ViewIds.editLogShippingDocsShipperCommodityTV);
            startHourText = (TextView) v.findViewById(AppResources.ViewIds.startHourTV);
            trailerIdText = (TextView) v.findViewById(AppResources.ViewIds.editLogTrailerIdTV);
            truckIdText = (TextView) v.findViewById(AppResources.ViewIds.editLogTruckIdTV);
            violationText = (TextView) v.findViewById(AppResources.ViewIds.tvViolation);
            odometerLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.start_end_odometer_layout);
            selectCheckBox = (CheckBox) v.findViewById(AppResources.ViewIds.selectLogCB);
            addInspectionButton = (TextView) v.findViewById(AppResources.ViewIds.addInspectionBT);
            certifyButton = (ImageView) v.findViewById(AppResources.ViewIds.certifyBT);
            editDriverLogButton = (ImageView) v.findViewById(AppResources.ViewIds.editDriverLogFormBtn);
            editMilesButton = (ImageView) v.findViewById(AppResources.ViewIds.editMilesDrivenBtn);
            editShipmentsButton = (ImageView) v.findViewById(AppResources.ViewIds.editShipmentsBtn);
            recapButton = (ImageView) v.findViewById(AppResources.ViewIds.recapBT);
            violationsWrapper = (LinearLayout) v.findViewById(AppResources.ViewIds.llViolationsWrapper);
            chartLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.chart_ll);
            chartText = (TextView) v.findViewById(AppResources.ViewIds.chart_tv);
            chartIcon = (ImageView) v.findViewById(AppResources.ViewIds.chart_iv);
            driverTabLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.driver_ll);
            driverTabText = (TextView) v.findViewById(AppResources.ViewIds.driver_tv);
            driverTabIcon = (ImageView) v.findViewById(AppResources.ViewIds.driver_iv);
            dvirTabLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.dvir_ll);
            dvirTabText = (TextView) v.findViewById(AppResources.ViewIds.dvir_tv);
            dvirTabIcon = (ImageView) v.findViewById(AppResources.ViewIds.dvir_iv);
            gridChartLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.gridChart);
            driverContentLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.driver_content_ll);
            dvirContentLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.dvir_content_ll);
            dutyHoursText = (TextView) v.findViewById(AppResources.ViewIds.tv_duty_hours);
            last7DaysText = (TextView) v.findViewById(AppResources.ViewIds.last_7_day_textview);
            last7DaysDivider = v.findViewById(AppResources.ViewIds.last_7_day_divider);

            // Each tab handler also stores the tab index in the item, so a rebind reopens the same
            // tab.
            chartLayout.setOnClickListener(v1 -> showGridTab());
            driverTabLayout.setOnClickListener(v12 -> showDriverTab());
            dvirTabLayout.setOnClickListener(v13 -> showDvirTab());
            violationListHelper = new ViolationCircleRenderer();

            // Toggles the stored state first, so refreshStartHour fills the details only when the
            // card is opening. Opening restores WRAP_CONTENT height, because a collapse animation
            // leaves the height fixed at 0, then after a 2 ms delay scrolls the list by the card
            // root's top so the card moves up into view. Closing animates from the current height
            // to 0 over 200 ms.
            cardHeader.setOnClickListener(view -> {
                boolean expanded = log.isExpanded();

                log.setExpanded(!expanded);
                refreshStartHour();

                Handler handler = new Handler();
                if (!expanded) {
                    expandableContent.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    expandableContent.setVisibility(View.VISIBLE);
                    handler.postDelayed(() -> recyclerView.smoothScrollBy(0, v.getTop()), 2);
                } else {
                    Animation a = new LogCardViewHolder.HeightAnimation(expandableContent.getHeight(), 0);
                    a.setDuration(200);
                    a.setInterpolator(new LinearInterpolator());
                    expandableContent.startAnimation(a);
                }
            });

            // Passes the day's total distance, which bindDetails stored as the odometer layout's
            // tag, to the log view along with the date.
            gridChartLayout.setOnClickListener(v14 -> {
                Intent intent = new Intent(activity, ViewLogActivity.class);
                intent.putExtra("viewDate", log.getDate());
                intent.putExtra("totalMilesToday", (String)odometerLayout.getTag());
                activity.startActivity(intent);
            });

            // A log that still needs certification, whether never certified or edited after it,
            // cannot be selected: a read-only session gets an error, and any other session starts
            // certification for that date. The box is reset to unchecked in both cases, since the
            // click has already checked it. A log that is already certified simply toggles its
            // selection, and the listener is told.
            selectCheckBox.setOnClickListener(v15 -> {
                final IDriverDaily daily = log.daily;
                final boolean doCertification = !daily.isCertified() || DailyLogManager.hasEditsAfterCertification(userSession.getHosAlgorithm(), daily);
                if (doCertification) {
                    if (userSession.isReadOnly()) {
                        ErrorDialog.newInstance(activity.getString(AppResources.StringResources.error_log_certification_only_authenticated_drivers))
                                .show(activity.getFragmentManager(), "UnidentifiedDriverError");
                        selectCheckBox.setChecked(false);
                        return;
                    }
                    certifyLogFragment.setEditDate(log.getDate());
                    certifyLogFragment.tryCertify();
                    selectCheckBox.setChecked(false);
                } else {
                    log.setSelected(!log.isSelected());
                    selectCheckBox.setChecked(log.isSelected());
                    listener.onLogChanged(log);
                }
            });

            addInspectionButton.setVisibility(addInspectionEnabled ? View.VISIBLE : View.INVISIBLE);

            // This handler and the three edit buttons below follow the same rule: they act only on
            // an uncertified day, and on a certified day they first ask to uncertify.
            addInspectionButton.setOnClickListener(v16 -> {
                if (!log.daily.isCertified()) {
                    Intent intent = new Intent(activity, SelectDvirFormActivity.class);
                    intent.putExtra("ARG_EDIT_DATE", log.getDate());
                    // Tells the form flow to close once the DVIR form is certified.
                    intent.putExtra("ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED", true);
                    activity.startActivity(intent);
                } else {
                    confirmUncertify();
                }
            });

            editDriverLogButton.setOnClickListener(v17 -> {
                if (!log.daily.isCertified()) {
                    DriverDailyLogDialog dialog = DriverDailyLogDialog.newInstance(log.getDate());
                    dialog.show(activity.getFragmentManager(), "LogFormDialog");
                } else {
                    confirmUncertify();
                }
            });

            editShipmentsButton.setOnClickListener(v18 -> {
                if (!log.daily.isCertified()) {
                    ShipmentDetailsDialog dialog = ShipmentDetailsDialog.newInstance(log.getDate());
                    dialog.show(activity.getFragmentManager(), "ShipmentChangeDialog");
                } else {
                    confirmUncertify();
                }
            });

            editMilesButton.setOnClickListener(v18 -> {
                if (!log.daily.isCertified()) {
                    MilesDrivenTodayDialog dialog = MilesDrivenTodayDialog.newInstance(log.getDate());
                    dialog.show(activity.getFragmentManager(), "MdtbsChangeDialog");
                } else {
                    confirmUncertify();
                }
            });

            // Recap opens whatever the certification state, since it only shows the day.
            recapButton.setOnClickListener(view -> {
                DrivertraqRecapDialog recapDialog = DrivertraqRecapDialog.newInstance(log.getDate());
                recapDialog.show(activity.getFragmentManager(), "DailyRecapDialog");
            });

            // Read-only sessions are stopped before any state check. If the day needs
            // certification and the history holds change requests from before it, the suggestions
            // dialog is shown first, and certification runs only if that dialog is dismissed
            // without cancel; the toast asks the driver to accept the edits. A certified day with
            // no later edits leads to the uncertify prompt instead.
            certifyButton.setOnClickListener(view -> {
                if (userSession.isReadOnly()) {
                    ErrorDialog.newInstance(activity.getString(AppResources.StringResources.error_log_certification_only_authenticated_drivers))
                            .show(activity.getFragmentManager(), "UnidentifiedDriverError");
                    return;
                }

                final IDriverDaily daily = log.daily;

                final boolean doCertification = !daily.isCertified() || DailyLogManager.hasEditsAfterCertification(userSession.getHosAlgorithm(), daily);

                if (doCertification) {
                    HosHistoryUtils.Companion hosHelper = HosHistoryUtils.Companion;
                    if (hosHelper.hasChangeRequestBeforeDay(userSession.getHosAlgorithm(), DateTime.now(), daily)) {
                        HistorySuggestionsDialog dlg = HistorySuggestionsDialog.newInstance();
                        dlg.setDismissListener((dialog, isCancelled) -> {
                            if (!isCancelled) {
                                certifyLogFragment.setEditDate(log.getDate());
                                certifyLogFragment.tryCertify();
                            }
                        });

                        dlg.show(activity.getFragmentManager(), HistorySuggestionsDialog.class.getSimpleName());
                        Toast.makeText(activity, AppResources.StringResources.dl_accept_edits, Toast.LENGTH_LONG).show();
                        return;
                    }

                    certifyLogFragment.setEditDate(log.getDate());
                    certifyLogFragment.tryCertify();
                } else {
                    confirmUncertify();
                }
            });
        }

        /**
         * Rebuilds one odometer row per key of the records map returned by
         * LogReportUtils.mapRecordsByLogId; removing the old views first keeps rebinds from
         * stacking rows. A null map leaves the layout empty, and an empty map gives a single
         * placeholder row with the daily's vehicle id, "0.0" plus the unit label, and "0-0".
         */
        private void bindOdometerRows(LinearLayout layout) {
            layout.removeAllViews();

            IDriverDaily driverDaily = userSession.getHosAlgorithm().getDailyForDate(log.getDaily().getLogDate());
            LayoutInflater inflater = LayoutInflater.from(activity);

            final HashMap<String, ArrayList<GeoPoint>> geoResultsMap = LogReportUtils.mapRecordsByLogId(userSession, driverDaily);
            if (geoResultsMap == null) {
                return;
            }

            Set<String> vehicles = geoResultsMap.keySet();
            if (vehicles == null || vehicles.size() == 0) {
                RelativeLayout odoRow1 = (RelativeLayout) inflater.inflate(AppResources.Layout.drivertraq_log_start_end_odometer, null);
                TextView vehicleNameTextView = (TextView) odoRow1.findViewById(AppResources.ViewIds.vechile_name);
                TextView totalOdometerTextView = (TextView) odoRow1.findViewById(AppResources.ViewIds.vehicle_distance);
                TextView startEndOdomterTextView = (TextView) odoRow1.findViewById(AppResources.ViewIds.vehicle_start_end_odo_value);
                View dividerLine = odoRow1.findViewById(AppResources.ViewIds.vehicle_list_divider);
                dividerLine.setVisibility(View.GONE);
                vehicleNameTextView.setText(driverDaily.getVehicleId());
                totalOdometerTextView.setText("0.0" + userSession.getPreferences().getOdometerUnits().getLabel());
                startEndOdomterTextView.setText("0-0");
                layout.addView(odoRow1);
                return;
            }

            // Counts rows from 1 so the last row can hide its divider: with three vehicles, rows 1
            // and 2 keep a divider and row 3 hides it.
            int vehicleIterator = 0;
            for (String vehicleId : vehicles) {
                vehicleIterator++;
                RelativeLayout odoRow = (RelativeLayout) inflater.inflate(AppResources.Layout.drivertraq_log_start_end_odometer, null);
                TextView vehicleNameTextView = (TextView) odoRow.findViewById(AppResources.ViewIds.vechile_name);
                TextView totalOdometerTextView = (TextView) odoRow.findViewById(AppResources.ViewIds.vehicle_distance);
                TextView startEndOdomterTextView = (TextView) odoRow.findViewById(AppResources.ViewIds.vehicle_start_end_odo_value);
                View dividerLine = odoRow.findViewById(AppResources.ViewIds.vehicle_list_divider);
                if (vehicles.size() == 1 || vehicleIterator == vehicles.size()) {
                    dividerLine.setVisibility(View.GONE);
                }
                // Each key must parse as a long for the asset lookup; when no asset matches, the
                // raw key is shown as the name.
                IAsset asset = assetRepository.getAssetById(Long.valueOf(vehicleId));
                if (asset != null) {
                    String vechileUnitNumber = asset.getName();
                    vehicleNameTextView.setText(vechileUnitNumber);
                }
                else {
                    vehicleNameTextView.setText(vehicleId);
                }
                layout.addView(odoRow);

                // A null or empty point list returns from the whole method, so this row keeps the
                // layout's default texts and vehicles later in the key set get no row.
                ArrayList<GeoPoint> geopoints = geoResultsMap.get(vehicleId);
                if (geopoints != null) {
                    if (geopoints.size() == 0) {
                        return;
                    }
                } else {
                    return;
                }

                String startEndOdometer = "";
                double totalOdometer = 0;

                // Each point's latitude is read as a start reading and its longitude as an end
                // reading. Pairs with equal values are left out of the text but still add their
                // zero difference to the total. For example, pairs 100/150, 150/150 and 150/180
                // give two lines of text and a total of 80, rounded to one decimal.
                for (GeoPoint geopoint : geopoints) {
                    if (TextUtils.isEmpty(startEndOdometer) && geopoint.latitude != geopoint.longitude) {
                        startEndOdometer = geopoint.latitude + "-" + geopoint.longitude;
                    } else {
                        if (geopoint.latitude != geopoint.longitude) {
                            startEndOdometer = startEndOdometer + "\n" + geopoint.latitude + "-" + geopoint.longitude;
                        }
                    }
                    totalOdometer = totalOdometer + (geopoint.longitude - geopoint.latitude);
                }

                startEndOdomterTextView.setText(startEndOdometer);
                totalOdometerTextView.setText(
                        DeviceUtils.roundToDecimals(1, totalOdometer) +
                                userSession.getPreferences().getOdometerUnits().getLabel());
            }
        }

        /**
         * The three tab methods show one content panel and hide the other two, mark the matching
         * label and icon, and store the index: 0 grid, 1 driver, 2 DVIR.
         */
        private void showGridTab() {
            chartText.setSelected(true);
            chartIcon.setVisibility(View.VISIBLE);
            driverTabText.setSelected(false);
            driverTabIcon.setVisibility(View.INVISIBLE);
            dvirTabText.setSelected(false);
            dvirTabIcon.setVisibility(View.INVISIBLE);

            gridChartLayout.setVisibility(View.VISIBLE);
            driverContentLayout.setVisibility(View.GONE);
            dvirContentLayout.setVisibility(View.GONE);

            log.setTab(0);
        }

        private void showDriverTab() {
            chartText.setSelected(false);
            chartIcon.setVisibility(View.INVISIBLE);
            driverTabText.setSelected(true);
            driverTabIcon.setVisibility(View.VISIBLE);
            dvirTabText.setSelected(false);
            dvirTabIcon.setVisibility(View.INVISIBLE);

            gridChartLayout.setVisibility(View.GONE);
            driverContentLayout.setVisibility(View.VISIBLE);
            dvirContentLayout.setVisibility(View.GONE);

            log.setTab(1);
        }

        private void showDvirTab() {
            chartText.setSelected(false);
            chartIcon.setVisibility(View.INVISIBLE);
            driverTabText.setSelected(false);
            driverTabIcon.setVisibility(View.INVISIBLE);
            dvirTabText.setSelected(true);
            dvirTabIcon.setVisibility(View.VISIBLE);

            gridChartLayout.setVisibility(View.GONE);
            driverContentLayout.setVisibility(View.GONE);
            dvirContentLayout.setVisibility(View.VISIBLE);

            log.setTab(2);
        }

        /**
         * Only shows the confirmation; the uncertify itself is up to the dialog, which receives
         * the log date.
         */
        void confirmUncertify() {
            UncertifyLogDialog dlg = UncertifyLogDialog.newInstance(log.daily.getLogDate());
            dlg.show(activity.getFragmentManager(), "ConfirmUncertifyDialog");
        }

        /**
         * The item must be stored first, because every helper below reads it. Visibility comes
         * straight from the stored flag with no animation, details are filled only for expanded
         * cards, and any tab value other than 1 or 2 falls back to the grid.
         */
        public void bind(DailyLogItem log) {
            this.log = log;
            expandableContent.setVisibility(log.isExpanded() ? View.VISIBLE : View.GONE);
            bindHeader();
            refreshStartHour();
            switch (log.getTab()) {
                case 1:
                    showDriverTab();
                    break;
                case 2:
                    showDvirTab();
                    break;
                default:
                    showGridTab();
                    break;
            }
        }

        /**
         * Builds the date header from the pattern "EEEE MMM dd " and adds the recertify string in
         * parentheses when a certified day was edited later. An uncertified log is forced
         * unselected, and the listener is told on every such bind, even if nothing changed. With
         * no violations the default text is shown; the renderer then draws the list into the
         * wrapper.
         */
        private void bindHeader() {
            DateFormat.is24HourFormat(activity);

            TypedValue typedValue = new TypedValue();

            Resources.Theme theme = activity.getTheme();
            theme.resolveAttribute(AppResources.AttrIds.colorPrimaryDark, typedValue, true);

            int colorPrimaryDark = activity.getResources().getColor(AppResources.ColorIds.rounded_btn_text_color);
            IDriverDaily daily = log.getDaily();
            float[] hsv = new float[3];
            Color.colorToHSV(colorPrimaryDark, hsv);
            hsv[2] = 1.0f - (1.0f - hsv[2]) * 0.8f;
            Color.HSVToColor(hsv);

            daily.isCertified();

            String text = log.getDate().toString("EEEE MMM dd ");

            if (daily.isCertified() && DailyLogManager.hasEditsAfterCertification(userSession.getHosAlgorithm(), daily)) {
                text += " (" + activity.getString(AppResources.StringResources.recertify) + ")";
            }

            logDateText.setText(text);

            selectCheckBox.setChecked(log.isSelected());

            if (!log.getDaily().isCertified()) {
                selectCheckBox.setChecked(false);
                log.setSelected(false);
                listener.onLogChanged(log);
            }

            updateCertifyIcon();

            violationText.setText("");

            if (log.getViolations().size() == 0) {
                violationText.setText(activity.getResources().getString(AppResources.StringResources.dl_violation_default));
            }

            violationListHelper.showViolations(log.getViolations(), violationsWrapper);
        }

        /**
         * Shows the clipboard-check icon whenever a certify click would certify, and the other
         * icon when it would offer to uncertify, using the same test as the click handler.
         */
        private void updateCertifyIcon() {
            final IDriverDaily daily = log.daily;
            boolean doCertification = !daily.isCertified() || DailyLogManager.hasEditsAfterCertification(userSession.getHosAlgorithm(), daily);
            certifyButton.setImageResource(doCertification ? AppResources.DrawableIds.ic_clipboard_check_white_24dp : AppResources.DrawableIds.ic_log_undefied);
        }

        /**
         * Collapsed cards skip all of this. The cycle name depends on the algorithm's country, and
         * the start hour is formatted with one string resource and placed into another. When
         * called on the UI thread, runOnUiThread runs the block at once, so details and DVIRs are
         * filled before this method returns.
         */
        private void refreshStartHour() {
            IDriverDaily daily = log.getDaily();
            if (log.expanded) {
                cycleText.setText(daily.getCycle(userSession.getHosAlgorithm().getCountry()).name());

                DateTime dt = daily.getStartDateTime();
                String format = activity.getResources().getString(AppResources.StringResources.dl_start_hour_default);
                String startHourPattern = activity.getResources().getString(AppResources.StringResources.dl_start_hour_format);
                startHourText.setText(String.format(format, dt.toString(startHourPattern)));
                gridView.setDaily(daily).invalidate();

                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                bindDetails();
                                bindDvirs();
                            }
                        }
                );
            }
        }

        /**
         * Fetches the daily again from the HOS algorithm by date instead of using the item's copy,
         * so the details show the algorithm's current data.
         */
        private void bindDetails() {
            IDriverDaily driverDaily = userSession.getHosAlgorithm().getDailyForDate(log.getDaily().getLogDate());

            driverText.setText(driverDaily.getDriverName());

            OdometerUnits unit = userSession.getPreferences().getOdometerUnits();
            List<LogReportUtils.LogSegment> logSegments = LogReportUtils.buildLogSegments(userSession, driverDaily);
            // Uses the last reading pair of the last segment, so at least one segment with at
            // least one pair must exist; reading[0] is the start reading and reading[1] the end.
            List lastSegment = logSegments.get(logSegments.size() - 1).getReadingPairs();
            LogReportUtils.Reading reading[] = (LogReportUtils.Reading[]) lastSegment.get(lastSegment.size() - 1);
            // A manual reading is used as it is. Otherwise the asset offset is added first.
            double EndOdo = reading[1].isManual() ? reading[1].getValue() : LogReportUtils.addAssetOffset(reading[1].getValue());
            double StartOdo = reading[0].isManual() ? reading[0].getValue() : LogReportUtils.addAssetOffset(reading[0].getValue());

            // Both readings are converted from kilometres to the user's unit and rounded before
            // subtracting: 1000.4 and 1100.6 km shown in kilometres become 1000 and 1101, for a
            // total of 101.
            long start = Math.round(DeviceUtils.convertDistance(StartOdo, OdometerUnits.KILOMETERS, unit));
            long end = Math.round(DeviceUtils.convertDistance(EndOdo, OdometerUnits.KILOMETERS, unit));
            long total = end - start;
            // The day's total distance is read back when the log view is opened
            odometerLayout.setTag(String.valueOf(total));
            truckIdText.setText(driverDaily.getVehicleId());

            // With no trailers the string resource none is shown; otherwise the ids are joined
            // with ", ".
            String ids = driverDaily.getListOfTrailersUsed().isEmpty() ?
                    activity.getResources().getString(AppResources.StringResources.none) :
                    TextUtils.join(", ", driverDaily.getListOfTrailersUsed().toArray());

            trailerIdText.setText(ids);

            carrierIdText.setText(driverDaily.getCarrier());
            carrierDotNumberText.setText(driverDaily.getCarrierUsDotNumber());

            shippingManifestText.setText(driverDaily.getShippingDocsManifestNo());
            shippingCommodityText.setText(driverDaily.getShippingDocsShipperCommodity());

            // Odometer rows come last and use the same re-fetched daily.
            bindOdometerRows(odometerLayout);
        }

        /**
         * With more than two children, index 1 is taken to be the container added by the previous
         * bind and is removed, so rebinding replaces the list instead of stacking it. That happens
         * before the empty check, so a day that has lost all its DVIRs also loses its old list.
         */
        private void bindDvirs() {
            IDriverDaily daily = log.getDaily();
            if (dvirContentLayout.getChildCount() > 2) {
                dvirContentLayout.removeViewAt(1);
            }

            if (log.getDvirs().size() > 0) {
                noInspectionsText.setVisibility(View.GONE);
            } else {
                noInspectionsText.setVisibility(View.VISIBLE);
                return;
            }

            LinearLayout overallDvir = createDvirContainer();
            Context context = itemView.getContext();
            boolean is24 = DateFormat.is24HourFormat(activity);

            LayoutInflater inflater = LayoutInflater.from(activity);
            for (int i = 0; i < log.getDvirs().size(); i++) {
                final Dvir dvir = log.getDvirs().get(i);

                View row = inflater.inflate(AppResources.Layout.drivertraq_driver_log_inspection_list_row_overflow, null);
                overallDvir.addView(row);

                TextView inspectionListType = (TextView) row.findViewById(AppResources.ViewIds.inspectionListType);
                TextView inspectionListTime = (TextView) row.findViewById(AppResources.ViewIds.inspectionListTime);
                TextView inspectionListStatus = (TextView) row.findViewById(AppResources.ViewIds.inspectionListStatus);
                TextView inspectiorListType = (TextView) row.findViewById(AppResources.ViewIds.inspectiorListType);
                ImageButton OverflowMenu = (ImageButton) row.findViewById(AppResources.ViewIds.inspectionOverflowMenuBtn);

                inspectionListType.setText(dvir.getInspectionType().getLabel(context));
                inspectiorListType.setText(dvir.getInspectorType().getLabel(context));
                inspectionListTime.setText(TimeUtils.formatTimeWithSeconds(dvir.getStartTime(), is24));
                inspectionListStatus.setText(dvir.getStatus().getLabel(context));

                // View opens the DVIR by its local id, and remove hands the DVIR to the listener;
                // both are guarded by the click debounce. Email sends existing files directly, or
                // starts PDF generation and lets onSuccess send the email. Remove is enabled only
                // while neither the day nor the DVIR is certified, and email only for a certified
                // DVIR.
                OverflowMenu.setOnClickListener(view -> {
                    PopupMenu popup = new PopupMenu(activity, view);
                    MenuInflater menuInflater = popup.getMenuInflater();
                    menuInflater.inflate(AppResources.MenuIds.inspection_overflow_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(menuItem -> {
                        if (menuItem.getItemId() == AppResources.ViewIds.view) {
                            if (!ClickDebounce.isDebounced()) {
                                Intent intent = new Intent(activity, PerformDvirActivity.class);
                                intent.putExtra("dvirId", dvir.getLocalId());
                                activity.startActivity(intent);
                            }
                        } else if (menuItem.getItemId() == AppResources.ViewIds.email) {
                            if (dvirHelper.hasDvirFiles(dvir, userSession)) {
                                dvirHelper.emailDvir(dvir, userSession);
                            } else {
                                pdfDvirFragment.setDvir(dvir).startGeneration();
                            }
                        } else if (menuItem.getItemId() == AppResources.ViewIds.remove) {
                            if (!ClickDebounce.isDebounced()) listener.onDvirRemoved(dvir);
                        }
                        return true;
                    });
                    popup.getMenu().findItem(AppResources.ViewIds.remove).setEnabled(!daily.isCertified() && !(dvir.getStatus() == DvirStatus.CERTIFIED));
                    popup.getMenu().findItem(AppResources.ViewIds.email).setEnabled(dvir.getStatus() == DvirStatus.CERTIFIED);
                    popup.show();
                });
            }

            // Inserted at index 1, the position the removal above expects on the next bind.
            dvirContentLayout.addView(overallDvir, 1);
            dvirContentLayout.postInvalidate();
        }

        /**
         * A vertical, full-width container that holds one inflated row per DVIR.
         */
        private LinearLayout createDvirContainer() {
            LinearLayout container = new LinearLayout(activity);
            container.setGravity(Gravity.CENTER);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            return container;
        }

        /**
         * Shrinks or grows expandableContent by setting its height each frame: from 400 to 0, a
         * time of 0.5 gives 200. At 0 or below the view becomes GONE so a closed card takes no
         * space. The height stays fixed afterward, which is why the header click resets the layout
         * params before expanding.
         */
        class HeightAnimation extends Animation {
            private final int startHeight;
            private final int heightDelta;

            HeightAnimation(int fromHeight, int toHeight) {
                startHeight = fromHeight;
                heightDelta = toHeight - fromHeight;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int newHeight = (int) (startHeight + heightDelta * interpolatedTime);
                expandableContent.getLayoutParams().height = newHeight;
                expandableContent.setVisibility(newHeight <= 0 ? View.GONE : View.VISIBLE);
                expandableContent.requestLayout();

                Rect scrollBounds = new Rect();
                Point globalOffset = new Point();

                expandableContent.getGlobalVisibleRect(scrollBounds, globalOffset);
            }

            /**
             * Returning true tells the framework that the animation changes the view's size.
             */
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        }
    }

    /**
     * Per-row state that outlives recycled holders. New items are collapsed, unselected and on the
     * grid tab. The DVIR and violation lists start empty, so binding can call size() without a
     * null check; the setters keep whatever list reference they are given.
     */
    static class DailyLogItem {
        private boolean expanded;
        private boolean selected;
        private int tab = 0;
        private List<Dvir> dvirs = new ArrayList<>();
        private List<IDriverViolation> violations = new ArrayList<>();
        private IDriverDaily daily;

        DailyLogItem(IDriverDaily daily) {
            this.daily = daily;
        }

        public LocalDate getDate() {
            return this.daily.getLogDate();
        }

        IDriverDaily getDaily() {
            return this.daily;
        }

        public int getTab() {
            return this.tab;
        }

        public void setTab(int tab) {
            this.tab = tab;
        }

        void setDaily(IDriverDaily daily) {
            this.daily = daily;
        }

        public boolean isExpanded() {
            return this.expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public List<Dvir> getDvirs() {
            return dvirs;
        }

        public void setDvirs(List<Dvir> dvirs) {
            this.dvirs = dvirs;
        }

        public List<IDriverViolation> getViolations() {
            return violations;
        }

        public void setViolations(List<IDriverViolation> violations) {
            this.violations = violations;
        }

    }

    /**
     * onLogChanged fires when a certified log's selection is toggled and whenever bindHeader
     * clears an uncertified log's selection. onDvirRemoved fires from the DVIR overflow menu.
     */
    interface LogListener {
        void onLogChanged(DailyLogItem dailyLogItem);

        void onDvirRemoved(Dvir dvir);
    }

}
