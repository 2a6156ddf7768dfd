/*
 * Shows the current user's recorded request data metrics between a chosen start and end time.
 * Either bound can be changed with date and time pickers, and the range can be exported to CSV.
 * The range lives in startTime and endTime; it is seeded from the fragment arguments and written
 * back to them in onPause, so a recreated view keeps the last choice. Each picker change updates
 * the matching label and restarts loader 0, whose CursorLoader queries the metric content URI and
 * feeds DataUsageAdapter through changeCursor.
 */
package com.solnonia.vtlib.preferences;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnonia.drivertraq.dialogs.TimePickerFragment;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.DatePickerDialogFragment;
import com.solnonia.vtlib.model.IRequestDataMetric;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricProvider;
import com.solnonia.vtlib.util.BaseFragment;

import org.joda.time.DateTime;

public class DataUsageReviewFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, LoaderManager.LoaderCallbacks<Cursor>, TimePickerDialog.OnTimeSetListener {

	private TextView startDateView;
	private TextView endDateView;
	private TextView startTimeView;
	private TextView endTimeView;
	private CursorAdapter adapter;
	private DateTime startTime;
	private DateTime endTime;
	/**
	 * True when the open date picker edits the start date and false for the end date; read in
	 * onDateSet.
	 */
	private boolean selectingStart;
	/**
	 * Plays the same role for the time picker: true means onTimeSet changes the start time.
	 */
	private boolean selectingTime;
	private RequestDataMetricProvider metricReader;

	public static DataUsageReviewFragment newInstance() {
		DateTime now = DateTime.now();
		Bundle args = new Bundle();
		// The default range covers today in the device zone, from 00:00:00.000 to 23:59:59.999.
		args.putLong("startTime", now.withTime(0, 0, 0, 0).getMillis());
		args.putLong("endTime", now.withTime(23, 59, 59, 999).getMillis());
		DataUsageReviewFragment f = new DataUsageReviewFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metricReader = getApplicationComponent().getRequestDataMetricProvider();
		if (savedInstanceState != null) {
			// The pickers are separate fragments that may deliver their result after this fragment
			// is recreated, so the flag saying which bound they edit must be restored here.
			selectingStart = savedInstanceState.getBoolean("selectingStart");
			selectingTime = savedInstanceState.getBoolean("selectingTime");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DateTime now = DateTime.now();
		// The fallbacks repeat the newInstance defaults for arguments that lack these keys.
		startTime = new DateTime(getArguments().getLong("startTime", now.withTime(0, 0, 0, 0).getMillis()));
		endTime = new DateTime(getArguments().getLong("endTime", now.withTime(23, 59, 59, 999).getMillis()));
		View v = inflater.inflate(AppResources.Layout.fragment_data_usage_review, container, false);

		Button btExport = (Button) v.findViewById(AppResources.ViewIds.bt_export);
		btExport.setOnClickListener(v1 -> {
			// Passes the range as it stands at click time, including edits made since the view was
			// created.
			DataUsageExportDialog
					.newInstance(startTime, endTime)
					.show(getFragmentManager(), null);
		});

		startDateView = (TextView) v.findViewById(AppResources.ViewIds.tv_start_date);
		startDateView.setText(startTime.toString("EEE, MMM dd, yyyy"));
		startDateView.setOnClickListener(v1 -> {
            selectingStart = true;
            DialogFragment dialog = DatePickerDialogFragment.newInstance(startTime.getMillis());
            // The picker reports back through its target fragment, which is why this class
            // implements the date and time callbacks.
            dialog.setTargetFragment(DataUsageReviewFragment.this, -1);
            dialog.show(getFragmentManager(), null);
        });
		endDateView = (TextView) v.findViewById(AppResources.ViewIds.tv_end_date);
		endDateView.setText(endTime.toString("EEE, MMM dd, yyyy"));
		endDateView.setOnClickListener(v1 -> {
            selectingStart = false;
            DialogFragment dialog = DatePickerDialogFragment.newInstance(endTime.getMillis());
            dialog.setTargetFragment(DataUsageReviewFragment.this, -1);
            dialog.show(getFragmentManager(), null);
        });

		startTimeView = (TextView) v.findViewById(AppResources.ViewIds.tv_start_time);
		startTimeView.setText(startTime.toString("h:mm a"));
		startTimeView.setOnClickListener(v1 -> {
            selectingTime = true;
            // The current hour and minute preset the picker, and the result arrives in onTimeSet.
            DialogFragment dialog = TimePickerFragment.newInstance(null, startTime.getHourOfDay(), startTime.getMinuteOfHour());
            dialog.setTargetFragment(DataUsageReviewFragment.this, -1);
            dialog.show(getFragmentManager(), null);
        });
		endTimeView = (TextView) v.findViewById(AppResources.ViewIds.tv_end_time);
		endTimeView.setText(endTime.toString("h:mm a"));
		endTimeView.setOnClickListener(v1 -> {
            selectingTime = false;
            DialogFragment dialog = TimePickerFragment.newInstance(null, endTime.getHourOfDay(), endTime.getMinuteOfHour());
            dialog.setTargetFragment(DataUsageReviewFragment.this, -1);
            dialog.show(getFragmentManager(), null);
        });

		ListView lvDataUsage = (ListView) v.findViewById(AppResources.ViewIds.lv_data_usage);
		adapter = new DataUsageAdapter(getActivity(), null, metricReader);
        lvDataUsage.setAdapter(adapter);

        // initLoader reuses an existing loader 0 when the view is recreated, while the picker
        // callbacks use restartLoader so that edits discard it.
        getLoaderManager().initLoader(0, null, this);

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writing the range into the arguments Bundle lets onCreateView restore it when the view
		// is rebuilt, because the arguments outlive the view.
		getArguments().putLong("startTime", startTime.getMillis());
		getArguments().putLong("endTime", endTime.getMillis());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("selectingStart", selectingStart);
		outState.putBoolean("selectingTime", selectingTime);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		TextView textView;
		DateTime dt;
		if (selectingStart) {
			// DatePicker months run 0–11 while Joda months run 1–12, so a picked month 0 becomes
			// January. The time of day is kept.
			startTime = startTime.withDate(year, month + 1, dayOfMonth);
			textView = startDateView;
			dt = startTime;
		} else {
			endTime = endTime.withDate(year, month + 1, dayOfMonth);
			textView = endDateView;
			dt = endTime;
		}
		textView.setText(dt.toString("EEE, MMM dd, yyyy"));
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
		TextView textView;
		DateTime dt;
		if (selectingTime) {
			// Seconds and millis are zeroed. An end bound of 23:59:59.999 set to 5:30 PM becomes
			// 17:30:00.000, which excludes requests ending later within that minute.
			startTime = startTime.withTime(hourOfDay, minuteOfHour, 0, 0);
			textView = startTimeView;
			dt = startTime;
		} else {
			endTime = endTime.withTime(hourOfDay, minuteOfHour, 0, 0);
			textView = endTimeView;
			dt = endTime;
		}
		textView.setText(dt.toString("h:mm a"));
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == 0) {
			String startTimestamp = Long.toString(startTime.getMillis());
			String endTimestamp = Long.toString(endTime.getMillis());
			String user = getUserName();
			// Matches only rows whose whole span lies inside the range: start_timestamp at or
			// after the start and end_timestamp at or before the end, for the current user. Both
			// bounds are bound as epoch-millis strings.
			String selection = String.format("%s >= ? AND %s <= ? AND %s = ?", "start_timestamp", "end_timestamp", "user");
			String[] selectionArgs = {startTimestamp, endTimestamp, user};
			return new CursorLoader(getActivity(), VtContract.RequestDataMetric2.CONTENT_URI, null, selection, selectionArgs, null);
		}
		// Only loader id 0 exists, so any other id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor cursor) {
		swapCursor(loader, cursor);
	}

