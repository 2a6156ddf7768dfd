/*
 * Exports request data metrics for a time range to a CSV file on external storage while a
 * non-cancelable progress dialog is shown. newInstance packs the range into the arguments.
 * onCreateDialog unpacks it, fetches the metric provider and starts ExportCsvTask once. The task's
 * background step creates the file, writes a header row plus one row per metric, and deletes the
 * file on an I/O error; onPostExecute then shows a failure toast if needed and dismisses the
 * dialog. The fragment is retained, so the running task and the reference to it survive
 * configuration changes.
 */
package com.solnonia.vtlib.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.hvat.csv.CsvWriter;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IRequestDataMetric;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricProvider;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DataUsageExportDialog extends DialogFragment {

	private static final String TAG = "k";

	private DateTime startTime;
	private DateTime endTime;
	private RequestDataMetricProvider metricDao;
	private ExportCsvTask exportTask;

	public static DataUsageExportDialog newInstance(DateTime start, DateTime end) {
		Bundle args = new Bundle();
		// Times are stored as epoch millis, so their zone is not kept; onCreateDialog rebuilds
		// them in the default zone.
		args.putLong("startTime", start.getMillis());
		args.putLong("endTime", end.getMillis());
		DataUsageExportDialog dialog = new DataUsageExportDialog();
		dialog.setArguments(args);
		dialog.setRetainInstance(true);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		startTime = new DateTime(getArguments().getLong("startTime"));
		endTime = new DateTime(getArguments().getLong("endTime"));
		metricDao = VtApplication.getInstance().getAppComponent().getRequestDataMetricProvider();

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(AppResources.StringResources.generating_csv_file));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// onCreateDialog runs again when a retained fragment's dialog is recreated, so the null
		// check keeps the export from starting twice.
		if (exportTask == null) {
			exportTask = new ExportCsvTask();
			exportTask.execute();
		}

		return dialog;
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// Clearing the dismiss message stops the view teardown of a retained instance from
		// dismissing the dialog while the export is still running.
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);
		super.onDestroyView();
	}

	private class ExportCsvTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set on any I/O error in the background step, and read on the main thread in
		 * onPostExecute to decide on the failure toast.
		 */
		private boolean exportFailed;

		@Override
		protected Void doInBackground(Void... params) {
			File exportFile = createExportFile();
			// If the folder or file can't be created, the task ends without setting exportFailed,
			// so no toast appears and the dialog just closes.
			if (exportFile == null)
				return null;

			List<IRequestDataMetric> metrics;
			FileWriter fileWriter = null;

			try {
				fileWriter = new FileWriter(exportFile);
				metrics = metricDao.findInRange(startTime, endTime);
				CsvWriter csvWriter = new CsvWriter(fileWriter, ',', '"', '\\', "\n");

				String[] firstRow = new String[]{
						"User",
						"Url",
						"Start Timestamp",
						"End Timestamp",
						"Request Length",
						"Compressed Response Length",
						"Response Length",
				};
				csvWriter.writeNext(firstRow);

				for (IRequestDataMetric metric : metrics) {
					// The middle column prefers the compressed length and treats -1 as not
					// recorded: compressed 120 with response 500 writes 120, and compressed -1
					// writes 500.
					long responseLength = metric.getCompressedResponseLength() != -1 ? metric.getCompressedResponseLength() : metric.getResponseLength();
					// Timestamps are converted to UTC and written in ISO 8601 form with a literal
					// Z suffix.
					csvWriter.writeNext(new String[]{
							metric.getUser(),
							metric.getUrl(),
							metric.getStartTimestamp().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'"),
							metric.getEndTimestamp().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'"),
							Long.toString(metric.getRequestLength()),
							Long.toString(responseLength),
							Long.toString(metric.getResponseLength()),
					});
				}

				csvWriter.flush();

			} catch (FileNotFoundException e) {
				Log.e(TAG, "Unable to open file: " + exportFile.getAbsolutePath(), e);
				exportFailed = true;
			} catch (IOException e) {
				Log.e(TAG, "Error writing to file: " + exportFile.getAbsolutePath(), e);
				exportFailed = true;
			} finally {
				FileUtils2.closeQuietly(fileWriter);
			}

			// The partly written file is removed, so a failed export leaves no truncated CSV.
			if (exportFailed)
				exportFile.delete();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// getActivity is null once the fragment is detached, and in that case no toast is
			// shown.
			if (exportFailed && getActivity() != null)
				Toast.makeText(getActivity(), "Unable to export the CSV file", Toast.LENGTH_LONG).show();
			dismissDialog(result);
		}

		/**
		 * Creates the export file in the SolnoNia folder
		 *
		 * @return the export file, or null if it could not be created
		 */
		private File createExportFile() {
			String parentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SolnoNia";
			File parent = new File(parentPath);

			// mkdir creates only this last folder level, so it depends on the external storage
			// root already existing.
			if (!parent.exists()) {
				// Return null if we can't create a SolnoNia folder
				if (!parent.mkdir())
					return null;
			}

			File exportFile = new File(parent.getAbsolutePath() + File.separator + "data_usage.csv");
			try {
				// An existing file is kept at this step. The FileWriter opened later truncates it,
				// so each export replaces the previous data_usage.csv.
				exportFile.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Unable to create file: " + exportFile.getAbsolutePath(), e);
				return null;
			}

			return exportFile;
		}

		protected void dismissDialog(Void result) {
			// dismissAllowingStateLoss avoids an exception if the task finishes after the activity
			// has saved its state.
			DataUsageExportDialog.this.dismissAllowingStateLoss();
		}
	}
}
