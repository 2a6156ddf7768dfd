/*
 * Shows one button per Command Alkon state, in the order of the states array. Only the button for
 * the stored state's next() is enabled, and the button for the stored state gets the current-state
 * background. Buttons are found again by a tag holding the state name. A click advances the stored
 * state in CommandStatePrefs. It is refused when the next state is LDS and the user has no work
 * order. When getBlockReason returns a message, a ConfirmDialog targeting this fragment asks
 * first, and an OK result advances in onActivityResult.
 */
package com.solnonia.hvat.commandalkon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs;
import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.util.BaseFragment;

public class CmdMainFragment extends BaseFragment implements View.OnClickListener {

    private CommandStatePrefs stateStore;

    /**
     * Offset added to each button's slot. With 0, slot i in buttons holds the button for
     * states[i].
     */
    private final int index = 0;
    /**
     * The order must match the bindButton calls in onCreateView. Its ten entries fill the ten-slot
     * buttons array.
     */
    private final CommandAlkonState[] states = new CommandAlkonState[] {
            CommandAlkonState.DLI,
            CommandAlkonState.ISV,
            CommandAlkonState.LDS,
            CommandAlkonState.TJB,
            CommandAlkonState.AJB,
            CommandAlkonState.POU,
            CommandAlkonState.WSH,
            CommandAlkonState.TPL,
            CommandAlkonState.IYD,
            CommandAlkonState.OSV
    };

    private Button[] buttons = new Button[10];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateStore = CommandStatePrefs.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.Layout.cmd_main_fragment, container, false);

        bindButton(v, index, AppResources.ViewIds.btnDLI);
        bindButton(v, index + 1, AppResources.ViewIds.btnISV);
        bindButton(v, index + 2, AppResources.ViewIds.btnLDS);
        bindButton(v, index + 3, AppResources.ViewIds.btnTJB);
        bindButton(v, index + 4, AppResources.ViewIds.btnAJB);
        bindButton(v, index + 5, AppResources.ViewIds.btnPOU);
        bindButton(v, index + 6, AppResources.ViewIds.btnWSH);
        bindButton(v, index + 7, AppResources.ViewIds.btnTPL);
        bindButton(v, index + 8, AppResources.ViewIds.btnIYD);
        bindButton(v, index + 9, AppResources.ViewIds.btnOSV);

        return v;
    }

    private void bindButton(View v, int buttonId, int resrcId) {
        CommandAlkonState state = states[buttonId];
        Button btn = (Button)v.findViewById(resrcId);
        // The state name becomes the tag, which refreshButtons uses to find the current and next
        // buttons.
        btn.setTag(state.name());
        btn.setText(state.getLabel());
        buttons[buttonId] = btn;

        btn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshButtons();
    }

    public void refreshButtons() {
        CommandAlkonState prevState = stateStore.getCurrentState();
        CommandAlkonState nextState = prevState.next();
        // If no button carries a tag, the lookup gives null and no button in the loop matches it.
        // For example, if the next state has no button, none is enabled.
        Button lastBtn = (Button) getView().findViewWithTag(prevState.name());
        Button nextBtn = (Button) getView().findViewWithTag(nextState.name());

        for (Button btn : buttons) {
            applyButtonStyle(btn, lastBtn, nextBtn);
        }
    }

    private void applyButtonStyle(Button curBtn, Button lastBtn, Button nextBtn) {

        int background;

        // The current state's button is disabled with its own background. The next state's button
        // is the only enabled one. All others are disabled with the normal selector.
        if (curBtn == lastBtn) {
            curBtn.setEnabled(false);
            background = AppResources.DrawableIds.cmd_alkon_btn_current_state;
        } else if (curBtn == nextBtn) {
            curBtn.setEnabled(true);
            background = AppResources.DrawableIds.cmd_alkon_btn_selector;
        } else {
            curBtn.setEnabled(false);
            background = AppResources.DrawableIds.cmd_alkon_btn_selector;
        }

        curBtn.setBackgroundResource(background);
    }

    @Override
    public void onClick(View v) {
        // Advances from the stored state, not from the clicked button's state. Since only the next
        // button is enabled, the two agree.
        CommandAlkonState currentState = stateStore.getCurrentState();
        WorkOrder workOrder = getApplicationComponent().getWorkOrderCheckInManager().findWorkOrderForUser(getUserPreferences());

        if (currentState.next() == CommandAlkonState.LDS && workOrder == null) {
            InfoDialog dialog = InfoDialog.newInstance(
                    getString(AppResources.StringResources.error_invalid_state_change_title),
                    getString(AppResources.StringResources.error_invalid_state_change_message),
                    getString(AppResources.StringResources.ok),
                    null);
            dialog.show(getFragmentManager(), null);
            return;
        }

        // A null reason means nothing blocks the move, so the state advances at once.
        String message = currentState.getBlockReason(getUserSession());

        if (message == null) {
            stateStore.setCurrentState(currentState.advance(getUserSession()));
            refreshButtons();
        } else {
            message += "\n\n";
            message += getString(AppResources.StringResources.confirm_change_status_anyway);
            ConfirmDialog dialog = ConfirmDialog.newInstance(
                    getString(AppResources.StringResources.cmd_change_state),
                    message,
                    null);
            // Request code 0 and this target route the dialog's result to onActivityResult.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Advances only on an OK result. The buttons are refreshed in every case.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            CommandAlkonState currentState = stateStore.getCurrentState();
            stateStore.setCurrentState(currentState.advance(getUserSession()));
        }
        refreshButtons();
    }
}
