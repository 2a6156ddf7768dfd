/*
 * Runs one background task per requested log date to turn that day's hours-of-service records into
 * a PDF, and shows a progress dialog while they run. Each task loads the day's daily record and
 * filters its events for the current asset's regulation mode. In ELD mode it may add a
 * certification event, and it loads the day's DVIRs. It then either writes the PDF on the device
 * (KitKat and later) or serializes XML through PdfXmlWriter and posts it with ReportUploader.
 * Results come back on the main thread through handleResult, which counts down pendingCount and
 * passes each result or error to the PdfCallback listener. onAttach and onActivityCreated must run
 * before generate, so the injected helpers and progressDialog exist.
 */
package com.solnonia.vtlib.form.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnonia.drivertraq.grid.GridView;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.driverevents.BorderCrossingEvent;
import com.solnonia.vtlib.driverevents.CertifyLogEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.exception.VtException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.HosHistoryUtils;

import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import okhttp3.internal.http2.StreamResetException;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Retained across configuration changes through setRetainInstance in onAttach, so running tasks,
 * counters and listener outlive a recreated activity.
 */
public class CertifiedLogFragment extends BaseFragment {

    private static final String logTag = "l";

    /**
     * Host activity saved on each attach; showError uses its fragment manager to show the error
     * dialog.
     */
    private Activity activity;

    private ProgressDialogFragment progressDialog;

    /**
     * Stays null until setListener is called; every callback site checks for null first, so
     * without a listener results only reach the dialog, toast or log.
     */
    private PdfCallback listener = null;

    private ReportUploader reportUploader;
    private AccountHelper authManager;
    private DailyLogManager dailyLogManager;
    private AssetManager assetUtil;

    /**
     * Set by handleResult once pendingCount reaches zero; onResume reads it to close a progress
     * dialog that is still showing when the fragment comes back.
     */
    private boolean finished = false;

    /**
     * Number of tasks whose result has not arrived yet. Example: generate with three dates sets 3,
     * each handleResult takes one off, and the third brings it to 0 and marks finished.
     */
    private int pendingCount = 0;

    /**
     * Every task started by generate, kept so cancelTasks can call cancel on each of them.
     */
    private List<AsyncTask> runningTasks = new ArrayList<>();

    /**
     * Only affects which progress message onActivityCreated picks.
     */
    public enum GenerationType { CERTIFYING_LOG, MISSING_PDF }

    /**
     * Called on the main thread from the task's result handling; onPdfReady always receives -1 as
     * its first argument from this class.
     */
    public interface PdfCallback {
        void onPdfReady(int i, String pdfPath, LocalDate logDate);

        void onPdfError(String errorMessage);
    }

