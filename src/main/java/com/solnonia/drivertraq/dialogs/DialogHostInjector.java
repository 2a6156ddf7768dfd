package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.remote.DiagnosticReportSender;
import com.solnonia.vtlib.remote.ReassignPushSender;

public final class DialogHostInjector {

    /**
     * Stores the given sender in the dialog's package-visible reassignPushSender field.
     */
    public static void injectReassignPushSender(AcceptHistoryDialog dialog, ReassignPushSender reassignPushSender) {
        dialog.reassignPushSender = reassignPushSender;
    }

    /**
     * Stores the given sender in the dialog's package-visible reportSender field.
     */
    public static void injectReportSender(DiagnosticReportDialog dialog, DiagnosticReportSender reportSender) {
        dialog.reportSender = reportSender;
    }

}
