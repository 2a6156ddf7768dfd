/*
 * Produces a report file for one DVIR on a background AsyncTask while a progress dialog is shown,
 * then reports the outcome to a PdfListener. On KitKat and later the file is built locally with
 * DvirPdfBuilder. On older versions the inspection is serialized to XML by XmlReportWriter and
 * posted through ReportUploader, which saves the response under a per-account file name. The
 * fragment retains its instance, so the task, the dialog and the finished flag outlive activity
 * recreation. Callers must set the DVIR before startGeneration, and onActivityCreated must already
 * have run because the task shows the progress dialog.
 */
package com.solnonia.vtlib.form.pdf;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.exception.VtException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvirPdfFragment extends BaseFragment {

    private static final String TAG = "q";
    private Dvir dvir;
    private Activity activity;
    /**
     * Set when the task completes, so onResume can dismiss the progress dialog again if the
     * fragment was not in the foreground when the task ended.
     */
    private boolean finished = false;
    private ProgressDialogFragment progressDialog;
    private PdfGenerationTask task;
    private PdfListener listener;

    private AccountHelper authTokenProvider;
    private AssetManager assetManager;
    private ReportUploader uploader;


    public static DvirPdfFragment newInstance() {
        DvirPdfFragment fragment = new DvirPdfFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // Reuses a progress dialog fragment still registered under this tag, so a recreated
        // activity does not get a second one; a new dialog is created only when none is found.
        progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialog");
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.generating_pdf_ellipsis), false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Retaining the instance keeps the running task and its callbacks bound to this same
        // fragment across configuration changes.
        setRetainInstance(true);
        authTokenProvider = getApplicationComponent().getAccountHelper();
        assetManager = getApplicationComponent().getAssetManager();
        uploader = getApplicationComponent().getReportUploader();

    }

    /**
     * Clears the target fragment and skips the default state saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(null, -1);
    }

    public void setListener(PdfListener listener) {
        this.listener = listener;
    }

    public DvirPdfFragment setDvir(Dvir dvir) {
        this.dvir = dvir;
        return this;
    }

    public void startGeneration() {
        // Each call creates a fresh task because an AsyncTask can be executed only once.
        task = new PdfGenerationTask();
        task.execute();
    }

    public boolean isGenerating() {
        // False before startGeneration. True from execute through onPostExecute, because AsyncTask
        // reports FINISHED only after that callback returns.
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finished) {
            progressDialog.dismissSafely();
        }
    }

    public interface PdfListener {
        void onSuccess(Dvir dvir);
        void onFailure(Dvir dvir);
    }

    private class PdfGenerationTask extends AsyncTask<Void, Void, Integer> {

        private String fileName;

        @Override
        protected void onPreExecute() {
            finished = false;
            progressDialog.showProgress(getFragmentManager());
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs off the main thread; the daily log for the inspection's start time supplies the
            // driver and carrier data that both report paths take.
            IDriverDaily driverDaily = getHosAlgorithm().getDriverDaily(dvir.getStartTime());
            List<Dvir> dvirs = new ArrayList<>();
            dvirs.add(dvir);
            fileName = FileUtils2.getDvirFileName(getUserSession().getAccount(), dvir);
            // Inside this block, VtException, IOException and NullPointerException become result
            // 0, which onPostExecute treats as failure because it differs from Activity.RESULT_OK
            // (-1).
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return printPdf(driverDaily, dvirs);
                }
                // Below KitKat the uploader produces the file: downloadTo returns -1 (equal to
                // Activity.RESULT_OK) after saving the response, or 0 when the XML is null or
                // empty.
                return uploadReport(driverDaily, dvirs);
            } catch (VtException | IOException |NullPointerException e) {
                FileLogger.logException(e);
                Log.e(TAG, "PDF Generation Failed", e);
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread; the listener is notified before the dialog is dismissed,
            // and finished is set so that a paused fragment dismisses the dialog again in
            // onResume.
            if (result == Activity.RESULT_OK) {
                if (listener != null) {
                    listener.onSuccess(dvir);
                }
            } else {
                showError();
                if (listener != null) {
                    listener.onFailure(dvir);
                }
            }
            finished = true;
            progressDialog.dismissSafely();
        }

        private int uploadReport(IDriverDaily driverDaily, List<Dvir> dvirs)
                throws IOException
        {
            String accountToken = authTokenProvider.getAccountToken(getUserSession().getAccount());
            // toXmlString returns null when serialization fails, and downloadTo treats that like
            // an empty body and answers with 0.
            String xmlString = new XmlReportWriter(
                    getAppContext(),
                    getUserSession(),
                    assetManager,
                    dvirs,
                    driverDaily,
                    accountToken,
                    uploader.getAppName()
            ).toXmlString();
            Account account = getUserSession().getAccount();
            return uploader.downloadTo(account, xmlString, fileName);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private int printPdf(IDriverDaily driverDaily, List<Dvir> dvirs)
                throws FileNotFoundException
        {
            DvirPdfBuilder pdfBuilder = new DvirPdfBuilder(getAppContext(), driverDaily, dvirs);
            pdfBuilder.writeContent();
            return Activity.RESULT_OK;
        }

        private void showError() {
            String error = getString(R.string.error_pdf_generation_failed);
            // The ErrorDialog is shown only while the fragment is resumed, since a fragment
            // transaction after state saving can throw; otherwise a Toast, which needs no fragment
            // manager, carries the message.
            if (isResumed()) {
                ErrorDialog.newInstance(error).show(activity.getFragmentManager(), "PdfErrorDialog");
            } else {
                Toast.makeText(getAppContext(), error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
