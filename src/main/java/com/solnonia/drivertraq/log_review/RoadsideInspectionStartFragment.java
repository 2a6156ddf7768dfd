/*
 * Start screen that offers three actions: open RoadsideInspectionActivity, show a
 * TransferDataDialog, or email the certified logs. Every onResume runs updateViews, which sets
 * reviewDays and shows either the email option or the data-transfer option, depending on the
 * regulation mode. The email flow goes from the button to a ConfirmDialog aimed at this fragment
 * with request code 0. If the dialog returns RESULT_OK, onActivityResult rebuilds the certified
 * list and hands it to DailyLogManager.emailLogs. getCertifiedLogs reads reviewDays, so its result
 * depends on updateViews having run first.
 */
package com.solnonia.drivertraq.log_review;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DailyLogManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class RoadsideInspectionStartFragment extends BaseFragment {

    private TextView reviewLogsLabel;
    private TextView emailLogsLabel;
    private DailyLogManager logSender;
    /**
     * Number of days before today to scan for certified logs. It is set only in updateViews and
     * stays 0 until the first onResume.
     */
    private int reviewDays;
    private LinearLayout emailLogsWrapper;
    private LinearLayout dataTransferWrapper;

    public static RoadsideInspectionStartFragment newInstance() {
        RoadsideInspectionStartFragment instance = new RoadsideInspectionStartFragment();
        Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so logSender and reviewDays
        // survive. The view fields are refilled each time onCreateView runs.
        setRetainInstance(true);
        logSender = getApplicationComponent().getDailyLogManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View view = inflater.inflate(R.layout.roadside_inspection_start_fragment, container, false);

        Button startInspectionBtn = (Button)view.findViewById(R.id.startInspectionBtn);
        Button transferDataBtn = (Button)view.findViewById(R.id.dataTransferBtn);
        Button emailLogsBtn = (Button)view.findViewById(R.id.emailLogsBtn);
        emailLogsWrapper = (LinearLayout)view.findViewById(R.id.emailLogsWrapper);
        dataTransferWrapper = (LinearLayout)view.findViewById(R.id.dataTransferWrapper);

        startInspectionBtn.setOnClickListener(view1 ->
                startActivity(new Intent(getActivity(), RoadsideInspectionActivity.class))
        );

        transferDataBtn.setOnClickListener(view12 -> {
            TransferDataDialog.newInstance().show(getActivity().getFragmentManager(),
                    "TransferDataDialog");
        });

        emailLogsBtn.setOnClickListener(view13 -> {
            // Each call to getCertifiedLogs rescans every day in the window, so the list is built
            // once for the check and again for the count in the message.
            if (getCertifiedLogs().size() > 0) {
                String message = String.format(getString(R.string
                        .warning_email_driver_logs_message), getCertifiedLogs().size());

                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                        getString(R.string.warning_email_driver_logs_title),
                        message,
                        getString(R.string.proceed),
                        getString(R.string.cancel), null);

                // The target fragment and request code 0 let the dialog's result reach
                // onActivityResult below, which checks for that same code.
                confirmDialog.setTargetFragment(this, 0);
                confirmDialog.show(getFragmentManager(), getTag());
            } else {
                // When the window holds no certified log, an info dialog is shown and no email is
                // sent.
                InfoDialog.newInstance(
                        getString(R.string.error_no_certified_logs_title),
                        getString(R.string.error_no_certified_logs_message),
                        null,
                        null)
                        .show(getFragmentManager(), getTag());
            }
        });

        reviewLogsLabel = (TextView)view.findViewById(R.id.reviewLogsLabel);
        emailLogsLabel = (TextView)view.findViewById(R.id.emailLogsLabel);

        return view;
    }

    private void updateViews() {

        IDriverDaily today = getHosAlgorithm().getDriverDaily(DateTime.now());
        // The USA uses a 7-day window. Elsewhere the window is 14 days, or 24 when
        // hasCanOilWellServicePermit is true for today's daily.
        if (getUserPreferences().getCountry() == Country.USA) {
            reviewDays = 7;
        } else {
            reviewDays = HosExceptionChecks.hasCanOilWellServicePermit(today) ? 24 : 14;
        }

        // Both labels show the same reviewDays count that getCertifiedLogs scans.
        reviewLogsLabel.setText(String.format(getString(R.string.ri_review_logs_description),
                reviewDays));
        emailLogsLabel.setText(String.format(getString(R.string.ri_email_logs_description),
                reviewDays));

        // hide/show appropriate options based on the reg mode
        RegulationMode regulationMode = getAppState().getCurrentAsset() == null ? RegulationMode.ELD : getAppState().getCurrentAsset().getRegulationModeValue();
        // With no current asset, the mode is treated as ELD. The two conditions are opposites, so
        // exactly one of the two wrappers is visible.
        emailLogsWrapper.setVisibility(regulationMode == RegulationMode.AOBRD ? View.VISIBLE :
                View.GONE);
        dataTransferWrapper.setVisibility(regulationMode != RegulationMode.AOBRD ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed dialog from the email flow (request code 0) sends logs. The list is
        // recomputed here rather than reused from the click handler.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            logSender.emailLogs(getUserPreferences(), getCertifiedLogs());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private List<IDriverDaily> getCertifiedLogs() {
        List<IDriverDaily> certifiedLogs = new ArrayList<>();

        // Starts from the HOS log date for the current moment, not the calendar date.
        LocalDate date = getHosAlgorithm().toLogDate(DateTime.now());
        // The bound is inclusive, so reviewDays + 1 dates are checked. With 7, that is today plus
        // the 7 days before it, 8 dailies in all.
        for (int i = 0; i <= reviewDays; i++) {
            LocalDate currentDate = date.minusDays(i);
            IDriverDaily daily = getHosAlgorithm().getDailyForDate(currentDate);
            if (daily.isCertified()) {
                certifiedLogs.add(daily);
            }
        }

        return certifiedLogs;
    }

}