	public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the previous cursor, unlike swapCursor.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Dropping the cursor on reset keeps the adapter from reading a cursor that the loader is
		// about to close.
		adapter.changeCursor(null);
	}

	public static class DataUsageAdapter extends CursorAdapter {
		private final LayoutInflater inflater;
		private final RequestDataMetricProvider metricReader;

		DataUsageAdapter(Context context, Cursor c, RequestDataMetricProvider metricReader) {
			// autoRequery is false, so new data arrives only when the loader delivers a new
			// cursor.
			super(context, c, false);
			inflater = LayoutInflater.from(context);
			this.metricReader = metricReader;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(AppResources.Layout.list_row_data_usage, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			DataUsageViewHolder holder;
			// Uses the holder from the view tag when one is present; otherwise it looks the child
			// views up again.
			if (view.getTag() == null) {
				holder = new DataUsageViewHolder(view);
			} else {
				holder = (DataUsageViewHolder) view.getTag();
			}

			// The provider maps the current cursor row into a metric object, so knowledge of the
			// column layout stays in the provider.
			IRequestDataMetric requestDataMetric = metricReader.readMetric(cursor);
			holder.startTimeView.setText(requestDataMetric.getStartTimestamp().toString("MM-dd-yyyy hh:mm:ss a"));
			holder.endTimeView.setText(requestDataMetric.getEndTimestamp().toString("MM-dd-yyyy hh:mm:ss a"));
			holder.requestLengthView.setText(String.valueOf(requestDataMetric.getRequestLength()));
			// Shows the compressed and uncompressed response sizes side by side, for example "120
			// / 500".
			String responseLength = String.format("%s / %s", requestDataMetric.getCompressedResponseLength(), requestDataMetric.getResponseLength());
			holder.responseLengthView.setText(responseLength);
			holder.urlView.setText(requestDataMetric.getUrl());
		}

		private static class DataUsageViewHolder {
			private TextView startTimeView;
			private TextView endTimeView;
			private TextView requestLengthView;
			private TextView responseLengthView;
			private TextView urlView;

			public DataUsageViewHolder(View view) {
				startTimeView = (TextView) view.findViewById(AppResources.ViewIds.tv_start_time);
				endTimeView = (TextView) view.findViewById(AppResources.ViewIds.tv_end_time);
				requestLengthView = (TextView) view.findViewById(AppResources.ViewIds.tv_request_length);
				responseLengthView = (TextView) view.findViewById(AppResources.ViewIds.tv_response_length);
				urlView = (TextView) view.findViewById(AppResources.ViewIds.tv_url);
			}
		}
	}
}
