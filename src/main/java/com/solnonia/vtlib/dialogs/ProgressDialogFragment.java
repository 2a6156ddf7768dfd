/*
 * Wraps a ProgressDialog in a fragment that is shown at most once per tag and can be closed only
 * from code or an optional Cancel button. The listener is resolved in onCreate from the target
 * fragment or the activity. showProgress and dismissSafely add and remove the fragment while
 * tolerating saved state.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.vtlib.R;

public class ProgressDialogFragment extends DialogFragment {
    public interface ProgressDialogListener{
        void onCancel(DialogFragment dialog, int which);
    }

    private ProgressDialogListener listener;

    public static ProgressDialogFragment newInstance(String title, String message, Boolean hasCancelButton) {
        Bundle args = new Bundle();

        ProgressDialogFragment dialog = new ProgressDialogFragment();
        args.putBoolean("ARG_HAS_CANCEL_BUTTON", hasCancelButton);
        args.putString("ARG_MESSAGE", message);
        args.putString("ARG_TITLE", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved once here, so a listener attached later is not seen. The target fragment wins
        // over the activity.
        if (getTargetFragment() instanceof ProgressDialogListener) {
            listener = (ProgressDialogListener) getTargetFragment();
        } else if (getActivity() instanceof ProgressDialogListener) {
            listener = (ProgressDialogListener) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean cancelable = getArguments().getBoolean("ARG_HAS_CANCEL_BUTTON");

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("ARG_TITLE", ""));
        dialog.setMessage(getArguments().getString("ARG_MESSAGE", ""));

        // Back-press and outside touches never cancel the dialog, even when a Cancel button is
        // requested, so that button is the only user exit.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (cancelable) {
            // The dialog is dismissed before the listener hears of it, and which is
            // BUTTON_NEGATIVE (-2).
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, which) -> {
                    dialog1.dismiss();
                    if(listener!=null)
                        listener.onCancel(this, which);
            });
        }

        return dialog;
    }

    public boolean isDialogShowing(){
        return getDialog() != null && getDialog().isShowing();
    }

    public void showProgress(FragmentManager fragmentManager){
        showProgress(fragmentManager, "ProgressDialog");
    }

    /**
     * Does nothing if this fragment is already added, another fragment already uses the tag, or
     * the dialog is showing, so repeated calls show a single dialog. commitAllowingStateLoss lets
     * it run after the activity has saved its state.
     */
    public void showProgress(FragmentManager fragmentManager, String tag){
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (isAdded() || prev != null || isDialogShowing()) {
            return;
        }
        // Makes the fragment non-cancelable as well, which DialogFragment applies to its dialog.
        setCancelable(false);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public void dismissSafely(){
        // Dismisses only while the fragment is added and resumed. A call at any other time leaves
        // the dialog in place.
        if(isAdded() && isResumed()){
            dismissAllowingStateLoss();
        }
    }

}
