package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.CenteredImageSpan;
import com.solnonia.vtlib.util.MixpanelTracker;

/** A dialog that alerts the user about a weigh station and shows its location */
	public final class WeighStationDialog extends AutoCloseDialog {
		private TextView locationView;
		public static final Factory factory = new Factory();

	@Override
	public int getLayoutId() {
		return R.layout.dialog_weigh_station; 
	}

	@Override
	public String getScreenName() {
		return "Weigh Station Alert";
	}

	@Override
	public void setupViews(View view, Bundle savedInstanceState) {
		super.setupViews(view, savedInstanceState);

		View findViewById = view.findViewById(R.id.location);
		this.locationView = (TextView) findViewById;

		String string;

		Bundle arguments = getArguments();
		// Falls back to an empty string when there are no arguments or no "location" entry.
		if (arguments != null && (string = arguments.getString("location")) != null) {
		} else {
			string = "";
		}

		// Tracked only on first creation, not when the dialog is restored from saved state.
		if(savedInstanceState == null) {
			MixpanelTracker.trackEvent(getScreenName(), "Weigh Station Address", string);
		}

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		// The placeholder text only carries the image span. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE,
		// so the text appended after it stays outside the icon.
		spannableStringBuilder.append("icon");
		Activity activity = getActivity();
		Context context = (Context) activity;
		int weigh_station_location_icon = R.drawable.home_alert_weigh_location;
		spannableStringBuilder.setSpan(new CenteredImageSpan(context, weigh_station_location_icon), 0, spannableStringBuilder.length(), 33);
		spannableStringBuilder.append("  ");
		spannableStringBuilder.append(string);

		TextView textView = this.locationView;

		textView.setText(spannableStringBuilder);
	}

	public static final class Factory {
		private Factory() {
		}

		public final WeighStationDialog newInstance(int seconds, boolean isCancelable, String location) {

			com.solnonia.drivertraq.dialogs.WeighStationDialog weighStationDialog = new com.solnonia.drivertraq.dialogs.WeighStationDialog();
			// The bundle carries AutoCloseDialog's timing and cancelable settings. The location is
			// added under the key that setupViews reads.
			Bundle arg = AutoCloseDialog.Companion.createArguments(seconds, isCancelable);
			arg.putString("location", location);
			weighStationDialog.setArguments(arg);

			return weighStationDialog;
		}
	}
}
