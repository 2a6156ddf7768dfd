/*
 * Shows a yes/cancel alert. On yes, it passes the user session and the application component to
 * the injected DiagnosticReportSender, then calls the optional listener's onDone. reportSender is
 * filled in by inject, so injection must happen before yes can be tapped.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.remote.DiagnosticReportSender;

import javax.inject.Inject;

/** Asks to send a diagnostic report (the session's details) to support; sends it on Yes and reports done. */
public class DiagnosticReportDialog extends BaseDialogFragment {
    public static final Factory FACTORY = new Factory();

    public interface ReportListener {
        void onDone();
    }

    @Inject
    DiagnosticReportSender reportSender;
    /**
     * Held only in this instance, not in the arguments. It may be null, in which case yes still
     * sends the report and simply notifies no one.
     */
    private ReportListener listener;

    public static final class Factory {
        private Factory() {
        }

        public DiagnosticReportDialog newInstance() {
            return new DiagnosticReportDialog();
        }
    }

    public void setListener(ReportListener listener) {
        this.listener = listener;
    }

    @Override
    protected void inject(AppComponent component) {
        component.inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.diagnostic_report_title)
                .setMessage(R.string.diagnostic_report_message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    reportSender.send(getUserSession(), getApplicationComponent());
                    // onDone runs as soon as send returns. Whether the report has actually been
                    // delivered by then depends on the sender.
                    if (listener != null) listener.onDone();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
