/*
 * Shows the platform date picker at a given instant and passes the chosen date on to the host
 * activity or the target fragment. The start time travels as epoch milliseconds in the arguments.
 * Joda-Time turns it into year, month and day in the default time zone.
 */
package com.solnonia.vtlib.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import org.joda.time.DateTime;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static DatePickerDialogFragment newInstance(long dateMillis) {
        Bundle args = new Bundle();
        args.putLong("ARG_DATE_MILLIS", dateMillis);

        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A value of 0, which a missing argument also yields, opens the picker at the current date
        // and time.
        long millis = getArguments().getLong("ARG_DATE_MILLIS", 0);

        final DateTime date;
        if (millis == 0) {
            date = DateTime.now();
        } else {
            date = new DateTime(millis);
        }

        // Joda months run from 1 to 12 while DatePickerDialog expects 0 to 11. For example, March
        // is 3 in Joda and 2 here.
        return new DatePickerDialog(getActivity(), this, date.getYear(),
                date.getMonthOfYear() - 1, date.getDayOfMonth());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        final DatePickerDialog.OnDateSetListener listener;
        // Unlike the other dialogs here, the activity is checked before the target fragment. The
        // month passed on stays 0-based, and with no listener the choice is dropped.
        if (getActivity() instanceof DatePickerDialog.OnDateSetListener) {
            listener = (DatePickerDialog.OnDateSetListener) getActivity();
        } else if (getTargetFragment() instanceof DatePickerDialog.OnDateSetListener) {
            listener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
        } else {
            return;
        }

        listener.onDateSet(view, year, monthOfYear, dayOfMonth);
    }
}
