/*
 * Shows a read-only recap of one log day: hours available tomorrow, hours used over the cycle
 * window, and on-duty hours for that day. The day arrives through the fragment arguments set by
 * newInstance. onCreateDialog looks up that day's daily row and its drive limits from the HOS
 * algorithm and picks one end instant. It feeds that same instant to all three HosTimeUtils
 * calculations, so every figure describes the same moment. onActivityCreated then tints the dialog
 * window once the dialog exists.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.AppResources.ColorIds;
import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosTimeUtils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class DrivertraqRecapDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    protected static final String ARG_RECAP_DAY = "ARG_RECAP_DAY";

    /**
     * The date is stored as a Serializable argument so it survives fragment recreation;
     * onCreateDialog reads it back under ARG_RECAP_DAY.
     */
    public static DrivertraqRecapDialog newInstance(LocalDate logDate) {

        Bundle args = new Bundle();
        DrivertraqRecapDialog frag = new DrivertraqRecapDialog();
        args.putSerializable(ARG_RECAP_DAY, logDate);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Standard fragment lifecycle method
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Connect to UI
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(Layout.dialog_drivertraq_recap, null);

        String header = getResources().getString(StringResources.recapHeader);
        String hoursWithin = getResources().getString(StringResources.recapTotalHoursWithin);

        LocalDate logDate = (LocalDate) getArguments().getSerializable(ARG_RECAP_DAY);
        IDriverDaily recapRow = getHosAlgorithm().getDailyForDate(logDate);
        IDriveLimits recapPolicy = recapRow.getDriveLimits(getHosAlgorithm().getCountry());

        // Cycle length in days and the cycle hour limit feed only the header strings below; they
        // do not change any computed duration.
        int cycleDays = recapPolicy.getCycleDays().getDays();
        long maxContHosHours = recapPolicy.getCycleLimit().getStandardHours();

        // For the current log that is not yet certified, the recap runs up to now. For any other
        // day it runs to the last millisecond of that day (start plus one day, minus 1 ms), so a
        // past day's totals cover exactly that day.
        DateTime endTime;
        if (recapRow.isCertified() == false && recapRow.isCurrentLog())
            endTime = DateTime.now();
        else
            endTime = recapRow.getStartDateTime().plusDays(1).minus(1);

        TextView etHoursAvailableTomorrow = (TextView) content.findViewById(ViewIds.etHoursAvailableTomorrow);
        TextView etTotalHoursWithin = (TextView) content.findViewById(ViewIds.etTotalHoursWithin);
        TextView etOnDutyHoursToday = (TextView) content.findViewById(ViewIds.etOnDutyHoursToday);
        TextView tvRecapHeader = (TextView) content.findViewById(ViewIds.tvRecapHeader);
        TextView tvTotalHoursWithin = (TextView) content.findViewById(ViewIds.tvTotalHoursWithin);

        // Bind Hours Available Tomorrow
        etHoursAvailableTomorrow.setText(
                TimeUtils.formatDurationHoursMinutes(
                        HosTimeUtils.getLeftDuration(
                                getHosAlgorithm(), endTime)));

        // Bind Total hours worked in last x days
        etTotalHoursWithin.setText(
                TimeUtils.formatDurationHoursMinutes(
                        HosTimeUtils.getUsedDuration(
                                getHosAlgorithm(), endTime)));

        // On-duty time for the recap day alone, from its start to the chosen end instant.
        etOnDutyHoursToday.setText(
                TimeUtils.formatDurationHoursMinutes(
                        HosTimeUtils.getTotalHosUsage(
                                getHosAlgorithm(),
                                recapRow.getStartDateTime(),
                                endTime
                        )));

        // Bind header text
        tvRecapHeader.setText(String.format(header, maxContHosHours, cycleDays));
        // The "within" label counts the cycle minus one day, so an 8-day cycle shows 7.
        tvTotalHoursWithin.setText(String.format(hoursWithin, cycleDays - 1));

        TextView titleTv = DeviceUtils.createTitleView(
                getActivity(), ColorIds.title_bar_text_color,
                ColorIds.title_bar_color, getActivity().getResources().getString(StringResources.daily_recap_title),
                (Gravity.CENTER_VERTICAL | Gravity.LEFT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(titleTv)
                .setView(content);
        return builder.create();
    }

    /**
     * Sets the dialog window background once the dialog is created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog has already been built from onCreateDialog by this callback, so getDialog()
        // has a window to style here.
        getDialog().getWindow().setBackgroundDrawableResource(ColorIds.recap_dialog_window_color);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes the clicked button index as the result code to the target fragment, with no data
        // Intent; a target fragment must have been set before this runs.
        getTargetFragment().onActivityResult(getTargetRequestCode(), which, null);
    }
}
