package com.solnonia.drivertraq.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * An alert that closes itself after the number of milliseconds in its arguments (0 keeps it open).
 * Subclasses give the layout, the screen name for tracking and what the positive button does.
 */
public abstract class AutoCloseDialog extends BaseDialogFragment {
    private static final String ARG_MILLIS = "auto_close_millis";
    private static final String ARG_CANCELABLE = "auto_close_cancelable";

    public static final Companion Companion = new Companion();
    public static final Companion companion = Companion;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closer = this::dismissAllowingStateLoss;

    public static final class Companion {
        private Companion() {
        }

        public Bundle createArguments(int millis, boolean cancelable) {
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_MILLIS, millis);
            bundle.putBoolean(ARG_CANCELABLE, cancelable);
            return bundle;
        }
    }

    public abstract int getLayoutId();

    public abstract String getScreenName();

    /** Fills the inflated layout; subclasses call super first. */
    public void setupViews(View view, Bundle savedInstanceState) {
    }

    public void onPositiveClick() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(getLayoutId(), null);
        setupViews(view, savedInstanceState);
        Bundle arguments = getArguments();
        setCancelable(arguments == null || arguments.getBoolean(ARG_CANCELABLE, true));
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClick())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = getArguments();
        // VtActivity gives the time in milliseconds: 10 s on the lock screen, 30 s elsewhere
        int millis = arguments == null ? 0 : arguments.getInt(ARG_MILLIS);
        if (millis > 0) handler.postDelayed(closer, millis);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(closer);
        super.onStop();
    }
}
