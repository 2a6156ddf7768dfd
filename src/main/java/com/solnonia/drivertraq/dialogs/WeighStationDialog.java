/*
 * Auto-closing alert for a weigh station whose location text arrives in the arguments bundle.
 * Factory.newInstance builds the base AutoCloseDialog arguments from the timeout and the
 * cancelable flag and adds the location. setupViews reads the location back, records an analytics
 * event only on first creation, and renders a centred icon followed by the location in a single
 * TextView.
 */
package com.solnonia.drivertraq.dialogs;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

		this.locationView = (TextView) view.findViewById(R.id.location);
		String location;

		Bundle arguments = getArguments();
		// Missing arguments or a missing location key fall back to an empty location, so the later
		// append never receives null.
		if (arguments != null && (location = arguments.getString("location")) != null) {
		} else {
			location = "";
		}

		// savedInstanceState is null only on first creation, so recreating the dialog after a
		// configuration change does not log the event again.
		if(savedInstanceState == null) {
			MixpanelTracker.trackEvent(getScreenName(), "Weigh Station Address", location);
		}

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		// The placeholder text only carries the image span. SPAN_EXCLUSIVE_EXCLUSIVE keeps the text
		// appended after it outside the icon.
		spannableStringBuilder.append("icon");
		spannableStringBuilder.setSpan(new CenteredImageSpan(getActivity(), R.drawable.home_alert_weigh_location), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Two spaces separate the icon from the location text.
		spannableStringBuilder.append("  ");
		spannableStringBuilder.append(location);

		this.locationView.setText(spannableStringBuilder);
	}

	public static final class Factory {
		private Factory() {
		}

		public final WeighStationDialog newInstance(int millis, boolean isCancelable, String location) {

			com.solnonia.drivertraq.dialogs.WeighStationDialog weighStationDialog = new com.solnonia.drivertraq.dialogs.WeighStationDialog();
			// The base arguments are created first so the location is stored in the same bundle as
			// the timeout and cancelable flag.
			Bundle arg = AutoCloseDialog.Companion.createArguments(millis, isCancelable);
			arg.putString("location", location);
			weighStationDialog.setArguments(arg);

			return weighStationDialog;
		}
	}
}
