package com.solnonia.vtlib.util;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

/** A snackbar with a message on the given view, shown for a set time. */
public class SnackbarBuilder {

    private final View view;
    private final CharSequence message;
    private int duration = Snackbar.LENGTH_LONG;

    public SnackbarBuilder(Activity activity, View view, CharSequence message) {
        this.view = view != null ? view : activity.findViewById(android.R.id.content);
        this.message = message;
    }

    public SnackbarBuilder setDuration(int millis) {
        this.duration = millis;
        return this;
    }

    public void show() {
        Snackbar.make(view, message, duration).show();
    }
}
