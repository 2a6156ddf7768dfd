/*
 * Builds a dialog fragment from a fixed layout in the HOS recap dialog theme. newInstance stores
 * the message in the fragment's arguments under errorMessage, so it survives when the fragment is
 * re-created.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.StyleResources;

public class ErrorMessageDialog extends DialogFragment {
    public static ErrorMessageDialog newInstance(String errorMessage) {
        Bundle args = new Bundle();
        args.putString("errorMessage", errorMessage);
        ErrorMessageDialog frag = new ErrorMessageDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String errorMessage = getArguments().getString("errorMessage");
        // getActivity supplies the context, so the fragment must be attached when the dialog is
        // created.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), StyleResources.AppBaseTheme_Dialog_HosRecap);
        builder.setView(Layout.account_unable_layout);

        return builder.create();
    }
}
