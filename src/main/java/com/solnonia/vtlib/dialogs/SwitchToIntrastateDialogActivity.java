/*
 * Asks whether to switch to an intrastate cycle for the state passed as ARG_STATE. On OK it picks
 * a cycle from that state and the number of USA cycle days on today's daily. When a cycle is
 * found, it is stored in the user preferences and on the daily, the daily is saved and synced, and
 * an incremental sync of everything is requested.
 */
package com.solnonia.vtlib.dialogs;

import android.os.Bundle;
import android.view.View;

import com.solnonia.hos.limits.DriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.BaseDialogActivity;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class SwitchToIntrastateDialogActivity extends BaseDialogActivity {
    private IDriverDaily driverDaily;
    private IftaState iftaState;

    public SwitchToIntrastateDialogActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The daily is read once, when the activity is created, so OK applies the cycle to the
        // daily that was current at that moment.
        this.driverDaily = this.getHosAlgorithm().getDriverDaily(DateTime.now());
        this.iftaState = (IftaState) this.getIntent().getSerializableExtra("ARG_STATE");
        this.setTitle(this.getString(StringResources.switch_to_intrastate_title));
        this.setMessage(this.getString(StringResources.switch_to_intrastate_message));
        this.setFinishOnTouchOutside(false);
        this.setPositiveButton(this.getString(android.R.string.ok), 0);
        this.setNegativeButton(this.getString(android.R.string.cancel), 0);
    }

    @Override
    protected void onDialogButtonClick(View v, DialogButton button) {
        if (button == DialogButton.POSITIVE) {
            Days cycleUsageInUsa = this.driverDaily.getDriveLimits(Country.USA).getCycleDays();
            Cycle newCycle = DriveLimits.findCycleForState(this.iftaState, cycleUsageInUsa.getDays());
            // When no cycle matches, preferences and the daily stay unchanged; the base handler
            // still runs for either button.
            if (newCycle != null) {
                this.getUserPreferences().setCycle(newCycle);
                this.driverDaily.setCycle(newCycle);
                this.getApplicationComponent().getDailyLogManager().saveDailyAndSync(this.getUserSession(), this.driverDaily);
                this.getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, this.getUserSession());
            }
        }

        super.onDialogButtonClick(v, button);
    }
}
