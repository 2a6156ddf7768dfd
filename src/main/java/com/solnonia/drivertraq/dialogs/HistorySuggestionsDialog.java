/*
 * Shows a two-tab dialog for claiming unassigned logs. One tab lists unidentified driving periods
 * built from the last vehicle's history; the other lists change-requested log edits for the user.
 * reloadData refills the two field lists in place, and the adapters hold those same list objects,
 * so the rows follow after each notifyDataSetChanged. Reloads are triggered by dialog creation, by
 * a content observer on the driver-history URI that is active between onResume and onPause, and by
 * Placeholder events on the event bus, which is registered in onCreate and unregistered on
 * dismiss. Tapping a row checks the offline driving rule and opens AcceptHistoryDialog, and the
 * combined count is posted as a CountHolder.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hvat.main_activity_drawer.CountHolder;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.events.Placeholder;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.RankedItem;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Interval;

public class HistorySuggestionsDialog extends BaseDialogFragment {
    private ContentResolver contentResolver;
    private DismissListener listener;
    private ListView logEditsList;
    private ListView suggestionsList;
    private TextView tipsView;
    private TextView totalDistanceView;
    private TextView unidentifiedHourView;
    /**
     * Holds driving/off-duty pairs in that order, two entries per row, so its size is always even;
     * drivingAdapter reads this same list object.
     */
    private List<IDriverHistory> unidentifiedHistory = new ArrayList<>();
    /**
     * Change-requested records after filtering, one row each; logEditsAdapter reads this same list
     * object.
     */
    private List<IDriverHistory> logEditHistory = new ArrayList<>();
    private SuggestionAdapter drivingAdapter;
    private LogEditsAdapter logEditsAdapter;
    private TextView logEditsCountView;
    private LinearLayout logEditsLayout;
    private View logEditsLine;
    private TextView emptyView;
    private LinearLayout unassignedHourLayout;
    private IHosAlgorithm hosAlgorithm;
    private List<Object> pendingItems = new ArrayList<>();
    private List<IDriverHos> driverHosList;
    private AppPreferences preferences;
    private AssetManager timeKeeper;
    private DriverHistoryDao driverHistoryRepo;
    private List<Long> historyIds = new ArrayList<>();
    private long currentDriverId;
    private View unidentifiedHourLine;
    private View receivingDataView;
    /**
     * Remembers the active tab so that reloadData restores the matching list's visibility and
     * empty view rather than resetting to the first tab.
     */
    private boolean logEditsSelected = false;
    private ContentObserver driverHosObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards a null URI, which fails the equality check below, so
            // only changes reported with exactly the DriverHistory2 content URI cause a reload.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (VtContract.DriverHistory2.CONTENT_URI.equals(uri)) {
                reloadData();
            }
        }
    };
    public static DateTime defaultStartDate = TimeUtils.parseIsoDateTime(DateTime.now().minusDays(8));

    public static HistorySuggestionsDialog newInstance() {
        return new HistorySuggestionsDialog();
    }

    /**
     * Separate from the base class's OnDismissListener setter. On dismiss both fire, the base
     * listener first because onDismiss calls super before this one.
     */
    public void setDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // getAppContext is only set by super.onAttach, so the super call must stay first.
        contentResolver = getAppContext().getContentResolver();
        preferences = getApplicationComponent().getPreferencesManager();
        driverHistoryRepo = getApplicationComponent().getDriverHistoryDao();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeKeeper = getApplicationComponent().getAssetManager();

        // Paired with the unregister in onDismiss. Registering here means Placeholder events are
        // delivered for the dialog's whole shown life.
        EventBus.getDefault().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int themeRes = preferences.getThemeResId();
        // Inflating through the preference theme gives the dialog and its rows, which use the same
        // inflater, the user's chosen theme.
        Context themedContext = new ContextThemeWrapper(getActivity(), themeRes);
        LayoutInflater themedInflater = LayoutInflater.from(themedContext);
        View view = themedInflater.inflate(R.layout.dialog_view_history_suggestions, null);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        logEditsList = (ListView) view.findViewById(R.id.log_edits_list);
        suggestionsList = (ListView) view.findViewById(android.R.id.list);
        logEditsLine = view.findViewById(R.id.log_edits_line);
        logEditsCountView = (TextView) view.findViewById(R.id.log_edits);
        logEditsLayout = (LinearLayout) view.findViewById(R.id.log_edits_layout);
        unidentifiedHourLine = view.findViewById(R.id.unidentified_hour_line);
        unidentifiedHourView = (TextView) view.findViewById(R.id.unidentified_hour);
        unassignedHourLayout = (LinearLayout) view.findViewById(R.id.unassigned_hour_layout);
        receivingDataView = view.findViewById(R.id.ll_receiving_data);

        final TextView logEventOriginView = (TextView) view.findViewById(R.id.listViewFromTV);

        // Unidentified-driving tab: highlights this tab, dims the other, swaps which list is
        // visible and records the choice for reloadData.
        unassignedHourLayout.setOnClickListener(v -> {
            logEditsCountView.setTextColor(getResources().getColor(R.color.common_7a8b99));
            logEditsLine.setVisibility(View.INVISIBLE);
            unidentifiedHourView.setTextColor(getResources().getColor(R.color.common_color_45adff));
            unidentifiedHourLine.setVisibility(View.VISIBLE);
            suggestionsList.setVisibility(View.VISIBLE);
            logEditsList.setVisibility(View.GONE);
            logEditsSelected = false;

            // Both lists share one empty view, so its visibility is set from the selected tab's
            // list rather than left to the ListView.
            if (unidentifiedHistory.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            // The shared column header shows duration for driving pairs and origin for log edits,
            // matching what each adapter writes into that column.
            logEventOriginView.setText("Duration");
        });

        logEditsLayout.setOnClickListener(v -> {
            unidentifiedHourView.setTextColor(getResources().getColor(R.color.common_7a8b99));
            unidentifiedHourLine.setVisibility(View.INVISIBLE);
            logEditsCountView.setTextColor(getResources().getColor(R.color.common_color_45adff));
            logEditsLine.setVisibility(View.VISIBLE);
            logEditsList.setVisibility(View.VISIBLE);
            suggestionsList.setVisibility(View.GONE);
            logEditsSelected = true;

            if (logEditHistory.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            logEventOriginView.setText("Origin");
        });

        totalDistanceView = (TextView) view.findViewById(R.id.show_total_distance);
        tipsView = (TextView) view.findViewById(R.id.tips);

        // The adapters are given the field lists themselves, so clearing and refilling those lists
        // is what updates the rows.
        drivingAdapter = new SuggestionAdapter(getActivity(), 0, unidentifiedHistory, themedInflater);
        logEditsAdapter = new LogEditsAdapter(getActivity(), 0, logEditHistory, themedInflater);
        suggestionsList.setAdapter(drivingAdapter);
        suggestionsList.setEmptyView(view.findViewById(android.R.id.empty));
        logEditsList.setAdapter(logEditsAdapter);
        logEditsList.setEmptyView(view.findViewById(android.R.id.empty));

        // Compared with each log edit's owner in LogEditsAdapter to decide whether the duration
        // lookup runs.
        currentDriverId = getAppState().getAccountSession().getPreferences().getUserServerId();

        // Must come after the adapters and views are bound, because reloadData notifies the
        // adapters and writes to the count and empty views.
        reloadData();

        TextView title = DeviceUtils.createTitleView(getActivity(), R.color.title_bar_text_color, R.color.title_bar_color, "Claim Unassigned Logs", 19);

        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());

        // The receiving-data indicator is shown while vehicle-bus data is enabled and is hidden by
        // the first Placeholder event.
        if (VtApplication.getInstance().getAppComponent().getSessionManager().isVbusDataEnabled()) {
            receivingDataView.setVisibility(View.VISIBLE);

        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Large)
                .setView(view)
                .setCustomTitle(title)
                .create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();

        if (d == null) {
            return;
        }

        LayoutParams lp = d.getWindow().getAttributes();
        WindowManager wm = getActivity().getWindowManager();

        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(m);

        int maxHeightPixels = m.heightPixels;
        int maxHeightDp = DeviceUtils.dpToPx(400);

        // Landscape uses five sixths of the screen height, for example 1080 px gives 900 px.
        // Portrait uses a fixed 400 dp converted to pixels.
        lp.height = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? maxHeightPixels * 5 / 6 : maxHeightDp;
        d.getWindow().setAttributes(lp);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and removed in onPause, so no reload runs while the dialog
        // is in the background.
        contentResolver.registerContentObserver(VtContract.DriverHistory2.CONTENT_URI, false, driverHosObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        contentResolver.unregisterContentObserver(driverHosObserver);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            // The flag is true when at least one driving/off-duty pair remains, since
            // drivingAdapter counts pairs.
            listener.onDismissed(dialog, drivingAdapter.getCount() > 0);
        }

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Placeholder placeholder) {
        // A Placeholder event means data has arrived, so the indicator is hidden before the lists
        // are rebuilt.
        receivingDataView.setVisibility(View.GONE);

        reloadData();
    }

    private void reloadData() {
        // Cleared in place rather than replaced, keeping the adapters' references to these lists
        // valid.
        logEditHistory.clear();
        unidentifiedHistory.clear();

        logEditHistory.addAll(driverHistoryRepo.findChangeRequested(getUserId()));

        if (logEditHistory.size() > 0) {
            // Filtered with the false flag, while driving events below use true. The result
            // replaces the list's contents but not the list object.
            List<IDriverHistory> filteredEdits = new ArrayList<>(DeviceUtils.filterHistory(logEditHistory, getUserPreferences().getUserServerId(), false));
            logEditHistory.clear();
            logEditHistory.addAll(filteredEdits);
        }

        logEditsAdapter.notifyDataSetChanged();

        int logEditsCount = logEditHistory.size();
        // The tab label shows the filtered count, for example "Log Edits (3)".
        logEditsCountView.setText("Log Edits (" + logEditsCount +")");

        // Without a last vehicle asset id, no unidentified driving is listed at all.
        Long driverId = preferences.getLastVehicleAssetId();

        List<IDriverHistory> localHistory;

        if (driverId != null) {
            timeKeeper.setActiveVehicle(driverId);

            // The driving events found for that id are then filtered for the current user's server
            // id before pairing.
            localHistory = driverHistoryRepo.findDrivingEvents(driverId, getAppState(), true);

            if (localHistory.size() > 0) {
                localHistory = DeviceUtils.filterHistory(localHistory, getUserPreferences().getUserServerId(), true);
            }

            List<IDriverHistory> localHistoryPair = new ArrayList<>();

            // Pair each off-duty event with the driving event that follows it
            for (int i = 0; i < localHistory.size() - 1; i++) {
                // Only transitions whose off-duty event is at or before the asset connect time are
                // paired; later ones are skipped.
                if (!localHistory.get(i).getEventTime().isAfter(VbusDataCache.getAssetConnectTime())) {
                    if ((localHistory.get(i).getEventType() == EventType.OffDuty && localHistory.get(i + 1).getEventType() == EventType.Driving)) {
                        IDriverHistory driverHistory = localHistory.get(i + 1);

                        // Newest first (event_time DESC): the off-duty record ends the driving
                        // record after it, which keeps its own start time and id.

                        localHistoryPair.add(driverHistory);
                        localHistoryPair.add(localHistory.get(i));
                    }
                }
            }

            unidentifiedHistory.addAll(localHistoryPair);
        }

        hosAlgorithm = getAppState().getAccountSession().getHosAlgorithm();

        if (hosAlgorithm != null) {
            driverHosList = hosAlgorithm.getHosList();

            // With fewer than two HOS entries while the repository still holds records for the
            // account user, the session is flagged for a refresh.
            if (driverHosList.size() < 2 && driverHistoryRepo.findAllByUser(getAppState().getAccountSession().getPreferences().getUserServerId()).size() > 0) {
                getAppState().setRefreshRequired(true);
            }
        }

        drivingAdapter.notifyDataSetChanged();

        // The empty view follows whichever tab is selected, matching the tab click handlers.
        if ((logEditsSelected ? logEditHistory : unidentifiedHistory).size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        // Two entries make one driving period, so six entries show "Unidentified Driving (3)".
        int unidentifiedHourCount = unidentifiedHistory.size() / 2;

        unidentifiedHourView.setText("Unidentified Driving (" + unidentifiedHourCount + ")");

        if (logEditsSelected) {
            logEditsList.setVisibility(View.VISIBLE);
            suggestionsList.setVisibility(View.GONE);
        } else {
            logEditsList.setVisibility(View.GONE);
            suggestionsList.setVisibility(View.VISIBLE);
        }

        // The posted total is edits plus driving periods, for example 3 edits and 4 paired entries
        // give 5.
        EventBus.getDefault().post(new CountHolder(logEditsCount + unidentifiedHourCount));
    }

    /**
     * Rejects the claim only when the session is offline, the event is driving and it starts after
     * the algorithm's previous driver HOS event. An error dialog is shown in that case.
     */
    private boolean canAcceptSuggestion(IDriverHistory suggestion) {
        IDriverHistory prevHos = getHosContainer().getAlgorithm().getPreviousDriverHos();

        if (!getUserSession().isOnline() && suggestion.getEventType() == EventType.Driving && suggestion.getEventTime().isAfter(prevHos.getEventTime())) {
            ErrorDialog
                    .newInstance(getString(R.string.es_error_not_primary_driver))
                    .show(getFragmentManager(), "ErrorNotPrimary");

            return false;
        }

        return true;
    }

    /**
     * Renders each driving/off-duty pair as one row, with the off-duty time closing the driving
     * period.
     */
    private class SuggestionAdapter extends BaseAdapter {
        private List<IDriverHistory> suggestions = new ArrayList<>();
        private LayoutInflater inflater;

        public SuggestionAdapter(Context context, int resource, List<IDriverHistory> data, LayoutInflater inflater) {
            this.inflater = inflater;
            this.suggestions = data;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // Rows count pairs, so a list of six entries gives three rows.
            return suggestions.size() / 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = suggestions.get(position);

            if (item instanceof RankedItem) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row n reads entries 2n and 2n + 1, for example row 1 uses indices 2 and 3: the
            // driving event and the off-duty event that ends it.
            IDriverHistory suggestion = suggestions.get(position * 2);

            SuggestionViewHolder eventViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_view_history_suggestions_list_row, parent, false);
                eventViewHolder = new SuggestionViewHolder(convertView);
                convertView.setTag(eventViewHolder);
            } else {
                eventViewHolder = (SuggestionViewHolder) convertView.getTag();
            }

            String status = DeviceUtils.wrapLabel(
                    DeviceUtils.getLocalizedLabel(
                            getAppContext(),
                            suggestion.getEventType().getLabelKey(),
                            suggestion.getEventType().getLabel()
                    ));

            String displayDateTimeStart = TimeUtils.formatShortTime(suggestion.getEventTime(), false);

            eventViewHolder.eventTypeView.setText(status);
            eventViewHolder.eventTypeView.setBackgroundResource(DeviceUtils.getEventTypeBackground(suggestion.getEventType()));
            eventViewHolder.startTimeView.setText(displayDateTimeStart);

            IDriverHistory nextHistoryItem = suggestions.get(position * 2 + 1);

            DateTime startTime = suggestion.getEventTime();
            // With no closing entry the driving event's own end time is used instead.
            DateTime endTime = nextHistoryItem == null ? suggestion.getEventEndTime() : nextHistoryItem.getEventTime();

            String duration = "0h";

            // Driving at 08:00 ending at 10:30 gives 9,000,000 ms for formatDuration. An equal or
            // earlier end leaves the "0h" default.
            if (!endTime.equals(startTime) && !endTime.isBefore(startTime)) {
                Interval interval = new Interval(startTime, endTime);

                duration = DeviceUtils.formatDuration(interval.toDurationMillis());
            }

            eventViewHolder.durationView.setText(duration);
            eventViewHolder.dateView.setText(
                    suggestion.getEventTime().toString("MMM dd, YYYY"));

            eventViewHolder.rowView.setOnClickListener(view -> {
                // The pair's closing entry is handed on with the driving event so the accept
                // dialog knows where the period ends.
                if (canAcceptSuggestion(suggestion)) {
                    AcceptHistoryDialog.newInstance(
                            suggestion,
                            AcceptHistoryDialog.HistoryChangeType.ACCEPT,
                            true,
                            nextHistoryItem)
                            .show(getActivity().getFragmentManager(), "EditSuggestionAccept");
                }
            });

            return convertView;
        }

        private class SuggestionViewHolder {
            TextView dateView;
            TextView durationView;
            TextView eventTypeView;
            TextView startTimeView;
            View rowView;

            public SuggestionViewHolder(View view) {
                eventTypeView = (TextView) view.findViewById(R.id.listViewEventTypeTV);
                startTimeView = (TextView) view.findViewById(R.id.listViewStartTimeTV);
                dateView = (TextView) view.findViewById(R.id.duration);
                durationView = (TextView) view.findViewById(R.id.listViewFromTV);
                rowView = view;
            }
        }
    }

    /**
     * Renders one row per change-requested record, showing its status, start time, date and who it
     * came from.
     */
    private class LogEditsAdapter extends BaseAdapter {
        private List<IDriverHistory> logEdits = new ArrayList<>();
        private LayoutInflater inflater;

        public LogEditsAdapter(Context context, int resource, List<IDriverHistory> data, LayoutInflater inflater) {
            this.inflater = inflater;
            this.logEdits = data;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return logEdits.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = logEdits.get(position);

            if (item instanceof RankedItem) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            Object item = logEdits.get(position);
            IDriverHistory logEvent = (IDriverHistory) item;
            long logEventId = logEvent.getLocalId();

            if (type == 0) {
                LogEditsAdapter.VehicleViewHolder vehicleViewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.pending_request_vehicle_item, parent, false);
                    vehicleViewHolder = new LogEditsAdapter.VehicleViewHolder(convertView);

                    convertView.setTag(vehicleViewHolder);
                } else {
                    vehicleViewHolder = (LogEditsAdapter.VehicleViewHolder) convertView.getTag();
                }

                RankedItem vehicle = (RankedItem) item;

                String vin = vehicle.name;
                // A VIN with a leading dash has it removed, so "-1ABC" is shown as "1ABC".
                String formattedVin = !TextUtils.isEmpty(vin) && vin.startsWith("-") ? vin.substring(1, vin.length()) : vin;

                vehicleViewHolder.vinView.setText("VIN: " + formattedVin);
                vehicleViewHolder.vehicleNameView.setText("Vehicle: " + vehicle.description);

                return convertView;
            }

            LogEditsAdapter.EventViewHolder eventViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_view_history_suggestions_list_row, parent, false);
                eventViewHolder = new LogEditsAdapter.EventViewHolder(convertView);

                convertView.setTag(eventViewHolder);
            } else {
                eventViewHolder = (LogEditsAdapter.EventViewHolder) convertView.getTag();
            }

            String statusAccepted = DeviceUtils.wrapLabel(DeviceUtils.getLocalizedLabel(
                    getAppContext(),
                    logEvent.getEventType().getLabelKey(),
                    logEvent.getEventType().getLabel()
            ));

            String displayDateTimeStart = TimeUtils.formatShortTime(logEvent.getEventTime(), false);

            eventViewHolder.eventTypeView.setText(statusAccepted);
            eventViewHolder.eventTypeView.setBackgroundResource(DeviceUtils.getEventTypeBackground(logEvent.getEventType()));
            eventViewHolder.startTimeView.setText(displayDateTimeStart);

            if (hosAlgorithm != null && (currentDriverId == logEvent.getUserServerId()
                    || hosAlgorithm.getDriverHosList(logEvent.getUuid()).size() > 0)) {

                driverHosList = hosAlgorithm.getHosList();

                int index = HosHistoryUtils.Companion.findNextIndexAfter(driverHosList, logEvent.getEventTime(), true);
                IDriverHistory nextHistoryItem = index < 0 ? null : (IDriverHistory) driverHosList.get(index);

                DateTime startTime = logEvent.getEventTime();
                DateTime endTime = nextHistoryItem == null ? logEvent.getEventEndTime() : nextHistoryItem.getEventTime();

                if (!endTime.equals(startTime) && !endTime.isBefore(startTime)) {
                    Interval interval = new Interval(startTime, endTime);
                    interval.toDurationMillis();
                }
            }
            // The origin label is decided from the stored record, not from the listed object.
            long driverId = getAppState().getAccountSession().getPreferences().getUserServerId();

            // The stored record is looked up by the localId value of the listed event.
            IDriverHistory history = (IDriverHistory) driverHistoryRepo.findById(logEventId);

            RecordOrigin origin = history.getRecordOrigin();

            // A record owned by the account user, or one whose uuid has driver HOS entries, is
            // labelled unidentified. Otherwise edit requests are labelled personnel and
            // driver-originated records co-driver.
            if (driverId == history.getUserServerId()
                    || (getAppState().getAccountSession().getHosAlgorithm() != null
                    && getAppState().getAccountSession().getHosAlgorithm().getDriverHosList(history.getUuid()).size() > 0)) {
                eventViewHolder.originView.setText(getString(R.string.unidentified));
            } else {
                if (origin == RecordOrigin.EditRequest) {
                    eventViewHolder.originView.setText(getString(R.string.personnel));
                } else if (origin == RecordOrigin.Driver) {
                    eventViewHolder.originView.setText(getString(R.string.co_driver));
                }
            }

            eventViewHolder.dateView.setText(
                    logEvent.getEventTime().toString("MMM dd, YYYY"));

            // The log event is passed both as the item to accept and as its closing entry.
            eventViewHolder.rowView.setOnClickListener(view -> {
                if (canAcceptSuggestion(logEvent)) {
                    AcceptHistoryDialog.newInstance(
                            logEvent,
                            AcceptHistoryDialog.HistoryChangeType.ACCEPT,
                            true,
                            logEvent)
                            .show(getActivity().getFragmentManager(), "EditSuggestionAccept");
                }
            });

            return convertView;
        }

        private class EventViewHolder {
            TextView dateView;
            TextView originView;
            TextView eventTypeView;
            TextView startTimeView;
            View rowView;

            public EventViewHolder(View view) {
                eventTypeView = (TextView) view.findViewById(R.id.listViewEventTypeTV);
                startTimeView = (TextView) view.findViewById(R.id.listViewStartTimeTV);
                dateView = (TextView) view.findViewById(R.id.duration);
                originView = (TextView) view.findViewById(R.id.listViewFromTV);
                rowView = view;
            }
        }

        private class VehicleViewHolder {
            TextView vehicleNameView;
            TextView vinView;

            public VehicleViewHolder(View view) {
                vehicleNameView = (TextView) view.findViewById(R.id.vehicle_name);
                vinView = (TextView) view.findViewById(R.id.vin_name);
            }
        }
    }

    /**
     * Told on dismissal whether any unidentified driving pairs are still listed.
     */
    public interface DismissListener {
        void onDismissed(DialogInterface dialog, boolean userHasDrivingSuggestions);
    }
}
