/*
 * Handles state-change intents on a background worker thread. It reads the stored state, chooses
 * the new one, and saves it if it changed. An intent that names a state forces that state, and one
 * without a name attempts an automatic advance. The user session is fetched once in onCreate and
 * reused for every intent.
 */
package com.solnonia.hvat.commandalkon.state;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;

public class CommandAlkonStateService extends IntentService
{

    private IUserSession userSession;

    public CommandAlkonStateService()
    {
        super("CommandAlkonStateService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        userSession = VtApplication.getComponent(this).getSession();
    }

    // Without a requested state, tries to advance from the stored one
    protected void onHandleIntent(Intent intent)
    {
        CommandStatePrefs statePrefs = CommandStatePrefs.getInstance(this);
        CommandAlkonState currentState = statePrefs.getCurrentState();
        Bundle bundle = intent.getExtras();

        String newStateExtra = bundle.getString("com.solnonia.hvat.commandalkon.STATE_CHANGE_KEY");
        CommandAlkonState newState;
        if (TextUtils.isEmpty(newStateExtra)) {
            newState = currentState.tryAdvance(userSession);
        } else {
            // The extra must be an exact constant name such as LDS, since valueOf throws
            // IllegalArgumentException for anything else. A forced state is only stored here; it
            // is not sent through the command messenger the way advance sends it.
            newState = CommandAlkonState.valueOf(newStateExtra);
        }

        // Skips the prefs write when tryAdvance returns the same state because the move is blocked
        // or unchecked.
        if (newState != currentState)
            statePrefs.setCurrentState(newState);

        // Releases the wake lock tied to this intent if it was started through
        // WakefulBroadcastReceiver.startWakefulService.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
