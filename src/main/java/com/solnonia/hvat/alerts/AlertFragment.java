/*
 * Shows a list of asset alert events loaded by a CursorLoader from the asset event content URI,
 * limited to a date window, optionally limited to asset names starting with typed text, and sorted
 * by a column the user picks. Each change of filter text, sort header or data-date preference
 * restarts loader 0, which rebuilds the selection and sort order from assetNameFilter, sortColumn
 * and sortDirection. While the fragment is resumed, a Handler loop requests an incremental asset
 * event sync at the preference interval. A local broadcast receiver switches the empty-list text
 * and the refresh spinner as those syncs start and end. Sort state is saved in private shared
 * preferences on pause and read back when the view is created.
 */
package com.solnonia.hvat.alerts;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.AppResources.DrawableIds;
import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.model.impl.AssetEvent;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.AssetEventDbAdapter;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseListFragment;
import com.solnonia.vtlib.util.DateRequestFormatter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Acts as its own loader callbacks, refresh Handler callback, filter TextWatcher and header click
 * listener, so each of those is registered with this instance.
 */
public class AlertFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks, Handler.Callback,
        TextWatcher, View.OnClickListener {

  private SyncManager syncManager;

  private AssetEventDbAdapter assetEventMapper;

  /**
   * Starts with no cursor; onLoadFinished and onLoaderReset swap its cursor.
   */
  private AlertCursorAdapter adapter;
  private TextView emptyText;
  /**
   * Typing here sets assetNameFilter through onTextChanged, but only while resumed, because the
   * watcher is added in onResume and removed in onPause.
   */
  private EditText filterText;
  /**
   * updateSortArrows resets the four arrow views and marks one of them; a click on an arrow acts
   * like a click on its header button.
   */
  private View assetArrow;
  private View dateArrow;
  private View zoneArrow;
  private View directionArrow;
  private TextView selectedDateText;
  /**
   * Null until onCreateOptionsMenu runs, so showLoading and showNoAlerts check for it.
   */
  private Menu menu;
  /**
   * Null means no name filter; otherwise it is the prefix for a LIKE clause in onCreateLoader.
   */
  private String assetNameFilter;
  /**
   * When set by onClick, it is one of asset_name, date, zone_name or zone_dir, and it is pasted
   * directly into the loader's sort order.
   */
  private String sortColumn;
  /**
   * Expected to be ASC or DESC; updateSortArrows treats any other value as DESC, and
   * reverseSortOrder turns it into ASC.
   */
  private String sortDirection;
  /**
   * Carries the periodic refresh: scheduleRefresh posts message 0 and handleMessage posts it
   * again.
   */
  private Handler handler = new Handler(this);

  /**
   * Registered only between onResume and onPause.
   */
  private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts for other object types are ignored; only asset event syncs or all-object syncs
      // affect this screen.
      String syncType = intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE");
      if (!SyncObjectType.ASSET_EVENT.getKey().equalsIgnoreCase(syncType) && !SyncObjectType.ALL.getKey().equalsIgnoreCase(syncType)) {
        return;
      }

      switch (intent.getAction()) {
        // Returns early, so the date label is refreshed only when a sync ends.
        case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
          showLoading();
          return;
        // Completion, cancellation and timeout all clear the spinner, then fall through to refresh
        // the shown date.
        case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
        case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
        case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
          showNoAlerts();
          break;
      }

      // Shows today when the current-day preference is on, otherwise the chosen data date.
      DateRequestFormatter.setDateText(selectedDateText, getUserPreferences(), getUserPreferences().getUseDataDateCurrentDay()
          ? DateTime.now() : getUserPreferences().getDataDate());
    }
  };

  /**
   * The arguments bundle is empty; the fragment reads nothing from it.
   */
  public static AlertFragment newInstance() {
    Bundle args = new Bundle();
    AlertFragment fragment = new AlertFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fetched here because onCreateView uses syncManager right away.
    syncManager = getApplicationComponent().getSyncManager();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(Layout.alert_fragment, container, false);


    // Restore prefs
    SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);

    // The defaults sort newest first by date on first run.
    sortDirection = prefs.getString(SORT_DIR, KEY_DATE_SORT_DIR_DEFAULT);
    sortColumn = prefs.getString(SORT_COL, KEY_DATE_SORT_COL_DEFAULT);

    emptyText = (TextView) result.findViewById(android.R.id.empty);
    filterText = (EditText) result.findViewById(ViewIds.alertFilterText);
    View assetBtn = result.findViewById(ViewIds.alert_asset);
    View dateBtn = result.findViewById(ViewIds.alert_date);
    View zoneBtn = result.findViewById(ViewIds.alert_zone);
    View dirBtn = result.findViewById(ViewIds.alert_direction);
    assetArrow = result.findViewById(ViewIds.btnAssetArrow);
    dateArrow = result.findViewById(ViewIds.btnDateArrow);
    zoneArrow = result.findViewById(ViewIds.btnZoneArrow);
    directionArrow = result.findViewById(ViewIds.btnDirectionArrow);
    assetBtn.setOnClickListener(this);
    dateBtn.setOnClickListener(this);
    zoneBtn.setOnClickListener(this);
    dirBtn.setOnClickListener(this);
    assetArrow.setOnClickListener(this);
    dateArrow.setOnClickListener(this);
    zoneArrow.setOnClickListener(this);
    directionArrow.setOnClickListener(this);
    selectedDateText = (TextView) result.findViewById(ViewIds.tvSelectedDate);
    // Needs sortColumn and sortDirection from above and the four arrow views already found.
    updateSortArrows();

    // Created with no cursor; rows appear once loader 0 finishes.
    adapter = new AlertCursorAdapter(getActivity(), null);
    setListAdapter(adapter);
    // Paired with the removal in onDestroyView, so the listener does not outlive the view.
    getUserPreferences().addUserPrefChangeListener(preferenceListener);
    setHasOptionsMenu(true);
    // Requests an incremental sync each time the view is created, separate from the periodic loop
    // that onResume starts.
    syncManager.requestAssetEventSync(SyncType.INCREMENTAL_SYNC, this.getUserSession());
    // Must be set before any bindView call, which uses it to turn cursor rows into AssetEvent
    // objects; the initLoader call just below is what leads to those calls.
    assetEventMapper = getApplicationComponent().getAssetEventDbAdapter();
    getLoaderManager().initLoader(0, null, this);

    return result;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Syncs may have started or ended while paused, so the text and spinner are set again from the
    // sync manager's pending state.
    updateLoadingState();
    filterText.addTextChangedListener(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
    filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
    filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
    filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    // Starts the periodic sync loop; cancelRefresh in onPause stops it.
    scheduleRefresh();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes the listeners added in onResume, keeping registrations balanced.
    filterText.removeTextChangedListener(this);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(SORT_DIR, sortDirection);
    editor.putString(SORT_COL, sortColumn);
    // commit writes the sort state synchronously before returning.
    editor.commit();
    // Removes every pending message, which ends the loop that handleMessage keeps alive.
    cancelRefresh();
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    getUserPreferences().removeUserPrefChangeListener(preferenceListener);
  }

  private OnUserPreferenceChangeListener preferenceListener = key -> {
    // A preference change can arrive after the fragment is detached, when getActivity would return
    // null; isAdded guards against that.
    if (isAdded()) {
      if (key.equals(getActivity().getString(StringResources.preference_application_update_interval_key))) {
        // A new interval takes effect at once, because scheduleRefresh drops the pending message
        // before posting a new one.
        scheduleRefresh();
      } else if (key.equals(getActivity().getString(StringResources.preference_data_date_key)) || key.equals(getActivity().getString(StringResources.preference_data_use_current_day_key))) {
        // A different data date changes the date window, so a sync is requested and the loader is
        // restarted to rebuild the selection.
        syncManager.requestAssetEventSync(SyncType.INCREMENTAL_SYNC, getUserSession());
        getLoaderManager().restartLoader(0, null, AlertFragment.this);
      }
    }
  };
  /**
   * Preference file name and keys for the saved sort column and direction.
   */
  private static final String PREFS = "com.solnonia.hvat.alerts.ALERT_PREFS";
  private static final String SORT_DIR = "com.solnonia.hvat.alerts.SORT_DIRECTION";
  private static final String SORT_COL = "com.solnonia.hvat.alerts.SORT_COLUMN";
  private static final String KEY_DATE_SORT_DIR_DEFAULT = "DESC";
  private static final String KEY_DATE_SORT_COL_DEFAULT = "date";


  /**
   * Each header button and its arrow map to the same column.
   */
  @Override
  public void onClick(View v) {
    String selectedColumn = "asset_name";
    int id = v.getId();
    if (id == ViewIds.alert_asset || id == ViewIds.btnAssetArrow) {
      selectedColumn = "asset_name";
    } else if (id == ViewIds.alert_date || id == ViewIds.btnDateArrow) {
      selectedColumn = "date";
    } else if (id == ViewIds.alert_zone || id == ViewIds.btnZoneArrow) {
      selectedColumn = "zone_name";
    } else if (id == ViewIds.alert_direction || id == ViewIds.btnDirectionArrow) {
      selectedColumn = "zone_dir";
    }

    // Tapping the current column flips its direction, and tapping another column starts ascending;
    // for example, from date DESC, tapping date gives date ASC, then tapping zone gives zone_name
    // ASC.
    if (selectedColumn.equals(sortColumn)) {
      // Reverse order
      sortDirection = reverseSortOrder(sortDirection);
    } else {
      // Revert to default order
      sortDirection = "ASC";
    }

    sortColumn = selectedColumn;
    updateSortArrows();
    // Restarting, rather than initLoader, makes the loader rebuild its query with the new ORDER
    // BY.
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // The tag is the AlertRowHolder set in bindView, holding the event last bound to this row.
    AlertCursorAdapter.AlertRowHolder holder = (AlertCursorAdapter.AlertRowHolder) v.getTag();
    LatLng latlng = holder.getEvent().getLatLng();
    Intent intent = new Intent(getActivity(), AssetMapActivity.class);
    // The coordinates are narrowed from double to float for the extras.
    intent.putExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LAT", (float) latlng.latitude)
            .putExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LNG", (float) latlng.longitude)
            .putExtra("com.solnonia.HVAT.Alerts.AlertActivity.HasAlertLoc", true);
    startActivity(intent);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Only kept so showLoading and showNoAlerts can swap the refresh item's action view.
    this.menu = menu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == ViewIds.menu_refresh) {
      // The spinner shows right away; the receiver clears it when the sync ends.
      showLoading();
      syncManager.requestAssetEventSync(SyncType.INCREMENTAL_SYNC, this.getUserSession());
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void scheduleRefresh() {
    // Drops any pending tick, so repeated calls from resume or an interval change leave at most
    // one message queued.
    handler.removeMessages(0);
    // The interval preference is in seconds: 60 gives 60 * 1000 = 60000 ms.
    long interval = getUserPreferences().getApplicationUpdateInterval() * DateTimeConstants.MILLIS_PER_SECOND;
    handler.sendEmptyMessageDelayed(0, interval);
  }

  private void cancelRefresh() {
    // A null token removes all callbacks and messages on this handler.
    handler.removeCallbacksAndMessages(null);
  }

  private void showLoading() {
    emptyText.setText(StringResources.alert_loading_alerts);
    // Before the menu exists there is no item to update, so only the text changes.
    MenuItem refresh = menu == null ? null : menu.findItem(ViewIds.menu_refresh);
    if (refresh != null) {
      refresh.setActionView(Layout.actionbar_indeterminate_progress);
    }
  }

  private void updateLoadingState() {
    // Picks the state by whether an asset event sync is still pending for this session.
    if (syncManager.hasPendingAssetEventSync(getUserSession())) {
      showLoading();
    } else {
      showNoAlerts();
    }
  }

  private void showNoAlerts() {
    emptyText.setText(StringResources.alert_no_alerts);
    MenuItem refresh = menu == null ? null : menu.findItem(ViewIds.menu_refresh);
    if (refresh != null) {
      refresh.setActionView(null);
    }
  }

  /**
   * All four arrows get the neutral icon first; then only the active column's arrow gets the
   * direction icon.
   */
  private void updateSortArrows() {

    assetArrow.setBackgroundResource(DrawableIds.sorting_arrow_icon);
    dateArrow.setBackgroundResource(DrawableIds.sorting_arrow_icon);
    zoneArrow.setBackgroundResource(DrawableIds.sorting_arrow_icon);
    directionArrow.setBackgroundResource(DrawableIds.sorting_arrow_icon);

    int direction;
    if (sortDirection.equals("ASC")) {
      direction = DrawableIds.sorting_arrow_asc;
    } else {
      direction = DrawableIds.sorting_arrow_desc;
    }

    View v;
    if (sortColumn.equals("asset_name")) {
      v = assetArrow;
    } else if (sortColumn.equals("date")) {
      v = dateArrow;
    } else if (sortColumn.equals("zone_name")) {
      v = zoneArrow;
    } else {
      // Any other column, including zone_dir, marks the direction arrow.
      v = directionArrow;
    }

    v.setBackgroundResource(direction);
  }

  /**
   * ASC becomes DESC; anything else becomes ASC.
   */
  private String reverseSortOrder(String sortDir) {
    if (sortDir.equals("ASC")) {
      return "DESC";
    }
    return "ASC";
  }


  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Empty text maps to null, so onCreateLoader adds no name clause.
    assetNameFilter = !TextUtils.isEmpty(s.toString()) ? s.toString() : null;
    // Each keystroke restarts the loader with the new prefix.
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  /**
   * Runs on each tick: it requests a sync and posts the next tick, so the loop repeats until
   * cancelRefresh clears the queue; returning true marks the message as handled.
   */
  @Override
  public boolean handleMessage(Message message) {
    syncManager.requestAssetEventSync(SyncType.INCREMENTAL_SYNC, getUserSession());
    long interval = getUserPreferences().getApplicationUpdateInterval() * DateTimeConstants.MILLIS_PER_SECOND;
    // Reads the interval again, so a changed preference applies from the next tick.
    handler.sendEmptyMessageDelayed(0, interval);
    return true;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    final DateTime from;
    final DateTime to;

    // Current-day mode covers seven days ending at tonight's midnight; for example, at Tuesday
    // 15:00, nowM is Wednesday 00:00 and from is the previous Wednesday 00:00, covering Wednesday
    // through Tuesday.
    if (getUserPreferences().getUseDataDateCurrentDay()) {
      DateTime nowM = DateTime.now().toDateMidnight().toDateTime().plusDays(1);
      from = nowM.minusDays(7);
      to = nowM;
    } else {
      // The data date's midnight plus one day, with from one day earlier, spans exactly the chosen
      // calendar day, from its midnight to the next.
      DateTime m = getUserPreferences().getDataDate().toDateMidnight().toDateTime().plusDays(1);
      from = m.minusDays(1);
      to = m;
    }

    // Builds fromMillis<=date and date<=toMillis, so both bounds are inclusive, and a row stamped
    // exactly at the closing midnight also matches.
    StringBuilder sb = new StringBuilder();
    sb.append(from.getMillis());
    sb.append("<=");
    sb.append("date");
    sb.append(" and ");
    sb.append("date");
    sb.append("<=");
    sb.append(to.getMillis());
    String selection = sb.toString();

    // Only loader 0 is created here; any other id yields null.
    if (id == 0) {
      String[] selectionArgs = null;
      // The typed text is passed as a bound argument with % appended, giving a prefix match:
      // typing Tr becomes LIKE 'Tr%'.
      if (assetNameFilter != null) {
        sb.append(" and ");
        sb.append("asset_name");
        sb.append(" like ?");
        selection = sb.toString();
        selectionArgs = new String[]{assetNameFilter + "%"};
      }
      // Sorting is case-insensitive on the chosen column, for example date COLLATE NOCASE DESC
      // with the defaults; a null projection asks for all columns.
      return new CursorLoader(getAppContext(), VtContract.AssetEvent2.CONTENT_URI, null, selection, selectionArgs, sortColumn
              + " COLLATE NOCASE " + sortDirection);

    } else {
      return null;
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // Raw-typed callback; the data is the Cursor produced by the CursorLoader.
    setAlertCursor(loader, (Cursor) data);
  }

  public void setAlertCursor(Loader<Cursor> loader, Cursor data) {
    // changeCursor closes the previous cursor after the swap.
    adapter.changeCursor(data);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Drops the cursor, so the adapter stops using the one the loader is releasing.
    adapter.changeCursor(null);

  }

  /**
   * Binds asset event rows to list rows, reusing one AlertRowHolder per view and alternating row
   * backgrounds.
   */
  private class AlertCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    private int[] rowBackgrounds = new int[]{
            DrawableIds.list_view_even_row,
            DrawableIds.list_view_odd_row
    };

    public AlertCursorAdapter(Context context, Cursor cursor) {
      // Flags 0 turn off CursorAdapter's own requery and content observer, so fresh data comes
      // only from the loader.
      super(context, cursor, 0);
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View row = inflater.inflate(Layout.alert_list_row, parent, false);
      return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      AlertRowHolder holder;

      // A recycled row already carries its holder, so the views are looked up only once per
      // inflated row.
      if (view.getTag() == null) {
        holder = new AlertRowHolder(view);
        view.setTag(holder);
      } else {
        holder = (AlertRowHolder) view.getTag();
      }

      // The holder keeps the parsed event, so a click can read its location without the cursor.
      AssetEvent event = assetEventMapper.fromCursor(cursor);
      holder.setEvent(event);

      // Even positions get the first drawable and odd positions the second: positions 0 and 2 are
      // even, 1 is odd.
      int rowBackground = rowBackgrounds[cursor.getPosition() % 2];
      view.setBackgroundResource(rowBackground);

      holder.assetNameView.setText(event.getAssetName());
      // The date is shown in 12-hour or 24-hour form, following the device setting.
      holder.dateView.setText(TimeUtils.formatUsDateTime(event.getDate(), DateFormat.is24HourFormat(getAppContext())));
      holder.zoneNameView.setText(event.getZoneName());
      holder.zoneDirectionView.setText(event.getZoneDir());

    }

    /**
     * Caches the four text views of a row and the event last bound to it.
     */
    class AlertRowHolder {

      TextView assetNameView;
      TextView dateView;
      TextView zoneNameView;
      TextView zoneDirectionView;
      AssetEvent event;

      public AlertRowHolder(View view) {
        assetNameView = (TextView) view.findViewById(ViewIds.alertAssetName);
        dateView = (TextView) view.findViewById(ViewIds.alertDate);
        zoneNameView = (TextView) view.findViewById(ViewIds.alertZoneName);
        zoneDirectionView = (TextView) view.findViewById(ViewIds.alertZoneDirection);
      }

      public AssetEvent getEvent() {
        return event;
      }

      public void setEvent(AssetEvent event) {
        this.event = event;
      }

    }

  }
}
