/*
 * Shows when and how much driving time the driver regains at the next reset. The HOS algorithm's
 * current event type is checked first. On duty or driving shows one fixed message, and a completed
 * reset shows another. Otherwise the dialog shows the reset type's label, when the reset happens
 * relative to today, and the time gained. A single OK button closes it.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.services.service_violation.ResetInfo;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class GainTimeDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	
	public static GainTimeDialog newInstance() {
		
		Bundle arguments = new Bundle();
		GainTimeDialog dialog = new GainTimeDialog();
		
		dialog.setArguments(arguments);		
		
		return dialog;
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(AppResources.Layout.dialog_gain_time_at, null);
		
		DateTime now = DateTime.now();
		// The same now is used for the reset calculation and for the today comparison below, so
		// both refer to the same moment.
		ResetInfo resetInfo = new ResetInfo(getHosAlgorithm(), now);
		
		EventType status = getHosAlgorithm().getDriverHos().getEventType();	
		LinearLayout infoLayout = (LinearLayout) view.findViewById(AppResources.ViewIds.gainTimeDetailsLL);
		TextView noGainMessage = (TextView) view.findViewById(AppResources.ViewIds.gainTimeNaMessage);
		
		// An on-duty or driving status takes priority over any reset state.
		if (status == EventType.OnDuty || status == EventType.Driving) {
			infoLayout.setVisibility(View.GONE);
			noGainMessage.setText(getResources().getText(AppResources.StringResources.gain_time_message_on_duty_or_driving));
			noGainMessage.setVisibility(View.VISIBLE);
		}
		else
		{
			if (resetInfo.getType() == ResetInfo.ResetType.RESET_COMPLETE) {
				infoLayout.setVisibility(View.GONE);
				noGainMessage.setText(getResources().getText(AppResources.StringResources.gain_time_message_na));
				noGainMessage.setVisibility(View.VISIBLE);
			}
			else {			
				TextView whichTv = (TextView)view.findViewById(AppResources.ViewIds.gainTimeWhichTv);
				TextView whenTv = (TextView)view.findViewById(AppResources.ViewIds.gainTimeWhenTv);
				TextView howMuchTv = (TextView)view.findViewById(AppResources.ViewIds.gainTimeHowMuchTv);
				
				whichTv.setText(resetInfo.getType().getLabel());

				String whenString;
				// The 12- or 24-hour choice follows the device setting and is passed to the short
				// time formatter.
				boolean timeFormat = android.text.format.DateFormat.is24HourFormat(getAppContext());
				LocalDate today = now.toLocalDate();
				
				// The reset date is compared with now's local date. A reset on that day, the day
				// before or the day after gets a today, yesterday or tomorrow phrase with a short
				// time. For example, a reset the day after now at half past six uses the tomorrow
				// format.
				if ( resetInfo.getResetTime().toLocalDate().isEqual(today))
					whenString = String.format(getString(AppResources.StringResources.gain_time_today_at_format), TimeUtils.formatShortTime( resetInfo.getResetTime(), timeFormat ));
				else if( resetInfo.getResetTime().toLocalDate().isEqual(today.minusDays(1)))
					whenString = String.format(getString(AppResources.StringResources.gain_time_yesterday_at_format), TimeUtils.formatShortTime( resetInfo.getResetTime(), timeFormat ));
				else if(resetInfo.getResetTime().toLocalDate().isEqual(today.plusDays(1)))
					whenString = String.format(getString(AppResources.StringResources.gain_time_tomorrow_at_format), TimeUtils.formatShortTime( resetInfo.getResetTime(), timeFormat ));
				else
					whenString = DateTimeFormat.forPattern("dd-MMM-yy hh:mm a").print(resetInfo.getResetTime());

				whenTv.setText(whenString);			
				// The gained duration is shown as hours and minutes.
				howMuchTv.setText(TimeUtils.formatDurationHoursMinutes(resetInfo.getDuration()));
			}
		}
		
		// Build the dialog
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
	
		builder
		.setTitle(getString(AppResources.StringResources.gain_time_at))
		.setView(view)
		.setPositiveButton(android.R.string.ok, null);
			
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		
		// Acts only on the neutral button.
		if (which == DialogInterface.BUTTON_NEUTRAL) {			
			dialogInterface.dismiss();
		}
	}

}
