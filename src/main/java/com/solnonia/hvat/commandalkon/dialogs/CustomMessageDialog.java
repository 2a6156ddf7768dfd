/*
 * Collects a free-text message from the driver and sends it through the app's command messenger,
 * together with the currently stored state. onCreateDialog must run before the text and click
 * callbacks, because it loads the length limit, the prefs singleton and the views those callbacks
 * use. As the user types, onTextChanged refreshes the remaining-character counter. Tapping the
 * positive button calls onClick, which builds the parameter map and sends it.
 */
package com.solnonia.hvat.commandalkon.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs;
import com.solnonia.vtlib.AppResources;

import java.util.HashMap;
import java.util.Map;

public class CustomMessageDialog extends BaseDialogFragment implements android.content.DialogInterface.OnClickListener, TextWatcher
{
    /**
     * Read from an integer resource in onCreateDialog. This class uses it only to compute the
     * counter and does not cut the text itself.
     */
    private int maxLength;

    private CommandStatePrefs   statePrefs;
    private EditText            messageEt;

    private TextView            charsLeftTv;

    private TextView            charsLeftLabel;

    public static CustomMessageDialog newInstance()
    {
        return new CustomMessageDialog();
    }

    public CustomMessageDialog()
    {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        maxLength = getResources().getInteger(AppResources.Integers.cmd_msg_max_length);
        statePrefs = CommandStatePrefs.getInstance(getActivity().getApplicationContext());

        View messageLayout = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_message_custom, null);
        charsLeftTv = (TextView) messageLayout.findViewById(AppResources.ViewIds.charsLeftTv);
        charsLeftLabel = (TextView) messageLayout.findViewById(AppResources.ViewIds.charsLeftLabel);
        messageEt = (EditText) messageLayout.findViewById(AppResources.ViewIds.customMessageEt);
        messageEt.addTextChangedListener(this);

        AlertDialog dialog = (new android.app.AlertDialog.Builder(getActivity())).setView(messageLayout).setTitle(AppResources.StringResources.dialog_title_custom_message)
                .setPositiveButton(AppResources.StringResources.dialog_send_message, this).setNegativeButton(AppResources.StringResources.cancel, null).create();
        // Without this, a tap outside the dialog would dismiss it along with the typed text and
        // nothing would be sent.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }

    /**
     * Registered only for the positive button; Cancel has a null listener, so it just closes the
     * dialog. Unlike the other message dialogs, this map carries MSG and cfStatus but no cfType.
     */
    public void onClick(DialogInterface dialog, int which)
    {
        Map<String, String> params = new HashMap<>();

        params.put("MSG", messageEt.getText().toString());
        params.put("cfStatus", statePrefs.getCurrentState().name());

        getApplicationComponent().getCommandMessenger().sendMessage(getUserSession(), params);
    }

    // Shows the remaining characters, in red once the limit is reached
    public void onTextChanged(CharSequence text, int start, int before, int count)
    {
        // Worked example with a limit of 5: after 5 typed characters left is 0 and both views turn
        // red. After 4 characters left is 1 and they stay black.
        int left = maxLength - text.length();
        int color = Color.BLACK;
        if (left == 0) {
            color = Color.RED;
        }
        charsLeftLabel.setTextColor(color);
        charsLeftTv.setTextColor(color);
        charsLeftTv.setText(String.valueOf(left));
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after)
    {
    }

    public void afterTextChanged(Editable editable)
    {
    }
}
