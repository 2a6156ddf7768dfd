package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.TimePicker;

import com.solnonia.vtlib.AppResources;

/**
 * Builds a platform time picker from values stored by newInstance, and hands the picked time to a
 * target fragment or to the hosting activity. The choice of receiver is made only when a time is
 * set.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * The values go into the fragment's arguments Bundle rather than into fields, so the platform
     * can restore them when it re-creates the fragment.
     */
    public static TimePickerFragment newInstance(String title, int hour, int minute) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        TimePickerFragment t = new TimePickerFragment();
        t.setArguments(args);
        return t;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // the arguments given to newInstance
        String title = getArguments().getString("title");
        // If a key is absent the picker opens at 0, so a fragment built without newInstance starts
        // at 00:00.
        int hour = getArguments().getInt("hour", 0);
        int minute = getArguments().getInt("minute", 0);

        // The clock mode follows the device's 12/24-hour setting, not the caller.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.getWindow().setBackgroundDrawableResource(AppResources.ColorIds.white);
        // The window is shrunk to wrap its content on a white background instead of using the
        // default dialog size.
        WindowManager.LayoutParams wmlp = timePickerDialog.getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        timePickerDialog.getWindow().setAttributes(wmlp);

        return timePickerDialog;
    }

    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

        // A TimePickerTargetListener target comes first because it also gets the request code,
        // which lets one fragment tell several pickers apart.
        if (getTargetFragment() instanceof TimePickerTargetListener) {
            ((TimePickerTargetListener) getTargetFragment()).onTargetTimeSet(getTargetRequestCode(), timePicker, hourOfDay, minute);
        } else {

            TimePickerDialog.OnTimeSetListener listener = null;
            // The fallbacks are tried in order: a target fragment with the plain listener, then
            // the activity.
            if (getTargetFragment() instanceof TimePickerDialog.OnTimeSetListener) {
                listener = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
            } else if (getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
                listener = (TimePickerDialog.OnTimeSetListener) getActivity();
            } else {
                // With no receiver the picked time is dropped without an error.
                return;
            }

            listener.onTimeSet(timePicker, hourOfDay, minute);
        }

    }

    /**
     * Implement this on the target fragment, passing a request code to setTargetFragment, to learn
     * which picker sent the time.
     */
    public interface TimePickerTargetListener {
        public void onTargetTimeSet(int requestCode, TimePicker timePicker, int hourOfDay, int minute);
    }

}