    /**
     * Stores the type in the arguments bundle under generationType, the key onActivityCreated
     * reads back.
     */
    public static CertifiedLogFragment newInstance(GenerationType type) {
        CertifiedLogFragment fragment = new CertifiedLogFragment();
        Bundle args = new Bundle();
        args.putSerializable("generationType", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String message = getString(StringResources.generating_certified_log_pdf);
        GenerationType type = (GenerationType) getArguments().getSerializable("generationType");

        if(type == GenerationType.MISSING_PDF) {
            message = getString(StringResources.generating_missing_pdf);
        }

        // Reuses a progress dialog already registered under the ProgressDialog tag instead of
        // creating a second one; only a new one gets the message chosen above.
        progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialog");
        if(progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("", message, false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Because the instance is retained, only the activity field is replaced on each attach;
        // the helpers below are fetched again from the application component.
        setRetainInstance(true);

        authManager   = getApplicationComponent().getAccountHelper();
        dailyLogManager = getApplicationComponent().getDailyLogManager();
        assetUtil     = getApplicationComponent().getAssetManager();
        reportUploader = getApplicationComponent().getReportUploader();
    }

    public void setListener(PdfCallback listener) {
        this.listener = listener;
    }

    /**
     * Resets the counters and starts one PdfGenerationTask per date. With an empty list no task
     * starts, so no handleResult call sets finished.
     */
    public void generate(List<LocalDate> dates) {
        pendingCount = dates.size();
        finished = false;
        progressDialog.showProgress(getFragmentManager());

        for (int i = 0; i < pendingCount; ++i) {
            PdfGenerationTask task = new PdfGenerationTask();
            // Each task runs on its own cached thread pool, so the dates are processed in parallel
            // rather than on AsyncTask's default serial executor.
            task.executeOnExecutor(
                Executors.newCachedThreadPool(),
                dates.get(i)
            );
            runningTasks.add(task);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Closes the progress dialog if every task finished while the fragment was not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(finished) {
            progressDialog.dismissSafely();
        }
    }

    /**
     * Called from handleResult only after the last result has arrived, so each task has already
     * completed; cancel on a completed AsyncTask has no effect.
     */
    private void cancelTasks() {
        progressDialog.dismissSafely();
        for(AsyncTask t : runningTasks) {
            t.cancel(true);
        }
    }

    /**
     * Returns an empty string when rendering fails, so the XML chart tag is still written, just
     * empty.
     */
    private String encodeChart(IDriverDaily daily) {
        Bitmap chart = renderChart(daily);
        if(chart == null) {
            return "";
        }

        return ReportUploader.toBase64Png(chart, false);
    }

    /**
     * Builds an off-screen page holding a single-day grid 300 pixels tall, lays it out by hand and
     * captures it as a bitmap; returns null if the capture throws a RuntimeException.
     */
    private Bitmap renderChart(IDriverDaily daily) {
        // The theme is applied to the application context before the views are created from it, so
        // they are built under the user's preferred theme.
        getAppContext().setTheme(getApplicationComponent().getPreferencesManager().getThemeResId());

        LinearLayout page = new LinearLayout(getAppContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutParams(new ViewGroup.LayoutParams(
            1000,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        GridView chart = new GridView(getAppContext());
        chart.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 300
        ));
        chart
            .setDaily(daily)
            .setSingleDay()
            .setDensityScaling(false)
            .useAltViolationColor()
            .hideLabels()
            .invalidate();
        page.addView(chart);

        page.setDrawingCacheEnabled(true);
        // A view tree never added to a window gets no layout pass of its own, so the page is
        // measured without size limits and then laid out at its measured size before capture.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        );
        page.measure(measureSpec, measureSpec);
        page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());

        page.buildDrawingCache(true);

        try {
            return ReportUploader.captureView(page);
        } catch (RuntimeException e) {
            Log.e(logTag, "Chart Exception", e);
            return null;
        }
    }

    /**
     * Takes one date, builds its PDF off the main thread and returns the path or server response,
     * or null on failure.
     */
    private class PdfGenerationTask extends AsyncTask<LocalDate, Void, String> {

        /**
         * Starts as today's log date from the HOS algorithm and is overwritten with the task's own
         * date in buildPdf; handleResult passes it to the listener with the result.
         */
        private LocalDate currentDate;

        public PdfGenerationTask() {
            currentDate = getHosAlgorithm().toLogDate(DateTime.now());
        }

        @Override
        protected String doInBackground(LocalDate... params) {
            return buildPdf(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResult(s);
        }

        /**
         * Gathers everything the PDF needs for params[0]: the daily record, the events between its
         * start and one day later, an optional certification entry and the day's DVIRs.
         */
        protected String buildPdf(LocalDate... params) {
            currentDate = params[0];
            IDriverDaily daily = getHosAlgorithm().getDailyForDate(currentDate);
            DateTime start = daily.getStartDateTime();
            DateTime end = start.plusDays(1);

            IAsset asset = getAppState().getCurrentAsset();
            // With no current asset the events are filtered as AOBRD.
            RegulationMode regulationMode = asset == null ? RegulationMode.AOBRD : asset.getRegulationModeValue();
            // Remarks whose note carries the border crossing prefix are left out
            List<IDriverHos> dailyLogEntries = StreamSupport.stream(HosHistoryUtils.Companion.filterHistoryForRegulation(
                getHosAlgorithm().getAllDriverHos(),
                start,
                end,
                regulationMode
            )).filter(
                (IDriverHos hos) ->
                    hos.getEventType() != EventType.Remark ||
                        !hos.getNote().startsWith(BorderCrossingEvent.Companion.getNotePrefix())
            ).collect(Collectors.toCollection(ArrayList::new));

            List<Dvir> dvirs;
            // Latest sticky vehicle-bus data, used only to build the certification event.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            // In ELD mode a CertifyLogEvent is built for the date on every run; its record is
            // added to the printed entries only when the day is already certified.
            if(RegulationMode.ELD == regulationMode) {
                IDriverHistory certification = new CertifyLogEvent(
                    getUserSession(),
                    vbusData,
                    currentDate,
                    DateTime.now()
                ).logDriverEvent();

                if(daily.isCertified() && certification != null) {
                    IDriverHos absCert = new DriverHos(certification);
                    // The certification entry is given zero length by setting its end time equal
                    // to its event time.
                    absCert.setEventEndTime(absCert.getEventTime());
                    dailyLogEntries.add(absCert);
                }
            }

            dvirs = getApplicationComponent().getDvirManager().getDailyDvirs(getUserPreferences(), daily);

            String resultUrl;
            try {
                // KitKat and later write the PDF locally through HosDailyLogPdf; older versions
                // post XML to the server and use the response body as the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    resultUrl = buildGraphicsPdf(daily, dvirs, dailyLogEntries);
                } else {
                    resultUrl = buildXmlPdf(daily, dailyLogEntries, dvirs);
                }
            } catch (VtException | IOException e) {
                FileLogger.logException(e);
                Log.e(logTag, "PDF Generation Failed", e);
                return null;
            }

            return resultUrl;
        }

        /**
         * Runs on the main thread. The count drops before the result is handled, so with two dates
         * the first result leaves 1 and the dialog open, while the second makes it 0, sets
         * finished and closes the dialog before that result is delivered.
         */
        protected void handleResult(String result) {
            --pendingCount;
            if(pendingCount <= 0) {
                finished = true;
                cancelTasks();
            }

            if(result == null) {
                showError();
            } else {
                if(listener != null) {
                    listener.onPdfReady(-1, result, currentDate);
                }
            }
        }

        /**
         * Writes the document through HosDailyLogPdf and returns an empty string, which is not
         * null, so handleResult passes an empty path to onPdfReady.
         */
        private String buildGraphicsPdf(
            IDriverDaily daily,
            List<Dvir> dvirs,
            List<IDriverHos> events
        ) throws FileNotFoundException {
            HosDailyLogPdf pdf = new HosDailyLogPdf(
                getAppContext(),
                daily,
                dvirs,
                events
            );
            pdf.writeContent();
            return "";
        }

        /**
         * Wraps the day in one DailyLogEntry with its base64 chart, adds a report section for the
         * same DVIRs, builds the XML and posts it for the account; the returned body is the task's
         * result.
         */
        @Deprecated
        private String buildXmlPdf(
            IDriverDaily daily,
            List<IDriverHos> dailyLogEntries,
            List<Dvir> dvirs
        ) throws java.io.EOFException, java.io.InterruptedIOException, java.net.ProtocolException, StreamResetException, IOException {
            List<DailyLogEntry> entries = new ArrayList<>();
            entries.add(new DailyLogEntry(daily, dailyLogEntries, encodeChart(daily)));

            String accountToken = authManager.getAccountToken(getUserSession().getAccount());

            PdfXmlWriter pdfSerializer = new PdfXmlWriter(
                getAcctPropUtils(),
                accountToken,
                reportUploader.getAppName(),
                dailyLogManager,
                assetUtil,
                DateFormat.is24HourFormat(getAppContext()),
                getAppContext(),
                getUserSession()
            );

            String xmlData = pdfSerializer
                .setEntries(entries)
                .setReportSection(
                    new XmlReportWriter(
                            getAppContext(),
                            getUserSession(),
                            assetUtil,
                            dvirs,
                            daily,
                            accountToken,
                            reportUploader.getAppName()
                    )
                )
                .buildXml();

            return reportUploader.postForBody(getUserSession().getAccount(), xmlData);
        }

        /**
         * Shows an error dialog while the fragment is resumed and a toast otherwise; the listener
         * is told in both cases.
         */
        private void showError() {
            String errorMessage = getString(StringResources.error_pdf_generation_failed);
            if(isResumed()) {
                ErrorDialog
                    .newInstance(errorMessage)
                    .show(activity.getFragmentManager(), "PdfErrorDialog");
            } else {
                Toast
                    .makeText(getAppContext(), errorMessage, Toast.LENGTH_LONG)
                    .show();
            }
            if(listener != null) {
                listener.onPdfError(errorMessage);
            }
        }
    }

    /**
     * One day's daily record, printable events and base64 PNG chart, read by PdfXmlWriter for each
     * driverDailyLog element.
     */
    static class DailyLogEntry {
        private IDriverDaily daily;
        private List<IDriverHos> events = new ArrayList<>();
        private String chartImage;

        DailyLogEntry(IDriverDaily daily, List<IDriverHos> events, String chartImage) {
            this.daily = daily;
            this.events = events;
            this.chartImage = chartImage;
        }

        IDriverDaily getDaily() {
            return daily;
        }

        public List<IDriverHos> getEvents() {
            return events;
        }

        public String getChartImage() {
            return chartImage;
        }
    }
}
