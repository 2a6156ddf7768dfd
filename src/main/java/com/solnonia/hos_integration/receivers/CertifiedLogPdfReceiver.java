/*
 * Returns the PDF report of a certified daily log for the date given in CL_DATE. The date is
 * parsed first, and the request is rejected with error 80 when it is invalid or in the future, or
 * error 81 when that day's log is not certified. A PDF already in app storage is broadcast at once
 * as a file URI. Otherwise a generator activity is started with the original request's action and
 * extras so it can produce the PDF.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solnonia.hos_integration.driverlogs.CertifiedLogPdfGeneratorActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;

import org.joda.time.LocalDate;

public class CertifiedLogPdfReceiver extends AbstractReceiver {

    private static final String TAG = "CertifiedLogPdfReceiver";

    CertifiedLogPdfReceiver(Context context, Intent intent) {
        super(context, intent);
    }

    public void handleRequest() {
        LocalDate date = parseLogDate();
        // A null date means parseLogDate has already sent error 80, so nothing more is replied
        // here.
        if (!hasSession() || date == null) {
            return;
        }
        // Compared with the device's current local date, so today's log is allowed and only later
        // dates get error 80.
        if (date.isAfter(LocalDate.now())) {
            replyError(80, "Log with date ['" + date.toString() + "'] was not yet exists");
            return;
        }

        IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(date);
        if (!driverDaily.isCertified()) {
            replyError(81, "Log was not yet certified, cannot retrieve its pdf report");
            return;
        }

        // The file name comes from the daily log itself, so each log has its own cached PDF in the
        // storage directory.
        File pdf = new File(FileUtils2.getStorageDir(getContext()), FileUtils2.getDotFileName(driverDaily));
        if (pdf.exists()) {
            broadcastPdfResult(getContext(), getIntent().getAction(), pdf, date);
            return;
        }

        // no cached pdf yet, let the generator activity create and send it
        Intent intent = new Intent(getContext(), CertifiedLogPdfGeneratorActivity.class);
        intent.setAction(getIntent().getAction());
        // Copies every extra of the request, including CL_DATE and REQUEST_CODE, so the activity
        // sees the same inputs.
        intent.putExtras(getIntent());

        // NEW_TASK is needed because the context used here need not be an Activity, and starting
        // an activity from a non-Activity context requires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        this.getContext().startActivity(intent);
    }

    /**
     * The reply echoes the date as text alongside the file URI and sets no REQUEST_CODE, so the
     * date is what ties it to its request.
     */
    public static void broadcastPdfResult(Context context, String action, File pdf, LocalDate date) {
        Uri fileUri = FileUtils2.getFileUri(context, pdf);

        Intent result = new Intent(action.concat("_RESULT"));

        result.putExtra("RESULT_CODE", Activity.RESULT_OK);
        result.putExtra("CL_DATE", date.toString());
        result.putExtra("HOS_EXTRA_CL_PDF_FILE", fileUri);

        context.sendBroadcast(result, PERMISSION);
    }

    /**
     * A malformed CL_DATE makes parse throw; any exception is turned into error 80 carrying its
     * message, and null is returned.
     */
    private LocalDate parseLogDate() {
        try {
            return LocalDate.parse(getIntent().getStringExtra("CL_DATE"));
        } catch (Exception e) {
            replyError(80, e.getMessage());
            return null;
        }
    }

}
