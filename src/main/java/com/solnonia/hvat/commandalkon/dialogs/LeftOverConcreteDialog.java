/*
 * Asks for an amount of leftover concrete and its unit, then sends them as a LEF message through
 * the command messenger, together with the current stored state. onCreateDialog inflates the
 * layout and keeps the spinner, the text field and the prefs singleton that onClick later reads.
 * The dialog must therefore be created before its button fires. The unit chosen in the spinner is
 * mapped from its displayed string to a short code before sending.
 */
package com.solnonia.hvat.commandalkon.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs;
import com.solnonia.vtlib.AppResources;

import java.util.HashMap;
import java.util.Map;

public class LeftOverConcreteDialog extends BaseDialogFragment implements android.content.DialogInterface.OnClickListener
{
    private Spinner unitSpinner;
    private EditText valueEt;
    private CommandStatePrefs statePrefs;

    public static LeftOverConcreteDialog newInstance()
    {
        // The bundle is empty; it is attached only so the fragment has arguments set.
        Bundle args = new Bundle();

        LeftOverConcreteDialog fragment = new LeftOverConcreteDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View messageLayout = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_message_left_over_concrete, null);
        unitSpinner = (Spinner) messageLayout.findViewById(AppResources.ViewIds.unitSpinner);
        valueEt = (EditText) messageLayout.findViewById(AppResources.ViewIds.valueEt);
        statePrefs = CommandStatePrefs.getInstance(getActivity().getApplicationContext());

        return (new AlertDialog.Builder(getActivity())).setView(messageLayout).setTitle(AppResources.StringResources.dialog_title_left_over_concrete)
                .setPositiveButton(AppResources.StringResources.dialog_send_message, this).setNegativeButton(AppResources.StringResources.cancel, null).create();

    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The selected item is compared with the two localized unit strings, so the spinner
        // entries must use exactly those resources. For example, choosing the cubic meters string
        // gives CM. Any other entry leaves unitCode empty, and an empty cfUnit is sent.
        String unitCodeInput = (String) unitSpinner.getSelectedItem();
        String unitCode = "";
        if (unitCodeInput.equals(getString(AppResources.StringResources.cmd_left_over_concrete_unit_cubic_yards))) {
            unitCode = "CY";
        } else if (unitCodeInput.equals(getString(AppResources.StringResources.cmd_left_over_concrete_unit_cubic_meters))) {
            unitCode = "CM";
        }

        Map<String, String> params = new HashMap<>();

        params.put("cfType", "LEF");
        params.put("cfUnit", unitCode);
        // Sent as typed with no numeric check here, so an empty field sends an empty value.
        params.put("cfValue", valueEt.getText().toString());
        params.put("cfStatus", statePrefs.getCurrentState().name());

        getApplicationComponent().getCommandMessenger().sendMessage(getUserSession(), params);

    }
}
