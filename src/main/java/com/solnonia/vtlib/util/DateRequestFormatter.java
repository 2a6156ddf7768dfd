package com.solnonia.vtlib.util;

import android.text.format.DateFormat;
import android.widget.TextView;

import com.solnonia.model.IUserPreferences;

import org.joda.time.DateTime;

/** Shows the date a list is requested for, in the device's medium date format. */
public class DateRequestFormatter {

    public static void setDateText(TextView view, IUserPreferences prefs, DateTime date) {
        view.setText(DateFormat.getMediumDateFormat(view.getContext()).format(date.toDate()));
    }
}
