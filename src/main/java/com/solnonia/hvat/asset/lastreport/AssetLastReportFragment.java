/*
 * Shows a sortable, name-filterable list of assets and their last report time, loaded by one
 * CursorLoader from the asset content provider. Header taps, filter text and data-date preference
 * changes each restart that loader, and onCreateLoader rebuilds the query from the current fields.
 * Sort state is saved to a private preference file on pause and read back when the view is
 * created. Syncs are requested on view creation, from the refresh item, on preference change and
 * on a timer while resumed. Sync broadcasts switch the empty text and spinner, and tapping a row
 * opens the map.
 */
package com.solnonia.hvat.asset.lastreport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.core.time.DateTimeUtil;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseListFragment;
import com.solnonia.vtlib.util.DateRequestFormatter;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

@Deprecated
public class AssetLastReportFragment
		extends BaseListFragment
		implements LoaderManager.LoaderCallbacks, Handler.Callback, TextWatcher, View.OnClickListener {

	/**
	 * Appended verbatim to the ORDER BY clause, so they must stay valid SQL sort keywords.
	 */
	private static final String ARROW_DOWN = "DESC";
	private static final String ARROW_UP = "ASC";
	/**
	 * Keys in the PREFS_LAST_REPORT file; onPause writes the sort state here and onCreateView
	 * reads it back.
	 */
	private final static String PREF_SORT_STRING = "com.solnonia.hvat.asset.lastreport.SORT_COLUMN";
	private final static String PREF_SORT_ARROW = "com.solnonia.hvat.asset.lastreport.SORT_DIR";
	private static final String PREFS_LAST_REPORT = "com.solnonia.hvat.asset.lastreport.LAST_REPORT_PREFS";
	/**
	 * Extra key naming the synced object type; the four strings after it are used as broadcast
	 * actions and must match what the sync layer sends.
	 */
	private static final String EXTRA_SYNC_OBJECT_TYPE = "com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE";
	private static final String EXTRA_SYNC_REQUEST_STARTING = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING";
	private static final String EXTRA_SYNC_REQUEST_COMPLETED = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED";
	private static final String EXTRA_SYNC_REQUEST_CANCELLED = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED";
	private static final String EXTRA_SYNC_REQUEST_TIMEOUT = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT";
	/**
	 * Extra keys for the map center, sent as floats from onListItemClick.
	 */
	private static final String MAP_CENTER_LAT = "com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LAT";
	private static final String MAP_CENTER_LNG = "com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LNG";
	/**
	 * COL_NAME and COL_LAST_REPORT double as sortColumn values; all three must match provider
	 * columns.
	 */
	private static final String COL_NAME = "name";
	private static final String COL_LAST_REPORT = "last_report";
	private static final String COL_LAST_FACT = "last_fact";
	private static final int ASSET_LOADER_ID = 0;
	private static final int MSG_AUTO_REFRESH = 0;
	/**
	 * Its callback is handleMessage, which reposts MSG_AUTO_REFRESH itself, forming the periodic
	 * refresh loop.
	 */
	private Handler refreshHandler = new Handler(this);
	private SyncManager syncManager;
	private AssetListAdapter adapter;
	private EditText filterText;
	/**
	 * Null means no name filter.
	 */
	private String nameFilter;
	private Button nameArrowButton, lastReportArrowButton;
	private String sortColumn, sortDirection;
	private SharedPreferences prefs;
	/**
	 * Created once in onCreateView and reused by onPause to save the sort state.
	 */
	private SharedPreferences.Editor prefsEditor;
	private TextView emptyView, selectedDateView;
	/**
	 * Null until onCreateOptionsMenu runs, so showLoading and showNoAssets check it before looking
	 * up the refresh item.
	 */
	private Menu optionsMenu;
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type extra fails both equalsIgnoreCase checks, so the broadcast is
			// ignored, as are types other than ASSET or ALL.
			String objTypeString = intent.getStringExtra(EXTRA_SYNC_OBJECT_TYPE);

			if (!SyncObjectType.ASSET.getKey().equalsIgnoreCase(objTypeString)
					&& !SyncObjectType.ALL.getKey().equalsIgnoreCase(objTypeString))
				return;

			switch (intent.getAction()) {
				case EXTRA_SYNC_REQUEST_STARTING:
					// A starting sync returns early, leaving the date label unchanged; the three
					// finishing actions fall through to refresh it.
					showLoading();
					return;
				case EXTRA_SYNC_REQUEST_COMPLETED:
				case EXTRA_SYNC_REQUEST_CANCELLED:
				case EXTRA_SYNC_REQUEST_TIMEOUT:
					showNoAssets();
					break;
			}

			// The date label shows now when the current day is used, otherwise the date selected in
			// the preferences.
			DateTime selectedDate = getUserPreferences().getUseDataDateCurrentDay() ? DateTime.now()
					: getUserPreferences().getDataDate();
			DateRequestFormatter.setDateText(selectedDateView, getUserPreferences(), selectedDate);
		}
	};

	private OnUserPreferenceChangeListener preferenceListener = new OnUserPreferenceChangeListener() {

		@Override
		public void onPreferenceChanged(String key) {
			// Only these two keys change the date range used in onCreateLoader, so only they
			// trigger a sync and a reload.
			if (key.equals(getString(AppResources.string.preference_data_date_key)) || key.equals(getString(AppResources.string.preference_data_use_current_day_key))) {
				syncManager.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());
				getLoaderManager().restartLoader(ASSET_LOADER_ID, null, AssetLastReportFragment.this);
			}
		}
	};

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor assetCursor = (Cursor)data;
		// The cursor reaches the adapter through updateCursor.
		updateCursor(loader, assetCursor);
	}

	public static AssetLastReportFragment newInstance() {
		Bundle args = new Bundle();
		AssetLastReportFragment fragment = new AssetLastReportFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onCreateView, which requests the first sync.
		syncManager = getApplicationComponent().getSyncManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.layout.fragment_asset, container, false);

		// Mode 0 is MODE_PRIVATE. With nothing stored, the list sorts by last report, descending.
		prefs = getAppContext().getSharedPreferences(PREFS_LAST_REPORT, 0);
		prefsEditor = prefs.edit();
		sortDirection = prefs.getString(PREF_SORT_ARROW, ARROW_DOWN);
		sortColumn = prefs.getString(PREF_SORT_STRING, COL_LAST_REPORT);

		selectedDateView = (TextView)v.findViewById(AppResources.id.tvSelectedDate);
		emptyView = (TextView)v.findViewById(android.R.id.empty);
		filterText = (EditText)v.findViewById(AppResources.id.lastReportFilterText);
		View nameHeaderTextView = v.findViewById(AppResources.id.header_name);
		View lastReportHeaderTextView = v.findViewById(AppResources.id.header_last_report);
		nameArrowButton = (Button)v.findViewById(AppResources.id.btnNameArrow);
		lastReportArrowButton = (Button)v.findViewById(AppResources.id.btnLastReportArrow);

		// wire up the listeners for sorting
		nameHeaderTextView.setOnClickListener(this);
		lastReportHeaderTextView.setOnClickListener(this);
		nameArrowButton.setOnClickListener(this);
		lastReportArrowButton.setOnClickListener(this);

		// Must run after sortColumn and sortDirection are read, since updateSortArrows
		// dereferences both.
		updateSortArrows();

		// Starts without a cursor; the loader supplies one in onLoadFinished.
		adapter = new AssetListAdapter(getActivity(), null);
		setListAdapter(adapter);
		// Makes the framework call onCreateOptionsMenu, which captures the menu.
		setHasOptionsMenu(true);

		syncManager.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());
		// initLoader reuses an existing loader with this id, keeping its data instead of querying
		// again.
		getLoaderManager().initLoader(ASSET_LOADER_ID, null, this);

		// Paired with the removal in onDestroyView, so each view registers once.
		getUserPreferences().addUserPrefChangeListener(preferenceListener);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Broadcasts sent while paused were missed, so the empty view is set from the sync
		// manager's current state.
		refreshSyncState();

		// Added here and removed in onPause, so filtering, sync updates and the timer act only
		// while resumed.
		filterText.addTextChangedListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(EXTRA_SYNC_REQUEST_STARTING);
		filter.addAction(EXTRA_SYNC_REQUEST_COMPLETED);
		filter.addAction(EXTRA_SYNC_REQUEST_CANCELLED);
		filter.addAction(EXTRA_SYNC_REQUEST_TIMEOUT);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);

		scheduleAutoRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		filterText.removeTextChangedListener(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);

		prefs = getActivity().getSharedPreferences(PREFS_LAST_REPORT, 0);
		prefsEditor.putString(PREF_SORT_ARROW, sortDirection);
		prefsEditor.putString(PREF_SORT_STRING, sortColumn);
		// commit writes synchronously, so the sort state is saved before the fragment goes further
		// into the background.
		prefsEditor.commit();

		// Removes every pending message, stopping the refresh loop until onResume schedules it
		// again.
		cancelAutoRefresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getUserPreferences().removeUserPrefChangeListener(preferenceListener);
	}

	@Override
	public void onClick(View v) {

		// Any view other than the four sort controls falls back to sorting by name.
		String sortCol = COL_NAME;

		int id = v.getId();

		if (id == AppResources.id.header_name || id == AppResources.id.btnNameArrow) {
			sortCol = COL_NAME;
		} else if (id == AppResources.id.header_last_report || id == AppResources.id.btnLastReportArrow) {
			sortCol = COL_LAST_REPORT;
		}

		// if the user hits a new column, default arrow to ascending, otherwise toggle the arrow.
		sortDirection = (sortCol.equals(sortColumn)) ? toggleSortDirection(sortDirection) : ARROW_UP;
		// Assigned only after the direction was computed against the old column. Example: sorted
		// by name ASC, a name tap gives name DESC, while a last-report tap gives last_report ASC.
		sortColumn = sortCol;

		// update the arrow indicators
		updateSortArrows();

		// re-sort the data
		getLoaderManager().restartLoader(ASSET_LOADER_ID, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// bindView sets this tag, so the bytes are the last fact of the cursor row this view was
		// last bound to.
		AssetListAdapter.AssetRowHolder holder = (AssetListAdapter.AssetRowHolder)v.getTag();
		byte[] lastFactBytes = holder.lastFact;

		Fact fact = (Fact)ObjectSerializer.deserializeObject(lastFactBytes);

		// When no fact comes back, the dialog offers the map without a center.
		if (fact != null) {
			LatLng latLng = fact.getLatLng();

			Intent intent = new Intent(getActivity(), AssetMapActivity.class);
			intent.putExtra(MAP_CENTER_LAT, (float)latLng.latitude)
					.putExtra(MAP_CENTER_LNG, (float)latLng.longitude);
			startActivity(intent);
		} else {
			MapPromptDialogFragment dlg = new MapPromptDialogFragment();
			dlg.show(getFragmentManager(), "dialog");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only stores the menu so the refresh item can be found later; nothing is inflated here.
		optionsMenu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AppResources.id.menu_refresh) {
			// Shows the spinner at once rather than waiting for the sync's starting broadcast.
			showLoading();
			syncManager.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void scheduleAutoRefresh() {
		// Removing first keeps at most one pending refresh message. The interval is in seconds;
		// e.g. 60 becomes a 60000 ms delay.
		refreshHandler.removeMessages(MSG_AUTO_REFRESH);
		long delay = getUserPreferences().getApplicationUpdateInterval() * DateTimeConstants.MILLIS_PER_SECOND;
		refreshHandler.sendEmptyMessageDelayed(MSG_AUTO_REFRESH, delay);
	}

	private void cancelAutoRefresh() {
		// A null token removes all callbacks and messages on this handler.
		refreshHandler.removeCallbacksAndMessages(null);
	}

	private void refreshSyncState() {
		if (syncManager.hasPendingAssetSync(getUserSession()))
			showLoading();
		else
			showNoAssets();
	}

	private void showLoading() {
		// The refresh item's action view becomes an indeterminate progress bar; showNoAssets
		// clears it again.
		emptyView.setText(AppResources.string.asset_loading_assets);

		MenuItem refreshItem = null;

		if (optionsMenu != null)
			refreshItem = optionsMenu.findItem(AppResources.id.menu_refresh);

		if (refreshItem != null)
			refreshItem.setActionView(AppResources.layout.actionbar_indeterminate_progress);
	}

	private void showNoAssets() {
		emptyView.setText(AppResources.string.asset_no_assets);

		MenuItem refreshItem = null;

		if (optionsMenu != null)
			refreshItem = optionsMenu.findItem(AppResources.id.menu_refresh);

		if (refreshItem != null)
			refreshItem.setActionView(null);
	}

	private void updateSortArrows() {
		// clear the sort arrow image from all columns
		nameArrowButton.setBackgroundResource(AppResources.drawable.sorting_arrow_icon);
		lastReportArrowButton.setBackgroundResource(AppResources.drawable.sorting_arrow_icon);

		int arrow = (sortDirection.equals(ARROW_UP)) ? AppResources.drawable.sorting_arrow_asc
				: AppResources.drawable.sorting_arrow_desc;

		Button button;

		// A stored column that matches neither leaves both arrows neutral.
		if (sortColumn.equals(COL_NAME)){
			button = nameArrowButton;
		} else if (sortColumn.equals(COL_LAST_REPORT)) {
			button = lastReportArrowButton;
		} else
			return;

		button.setBackgroundResource(arrow);
	}

	private String toggleSortDirection(String direction) {
		// Any value other than ASC toggles to ASC.
		return direction.equals(ARROW_UP) ? ARROW_DOWN : ARROW_UP;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each edit restarts the loader; clearing the text sets the filter back to null, which
		// drops the name condition.
		this.nameFilter = (TextUtils.isEmpty(s.toString())) ? null : s.toString();
		getLoaderManager().restartLoader(ASSET_LOADER_ID, null, this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message is handled the same way. The interval is read again each cycle, so a
		// changed preference applies to the next refresh.
		syncManager.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());
		long delay = getUserPreferences().getApplicationUpdateInterval() * DateTimeConstants.MILLIS_PER_SECOND;
		refreshHandler.sendEmptyMessageDelayed(MSG_AUTO_REFRESH, delay);
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		CursorLoader cursorLoader;

		List<String> selections;
		List<String> selectionArgs;

		// Only the asset loader is known; any other id returns null.
		switch (loaderId) {
			case ASSET_LOADER_ID:
				selections = new ArrayList<>();
				selectionArgs = new ArrayList<>();
				break;
			default:
				return null;
		}

		// bindView reads name, last report and last fact by position, at indexes 1, 2 and 3, so
		// this order must stay.
		String[] projection = new String[] {
				BaseColumns._ID,
				COL_NAME,
				COL_LAST_REPORT,
				COL_LAST_FACT
		};

		if (nameFilter != null) {
			// Prefix match passed as a bound argument; e.g. typing Tr gives name like 'Tr%'.
			selections.add(COL_NAME + " like ?");
			selectionArgs.add(nameFilter + "%");
		}

		// With a fixed data date, rows are limited to reports from that day's midnight through the
		// next midnight, inclusive at both ends. Both bounds are sent as millisecond strings.
		if (!getUserPreferences().getUseDataDateCurrentDay()) {
			DateTime lastReportFirstValue = getUserPreferences().getDataDate().toDateMidnight().toDateTime();
			DateTime lastReportSecondValue = lastReportFirstValue.plusDays(1);

			selections.add(COL_LAST_REPORT + ">=?");
			selectionArgs.add(String.valueOf(lastReportFirstValue.getMillis()));

			selections.add(COL_LAST_REPORT + "<=?");
			selectionArgs.add(String.valueOf(lastReportSecondValue.getMillis()));
		}

		// Conditions are joined with and; the args list keeps the same order as its placeholders.
		String selection = TextUtils.join(" and ", selections);
		String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

		cursorLoader = new CursorLoader(
				getActivity(),
				VtContract.Asset2.CONTENT_URI, projection,
				selection, selectionArgsArray, // where clause
				sortColumn + " COLLATE NOCASE " + sortDirection);

		return cursorLoader;
	}

	public void updateCursor(Loader<Cursor> loader, Cursor cursor) {
		// The loader parameter is not used; only the cursor is swapped in.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's cursor when the loader's data is being reset.
		adapter.changeCursor(null);
	}

	/**
	 * Static, so the framework can recreate it. Yes opens the map without center extras; No
	 * dismisses the dialog.
	 */
	public static class MapPromptDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("This asset does not have a location.  Show map anyways?")
					.setTitle("View Map")
					.setPositiveButton("Yes", (dialog, which) -> {
                        Intent mapAllAssetsIntent = new Intent(getActivity(), AssetMapActivity.class);
                        startActivity(mapAllAssetsIntent);
                    })
					.setNegativeButton("No", (dialog, which) -> {
                        dismiss();
                    });

			AlertDialog dialog = builder.create();
			return dialog;
		}
	}

	/**
	 * Binds each asset row and picks its background from the age of the last report.
	 */
	private class AssetListAdapter extends CursorAdapter {

		private LayoutInflater inflater;
		private int evenRowBackground = AppResources.drawable.list_view_even_row;
		private int staleOddRowBackground = AppResources.drawable.list_view_stalereports_odd_row;
		private int staleEvenRowBackground = AppResources.drawable.list_view_stalereports_even_row;

		public AssetListAdapter(Context context, Cursor cursor) {
			// Flags 0 registers no content observer; new data comes only through the loader.
			super(context, cursor, 0);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			AssetRowHolder holder;

			// A holder is created for a new view and stored in the view's tag at the end of
			// bindView, so recycled views reuse it.
			if (view.getTag() == null)
				holder = new AssetRowHolder(view);
			else {
				holder = (AssetRowHolder)view.getTag();
			}

			String assetName = cursor.getString(1);
			DateTime assetLastReport = new DateTime(cursor.getLong(2));
			// Kept on the holder so onListItemClick can get the tapped row's raw fact.
			holder.lastFact = cursor.getBlob(3);

			holder.nameView.setText(assetName);

			// Colors are reset on every bind because recycled views keep the last row's colors;
			// rows with a report switch to the theme color below.
			holder.nameView.setTextColor(ContextCompat.getColor(context, AppResources.color.listRowtextColorPrimary));
			holder.lastReportView.setTextColor(ContextCompat.getColor(context, AppResources.color.listRowtextColorPrimary));

			// A value of 0 ms means the asset never reported: the text stays blank and the row
			// gets the first stale background. Other rows are stale when they predate the data
			// date minus one day. E.g. with the data date at noon on day D, a report at noon on
			// D-2 is stale, but one from the afternoon of D-1 is not.
			if (assetLastReport.getMillis() == 0) {
				holder.lastReportView.setText("");
			} else {
				CharSequence format = DateTimeUtil.formatUsDateTime(assetLastReport, DateFormat.is24HourFormat(getAppContext()));
				holder.lastReportView.setText(format);

				holder.nameView.setTextColor(DeviceUtils.getThemeColor(context, AppResources.attr.dayNightTextColorPrimary));
				holder.lastReportView.setTextColor(DeviceUtils.getThemeColor(context, AppResources.attr.dayNightTextColorPrimary));
			}

			// set the row background to show which reports are "old"
			view.setBackgroundResource(
					(assetLastReport.getMillis() == 0) ? staleOddRowBackground
							: (assetLastReport.getMillis() < (getUserPreferences().getDataDate().getMillis() - DateUtils.DAY_IN_MILLIS)) ? staleEvenRowBackground : evenRowBackground);

			view.setTag(holder);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates; all row content is filled in bindView.
			return inflater.inflate(AppResources.layout.list_row_asset, parent, false);
		}

		/**
		 * Caches the row's views and the raw last-fact bytes of the row it was last bound to.
		 */
		class AssetRowHolder {
			TextView nameView;
			TextView lastReportView;
			byte[] lastFact;

			public AssetRowHolder(View view) {
				nameView = (TextView)view.findViewById(AppResources.id.assetName);
				lastReportView = (TextView)view.findViewById(AppResources.id.lastReportText);
			}
		}
	}
}
