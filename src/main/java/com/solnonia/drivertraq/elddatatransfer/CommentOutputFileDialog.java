/*
 * Lets the user type a comment for an output file and hands it back to a target fragment.
 * onCreateDialog builds the alert dialog and registers the dialog itself as the text watcher, so
 * every edit updates a characters-left counter through onTextChanged. The OK button is rewired in
 * onStart to call submitComment, which keeps the dialog open while the trimmed text is shorter
 * than 4 characters. A valid comment is delivered through the target fragment's onActivityResult
 * under EXTRA_OUTPUT_FILE_COMMENT, and then the dialog dismisses.
 */
package com.solnonia.drivertraq.elddatatransfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.AppResources;

public class CommentOutputFileDialog extends BaseDialogFragment implements TextWatcher {

    public static final String EXTRA_OUTPUT_FILE_COMMENT = "EXTRA_OUTPUT_FILE_COMMENT";

    private TextView charsLeftLabel;
    private TextView charsLeftTv;
    private EditText fileCommentET;

    private int messageMaxLength;
    private int oldTextColor;

    public static CommentOutputFileDialog newInstance() {
        return new CommentOutputFileDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout =
                getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_comment_output_file, null);

        // The limit is read before the watcher is added, so onTextChanged always has it.
        messageMaxLength = getResources().getInteger(AppResources.Integers.comment_annotation_max_length);

        charsLeftLabel = dialogLayout.findViewById(AppResources.ViewIds.charsLeftLabel);
        charsLeftTv = dialogLayout.findViewById(AppResources.ViewIds.charsLeftTv);
        fileCommentET = dialogLayout.findViewById(AppResources.ViewIds.fileCommentET);
        fileCommentET.addTextChangedListener(this);
        // Keeps the layout's default counter color so it can be restored when the count rises
        // above zero again.
        oldTextColor = charsLeftTv.getCurrentTextColor();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.StringResources.transfer_eld_output_file_comment_title)
                .setView(dialogLayout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // super.onStart has shown the dialog by this point, so its buttons exist.
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> submitComment());
        }
    }

    private void submitComment() {
        // The text is trimmed first, so "  ab  " counts as 2 characters, which brings up the toast
        // and leaves the dialog open.
        String comment = fileCommentET.getText().toString().trim();
        if (comment.length() < 4) {
            Toast.makeText(getAppContext(), "please enter at least 4 characters", Toast.LENGTH_LONG).show();
        } else {
            // With no target fragment the comment is dropped, but the dialog still dismisses.
            if (getTargetFragment() != null) {
                Bundle args = new Bundle();
                args.putString(EXTRA_OUTPUT_FILE_COMMENT, comment);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                        new Intent().putExtras(args));
            }
            this.dismiss();
        }
    }

    // Methods for interface TextWatcher

    public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // This uses the untrimmed length, so spaces count against the limit even though
        // submitComment trims them.
        int charsLeft = messageMaxLength - sequence.length();
        // The counter turns red at zero and below. For example, a limit of 140 with 140
        // characters typed gives 0. A negative count stays red as well.
        final int color = charsLeft <= 0 ? Color.RED : oldTextColor;
        charsLeftLabel.setTextColor(color);
        charsLeftTv.setTextColor(color);
        charsLeftTv.setText(String.valueOf(charsLeft));
    }

    public void afterTextChanged(Editable editable) {
    }

}
