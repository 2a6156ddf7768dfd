/*
 * Drives certification of one day's driver log. tryCertify either refuses, asks the driver to go
 * off duty, or shows the certification agreement, and each dialog's answer returns through
 * onActivityResult under a request code. Agreeing leads to a stored or newly captured signature,
 * then to PDF generation in a retained headless CertifiedLogFragment. Its onPdfReady callback
 * marks the day certified with its duty totals and saves it. The success dialog then triggers
 * publishing and an offer to email the log, and editDate, kept across recreation, selects the day
 * for every step.
 */
package com.solnonia.drivertraq.certify;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.GoOffDutyDialog;
import com.solnonia.drivertraq.main.MainDashboardFragment;
import com.solnonia.hos.duration.DutyTimeCalculator;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.driverevents.OffDutyEvent;
import com.solnonia.vtlib.form.pdf.CertifiedLogFragment;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CertifyLogFragment extends BaseFragment implements CertifiedLogFragment.PdfCallback {
    /**
     * Day being certified. It is restored from saved state in onCreate, otherwise taken from the
     * newInstance arguments in onActivityCreated, unless setEditDate filled it first.
     */
    private LocalDate editDate;
    private DailyLogManager logManager;
    /**
     * Headless PDF generator kept in the fragment manager under a fixed tag so it can be found
     * again after recreation. sendCertifiedLogs drives it, and this class receives its PdfCallback
     * results.
     */
    private CertifiedLogFragment pdfFragment;
    private NetworkUtils connectivityHelper;

    public CertifyLogFragment() {
    }

    /**
     * Stores the date under the same "editDate" key that onSaveInstanceState writes and onCreate
     * reads.
     */
    public static CertifyLogFragment newInstance(LocalDate editDate) {
        CertifyLogFragment fragment = new CertifyLogFragment();
        Bundle args = new Bundle();
        args.putSerializable("editDate", editDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Retaining the instance keeps editDate and the pdfFragment reference across configuration
        // changes.
        setRetainInstance(true);

        FragmentManager fm = getFragmentManager();
        pdfFragment = (CertifiedLogFragment) fm.findFragmentByTag("pdfDriverTraqFragment");

        // An existing tagged fragment is reused only while it still has a target fragment.
        // Otherwise a fresh one is added with this fragment as its listener, so onPdfReady reaches
        // this instance.
        if (pdfFragment == null || pdfFragment.getTargetFragment() == null) {
            pdfFragment = CertifiedLogFragment.newInstance(CertifiedLogFragment.GenerationType.CERTIFYING_LOG);
            pdfFragment.setListener(this);
            fm.beginTransaction().add(pdfFragment, "pdfDriverTraqFragment").commit();
        }
        
        logManager = getApplicationComponent().getDailyLogManager();
        connectivityHelper = getApplicationComponent().getNetworkUtils();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("editDate")) {
                editDate = (LocalDate) savedInstanceState.getSerializable("editDate");
            }
        }
    }

    public void setEditDate(LocalDate editDate) {
        this.editDate = editDate;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments are only a fallback: a date restored in onCreate or passed to setEditDate
        // takes precedence.
        if (editDate == null) {
            editDate = (LocalDate) getArguments().getSerializable("editDate");
        }
    }

    /**
     * Entry point for certifying editDate. The dialogs it opens report back through
     * onActivityResult with request code 1 (certify agreement) or 3 (go off duty).
     */
    public void tryCertify() {
        IDriverDaily daily = getHosAlgorithm().getDailyForDate(editDate);

        // Below API 19, a missing network connection stops the attempt before any other check
        // runs.
        if (Build.VERSION.SDK_INT < 19 && !connectivityHelper.isNetworkConnected()) {
            // No connectivity, inform user
            InfoDialog.newInstance(
                    getString(AppResources.StringResources.error_connectivity_title),
                    getString(AppResources.StringResources.error_connectivity), null, null)
                    .show(getFragmentManager(), getTag());
            return;
        }

        // When this session check returns false for editDate, only an info dialog is shown and the
        // flow ends there.
        if (!DailyLogManager.hasUncertifiedPriorDays(getUserSession(), editDate)) {
            InfoDialog.newInstance(
                    getString(AppResources.StringResources.error_connot_certify_log_title),
                    getString(AppResources.StringResources.error_connot_certify_log_message),
                    getString(AppResources.StringResources.ok), null)
                    .show(getActivity().getFragmentManager(), null);
        } else if (
                ((getHosAlgorithm().getDriverHos().getEventType() == EventType.OffDuty)
                        && !(getHosAlgorithm().getDriverHos().isPersonalConveyance() || getHosAlgorithm().getDriverHos().isYardMoves()))
                        || !daily.isCurrentLog()
                ) { 
            // The agreement dialog opens directly when the driver is off duty without personal
            // conveyance or yard moves, or when the day is not the current log; in every other
            // case the driver is first asked to go off duty.
            showCertifyDialog();
        } else {
            DialogFragment dialog = GoOffDutyDialog.newInstance();
            dialog.setTargetFragment(this, 3);
            dialog.show(getActivity().getFragmentManager(), "ConfirmOffDuty");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore the same day after the fragment is recreated.
        outState.putSerializable("editDate", editDate);
    }

    private void sendCertifiedLogs() {
        // The single day is wrapped in a list for generate; the result arrives asynchronously in
        // onPdfReady.
        List<LocalDate> dates = new ArrayList<>(Collections.singletonList(editDate));
        pdfFragment.generate(dates);
    }

    @Override
    public void onPdfReady(int status, String pdfPath, LocalDate logDate) {
        // Only RESULT_OK updates the log; any other status leaves the day uncertified and shows
        // nothing.
        if (status == Activity.RESULT_OK) {
            IDriverDaily daily = getHosAlgorithm().getDailyForDate(logDate);
            DateTime fromDate = daily.getStartDateTime();
            DateTime toDate = fromDate.plusDays(1).minus(1); // Time 00:00:00 000 -> 23:59:59:999
            // The calculator totals every recorded driver status inside that one-day window, and
            // its five totals are copied onto the daily below.
            DutyTimeCalculator calculator = new DutyTimeCalculator(getHosAlgorithm().getAllDriverHos(), fromDate, toDate);

            DateTime now = DateTime.now();

            // The certified flag, PDF path, timestamp and totals are all set before
            // saveDailyAndSync, so they are persisted in one save.
            daily.setCertified(true);
            daily.setPdfPath(pdfPath);
            daily.setCertifyTimestamp(now);
            daily.setTotalDrivingHours(calculator.getDriveTime());
            daily.setTotalOnDutyNDHours(calculator.getOnDutyTime());
            daily.setTotalOffDutyHours(calculator.getOffDutyTime());
            daily.setTotalSleeperHours(calculator.getSleepTime());
            daily.setTotalWaitingAtWellSiteHours(calculator.getWaitingAtWellSiteTime());

            logManager.saveDailyAndSync(getUserSession(), daily);
            showSuccessMessage();
            AppPreferences pm = getApplicationComponent().getPreferencesManager();
            // Running count of certified logs in preferences, raised by one for each successful
            // PDF.
            pm.setCertifiedLogCount(pm.getCertifiedLogCount() + 1);
        }
    }

    @Override
    public void onPdfError(String errorMsg) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the certify agreement, 2 the email prompt, 3 going off duty, 4 the
        // closed success dialog, and 5 signature capture.
        switch (requestCode) {
            case 1:
                // User agrees on certification
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // check if signature already exists
                    if (DeviceUtils.decodeSignature(getUserPreferences().getDriverSignature()) != null) {
                        sendCertifiedLogs();
                    } else {
                        // No stored signature decodes, so one is captured first. Its result
                        // returns under request code 5, which then continues to sendCertifiedLogs.
                        Intent in = new Intent(getActivity(), SignatureActivity.class);
                        startActivityForResult(in, 5);
                    }
                }
                break;
            case 2:
                // Ask if logs should be mailed
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // The email covers only the day being certified.
                    List<IDriverDaily> logs = new ArrayList<>();
                    IDriverDaily daily = getHosAlgorithm().getDailyForDate(editDate);
                    logs.add(daily);
                    logManager.emailLogs(getUserPreferences(), logs);
                }
                break;
            case 3:
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // Needs a VbusDataHolder sticky event to be present; its latest vehicle data
                    // goes into the off-duty event.
                    VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                    new OffDutyEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                    // After logging off duty, the flow continues to the same agreement dialog that
                    // tryCertify shows on its direct path.
                    showCertifyDialog();
                    Toast.makeText(getActivity(), getString(AppResources.StringResources.status_changed_to_off_duty),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // The signature is stored in user preferences before generation, so later
                    // certifications can skip capture.
                    String signature = data.getExtras().getString("EXTRA_SIGNATURE_RESULT_KEY");
                    getUserPreferences().setDriverSignature(signature);
                    sendCertifiedLogs();
                } else if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                    // Cancelling signature capture only shows a toast, and nothing is certified.
                    Toast.makeText(getActivity(), getString(AppResources.StringResources.no_signature_found),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                // Runs for any result code once the success dialog closes: the certified day is
                // published, then the driver is offered an email under request code 2.
                getApplicationComponent().getIntegrationPublisher().publish(getHosAlgorithm().getDailyForDate(editDate));

                DialogFragment dialog = ConfirmDialog.newInstance(
                        getString(AppResources.StringResources.log_report),
                        getString(AppResources.StringResources.email_the_certified_logs_now),
                        getString(AppResources.StringResources.yes),
                        getString(AppResources.StringResources.no), null);
                dialog.setTargetFragment(this, 2);
                dialog.show(getActivity().getFragmentManager(), null);
                break;
        }
    }

    private void showCertifyDialog() {
        DialogFragment dialog = ConfirmDialog.newInstance(
                getString(AppResources.StringResources.certify_log),
                getString(AppResources.StringResources.certification_message),
                getString(AppResources.StringResources.agree),
                getString(AppResources.StringResources.not_ready), null);
        // Request code 1 routes the agree or not-ready answer back into onActivityResult.
        dialog.setTargetFragment(this, 1);
        dialog.show(getActivity().getFragmentManager(), "CertifyLogDialog");
    }

    private void showSuccessMessage() {
        // onPdfReady can run while the fragment is not resumed. In that case a toast on the
        // application context replaces the dialog, so request code 4 and the publish and email
        // steps are not reached.
        if (isResumed()) {
            DialogFragment dialog = InfoDialog.newInstance(
                    null,
                    getString(AppResources.StringResources.certify_log_success_message),
                    getString(AppResources.StringResources.ok), null);
            dialog.setTargetFragment(this, 4);
            dialog.show(getActivity().getFragmentManager(), null);
        } else {
            Toast.makeText(
                    getAppContext(),
                    getString(AppResources.StringResources.certify_log_success_message),
                    Toast.LENGTH_LONG).show();

        }
        // Posted in both branches, after the dialog or the toast, as a
        // MainDashboardFragment.UncertifiedLogsEvent on the default bus.
        EventBus.getDefault().post(new MainDashboardFragment.UncertifiedLogsEvent());
    }
}
