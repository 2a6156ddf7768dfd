/*
 * Shows one button per CommandAlkonState and broadcasts a forced change to that state when a
 * button is tapped. onCreate inflates the layout and calls bindButton for each of the ten slots.
 * bindButton stores the enum constant's name as the button's tag, and onClick reads that tag back
 * and puts it in the broadcast. The activity keeps no state beyond the button references.
 */
package com.solnonia.hvat.commandalkon;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class CmdStateTestActivity extends VtActivity implements android.view.View.OnClickListener {

    /**
     * A position in this array must match the index passed to bindButton for the matching view id.
     * For example, index 4 is AJB and is bound to btnAJB, so reordering one without the other
     * mislabels the buttons.
     */
    private final CommandAlkonState states[] = new CommandAlkonState[] { CommandAlkonState.DLI, CommandAlkonState.ISV, CommandAlkonState.LDS, CommandAlkonState.TJB, CommandAlkonState.AJB,
        CommandAlkonState.POU, CommandAlkonState.WSH, CommandAlkonState.TPL, CommandAlkonState.IYD, CommandAlkonState.OSV };
    /**
     * Sized to match states and filled slot by slot in bindButton.
     */
    private Button buttons[] = new Button[10];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.cmd_state_test);

        bindButton(0, AppResources.ViewIds.btnDLI);
        bindButton(1, AppResources.ViewIds.btnISV);
        bindButton(2, AppResources.ViewIds.btnLDS);
        bindButton(3, AppResources.ViewIds.btnTJB);
        bindButton(4, AppResources.ViewIds.btnAJB);
        bindButton(5, AppResources.ViewIds.btnPOU);
        bindButton(6, AppResources.ViewIds.btnWSH);
        bindButton(7, AppResources.ViewIds.btnTPL);
        bindButton(8, AppResources.ViewIds.btnIYD);
        bindButton(9, AppResources.ViewIds.btnOSV);
        setConnectionBar(null);
    }

    // Labels the button with the state and keeps the state's name as its tag
    private void bindButton(int index, int buttonResId) {
        CommandAlkonState state = states[index];
        Button button = (Button) findViewById(buttonResId);
        button.setTag(state.name());
        button.setText(state.getLabel());
        buttons[index] = button;
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Asks the state receiver to switch directly to the tapped state
    @Override
    public void onClick(View button) {
        // The tag holds the exact enum constant name. That is the format CommandAlkonStateService
        // parses with valueOf from the same extra key.
        String stateName = (String) button.getTag();
        Intent intent = new Intent();
        intent.setAction("com.solnonia.hvat.commandalkon.STATE_CHANGE_ACTION");
        intent.putExtra("com.solnonia.hvat.commandalkon.STATE_CHANGE_KEY", stateName);
        // Naming the component makes the broadcast explicit, so it goes only to the named receiver
        // class in this package.
        intent.setComponent(new ComponentName(this, "com.solnonia.hvat.commandalkon.state.CommandAlkonBroadcastReceiver"));
        sendBroadcast(intent);
    }
}
