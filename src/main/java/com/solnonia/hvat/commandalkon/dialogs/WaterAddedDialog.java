/*
 * Asks for an amount of water added and its unit, then sends it as a WAT message through the
 * command messenger, together with the current stored state. onCreateDialog keeps the spinner and
 * text field that onClick reads when the positive button is tapped. The negative button has no
 * listener and only closes the dialog.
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

public class WaterAddedDialog extends BaseDialogFragment implements android.content.DialogInterface.OnClickListener
{

    private Spinner unitSpinner;
    private EditText valueEt;

    public static WaterAddedDialog newInstance()
    {
        // Empty argument bundle, the same pattern as LeftOverConcreteDialog.
        Bundle args = new Bundle();

        WaterAddedDialog fragment = new WaterAddedDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View messageLayout = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_message_water_added, null);
        unitSpinner = (Spinner) messageLayout.findViewById(AppResources.ViewIds.unitSpinner);
        valueEt = (EditText) messageLayout.findViewById(AppResources.ViewIds.valueEt);

        return (new android.app.AlertDialog.Builder(getActivity())).setTitle(AppResources.StringResources.dialog_title_water_added).setView(messageLayout)
                .setPositiveButton(AppResources.StringResources.dialog_send_message, this).setNegativeButton(AppResources.StringResources.cancel, null).create();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The displayed spinner string is matched against the liter and gallon resources and
        // turned into the words Liter or Gallon. For example, the gallons entry yields Gallon, and
        // an unmatched entry sends an empty cfUnit.
        String unitCodeInput = (String) unitSpinner.getSelectedItem();
        String unitCode = "";
        if (unitCodeInput.equals(getString(AppResources.StringResources.cmd_water_added_unit_liters))) {
            unitCode = "Liter";
        } else if (unitCodeInput.equals(getString(AppResources.StringResources.cmd_water_added_unit_gallons))) {
            unitCode = "Gallon";
        }

        Map<String, String> params = new HashMap<>();

        params.put("cfType", "WAT");
        params.put("cfUnit", unitCode);
        params.put("cfValue", valueEt.getText().toString());
        // The prefs singleton is looked up at click time instead of being held in a field. Once
        // created it is the same instance, so this reads the same stored state as the other
        // dialogs.
        params.put("cfStatus", CommandStatePrefs.getInstance(getActivity()).getCurrentState().name());
        getApplicationComponent().getCommandMessenger().sendMessage(getUserSession(), params);
    }
}
