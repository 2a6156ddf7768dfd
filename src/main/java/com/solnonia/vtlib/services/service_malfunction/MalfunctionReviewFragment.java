/*
 * Lists malfunction and diagnostic events for one day of the current asset and pages backward or
 * forward a day at a time. The selected date is the shared state: the arrow listener changes it,
 * refresh restarts the loader and updates the label and forward arrow, and onCreateLoader turns it
 * into a query over the HOS day bounds. Loaded cursors go to the inner adapter, which reads each
 * row through the malfunction DAO. The date survives recreation through the saved instance state.
 */
package com.solnonia.vtlib.services.service_malfunction;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.certify.SingleClickListener;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class MalfunctionReviewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LIST_VIEW_LOADER = 1;

    private MalfunctionAdapter adapter;
    private TextView dateLabel;
    private ImageButton nextButton;
    /**
     * Day being shown; it starts at today and the click listener never moves it past today.
     */
    private LocalDate date = LocalDate.now();
    private AppPreferences preferences;
    private EldMalfunctionDao malfunctionReader;
    private AssetDbHelper assetStore;

    public static MalfunctionReviewFragment newInstance() {
        MalfunctionReviewFragment frag = new MalfunctionReviewFragment();
        frag.setArguments(new Bundle());
        return frag;
    }

    /**
     * Dependencies are taken from the application component on attach, so they are set before
     * onCreateView starts the loader and builds the adapter that read them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        malfunctionReader = getApplicationComponent().getEldMalfunctionDao();
        assetStore = getApplicationComponent().getAssetDbHelper();
        preferences = getApplicationComponent().getPreferencesManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // LocalDate.toString gives yyyy-MM-dd text, which onCreateView parses back with the
        // LocalDate string constructor.
        outState.putString("DATE", date.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this, recreating the view would reset the list to today.
        if (savedInstanceState != null && savedInstanceState.getString("DATE") != null) {
            date = new LocalDate(savedInstanceState.getString("DATE"));
        }

        View view = inflater.inflate(AppResources.Layout.fragment_malfunction_review, container, false);
        // The adapter starts with no cursor, and rows appear once onLoadFinished passes it the
        // loaded cursor.
        adapter = new MalfunctionAdapter(getActivity(), null);
        ListView listView = (ListView) view.findViewById(AppResources.ViewIds.list);
        listView.setAdapter(this.adapter);

        dateLabel = (TextView) view.findViewById(AppResources.ViewIds.viewLogDateTV);
        view.findViewById(AppResources.ViewIds.viewLogLeftArrowIB).setOnClickListener(clickListener);

        nextButton = (ImageButton) view.findViewById(AppResources.ViewIds.viewLogRightArrowIB);
        nextButton.setOnClickListener(clickListener);

        // refresh restarts the same loader id at once and also sets the date label and the forward
        // arrow's state.
        getLoaderManager().initLoader(LIST_VIEW_LOADER, null, this);
        refresh();

        return view;
    }

    /**
     * Runs after every date change; the forward arrow is disabled while today is shown.
     */
    private void refresh() {
        getLoaderManager().restartLoader(LIST_VIEW_LOADER, null, this);

        dateLabel.setText(TimeUtils.formatDate(date));

        if (date.isEqual(LocalDate.now())) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }

    }

    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            if (v.getId() == AppResources.ViewIds.viewLogLeftArrowIB) { //Previous day
                date = date.minusDays(1);
            } else if (v.getId() == AppResources.ViewIds.viewLogRightArrowIB) { //Next day...unless it is today
                date = date.plusDays(1);
                // Clamps to today: stepping forward from today gives tomorrow, which is after
                // today and is reset.
                if (date.isAfter(LocalDate.now())) {
                    date = LocalDate.now();
                }
            }

            refresh();
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        if (loaderId != LIST_VIEW_LOADER) {
            return null;
        }

        Long assetId = preferences.getAssetId();
        // The clauses are joined with "and", and only the first allows events from other users,
        // for the unidentified-driver diagnostic type. That type is written into the SQL text,
        // while the other values bind to the ? placeholders, so selArgs must keep the same order
        // as these clauses.
        String[] selParts = new String[]{
                "(user_id==? OR event_type=='" + EventType.DiagUnidentified + "')",
                "asset_id==?",
                "begin_timestamp>=?",
                "begin_timestamp<=?"
        };

        // The window starts at the HOS daily record's start rather than at midnight. Both bounds
        // are inclusive, so a row that begins exactly at endOfDay matches this day and the next
        // one.
        DateTime startOfDay = getHosAlgorithm().getDailyForDate(date).getStartDateTime();
        DateTime endOfDay = startOfDay.plusDays(1);

        String[] selArgs = new String[]{
                String.valueOf(getUserServerId()),
                String.valueOf(assetId),
                String.valueOf(startOfDay.getMillis()), //From timestamp comparison
                String.valueOf(endOfDay.getMillis()) //To timestamp comparison
        };

        // A null projection returns every column for fromCursor to read, and rows come back
        // ordered by begin time.
        return new CursorLoader(getActivity(), VtContract.EldMalfunction2.CONTENT_URI, null,
                TextUtils.join(" and ", selParts), selArgs, "begin_timestamp");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    /**
     * CursorAdapter.changeCursor closes the cursor it replaces.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        this.adapter.changeCursor(cursor);
    }


    @Override
    public void onLoaderReset(Loader loader) {
        this.adapter.changeCursor(null);
    }

    private class MalfunctionAdapter extends CursorAdapter {
        /**
         * Chosen by row position modulo 2: row 0 uses the first entry and row 1 the second.
         */
        private int[] rowColors = new int[]{
                AppResources.DrawableIds.list_view_even_row,
                AppResources.DrawableIds.list_view_odd_row
        };

        MalfunctionAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0); //flags=0 means no content observer
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(AppResources.Layout.list_row_malfunciton_review, viewGroup, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            boolean is24h = DateFormat.is24HourFormat(context);

            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                holder = new ViewHolder(v);
            }

            //Alternate between even and odd row backgrounds
            v.setBackgroundResource(rowColors[cursor.getPosition() % 2]);

            EldMalfunction li = malfunctionReader.fromCursor(cursor);

            // Worked out again for each row from the current date, and used only to decide whether
            // the end time needs a date.
            final DateTime startOfDay = getHosAlgorithm().getDailyForDate(date).getStartDateTime();

            DateTime endTimestamp = li.getEndTimestamp();
            DateTime to;
            // An event with no end is measured up to now, so its duration grows each time the row
            // is bound, while its end column stays empty.
            if (endTimestamp != null) {
                to = endTimestamp;
            } else {
                to = DateTime.now();
            }

            // Last millisecond of the shown day; a day starting at 00:00 gives 23:59:59.999 of
            // that day.
            DateTime endOfDay = startOfDay.plusDays(1).minus(1);

            Duration duration = new Duration(li.getBeginTimestamp(), to);

            String type = DeviceUtils.getEventLabel(context, li.getEventType().getLabelKey(), li.getEventType().getLabel());
            holder.eventType.setText(type);

            long assetId = li.getVehicleAssetId();
            // The lookup uses the local asset id, and when no asset is found the column is left
            // blank.
            IAsset asset = assetStore.findById(assetId);

            holder.assetId.setText(asset != null ? String.valueOf(asset.getServerId()) : "");
            holder.userId.setText(String.valueOf(li.getUserServerId()));
            holder.startTime.setText(TimeUtils.formatTimeWithSeconds(li.getBeginTimestamp(), is24h));

            String toText;
            if (endTimestamp != null) {
                //Show the date too when the event ends after the displayed day
                if (endTimestamp.isAfter(endOfDay)) {
                    // Both a 12-hour pattern with an AM/PM marker and a 24-hour pattern are
                    // passed, together with the device's 24-hour setting.
                    toText = TimeUtils.formatWithPatterns("MM/dd/yy hh:mm:ss a", "MM/dd/yy HH:mm:ss", endTimestamp, is24h);
                } else {
                    toText = TimeUtils.formatTimeWithSeconds(endTimestamp, is24h);
                }
            } else {
                toText = "";
            }

            holder.endTime.setText(toText);

            holder.duration.setText(TimeUtils.formatDurationHoursMinutes(duration));
        }

        private class ViewHolder {
            @SuppressWarnings("unused")
            TextView eventType, assetId, userId, startTime, endTime, duration;

            public ViewHolder(View view) {
                eventType = (TextView) view.findViewById(AppResources.ViewIds.tv_event_type);
                assetId = (TextView) view.findViewById(AppResources.ViewIds.tv_asset_id);
                userId = (TextView) view.findViewById(AppResources.ViewIds.tv_user_id);
                startTime = (TextView) view.findViewById(AppResources.ViewIds.tv_start_time);
                endTime = (TextView) view.findViewById(AppResources.ViewIds.tv_end_time);
                duration = (TextView) view.findViewById(AppResources.ViewIds.viewLogDurationTv);
            }
        }

    }
}
