/*
 * Shows a one-line text editor in an AlertDialog and reports the outcome to a target fragment
 * through onActivityResult. newInstance packs the title, hint, initial text and caller extras into
 * the arguments. onCreateDialog reads them back and keeps the edit field and the original text in
 * fields, and onClick builds the result intent from them. A target fragment must be set before a
 * button is pressed.
 */
package com.solnonia.vtlib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.R;

public class TextInputDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private EditText editText;
    private String originalText;

    public static TextInputDialog newInstance(String title, String hint, String text, Bundle extras) {

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("hint", hint);
        bundle.putString("text", text);
        // Substituting an empty bundle means onClick always finds a bundle under "extras" to merge
        // into the result.
        bundle.putBundle("extras", extras != null ? extras : new Bundle());

        TextInputDialog dialog = new TextInputDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String hint = getArguments().getString("hint");
        // The starting text is kept so a positive result can report it as "old_value" next to the
        // edited text.
        originalText = getArguments().getString("text");

        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_input, null);
        editText = (EditText) customView.findViewById(R.id.edit_text);
        editText.setHint(hint);
        editText.setText(originalText);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(R.string.cancel, this)
                .setPositiveButton(R.string.ok, this)
                .setView(customView)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The button constant itself becomes the result code, so the target tells OK
        // (BUTTON_POSITIVE, -1) from Cancel (BUTTON_NEGATIVE, -2) by resultCode; only OK adds
        // "text" and "old_value".
        Intent intent = new Intent();
        if (button == AlertDialog.BUTTON_POSITIVE) {
            intent.putExtra("text", editText.getText().toString());
            intent.putExtra("old_value", originalText);
        }

        // Caller extras go into every result, so the target can tell which value was being edited;
        // an extras entry named "text" or "old_value" replaces the value just put.
        intent.putExtras(getArguments().getBundle("extras"));
        getTargetFragment().onActivityResult(getTargetRequestCode(), button, intent);

    }
}
