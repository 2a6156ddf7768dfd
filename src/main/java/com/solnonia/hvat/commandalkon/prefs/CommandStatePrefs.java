/*
 * Keeps the current CommandAlkonState in a private shared-preferences file, stored as the enum
 * constant's name under a key read from string resources. One lazily created instance is shared by
 * the dialogs, which read the state, and by CommandAlkonStateService, which reads and writes it.
 */
package com.solnonia.hvat.commandalkon.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.EnumParser;

public class CommandStatePrefs
{
    /**
     * Created on the first getInstance call. The context passed then supplies the prefs and
     * resources for every later call, and context arguments on later calls are ignored.
     */
    private static CommandStatePrefs instance = null;
    private SharedPreferences prefs;
    private Resources resources;
    /**
     * One editor is reused for every write. commit writes synchronously before setCurrentState
     * returns.
     */
    private SharedPreferences.Editor prefsEditor;

    private CommandStatePrefs(Context applicationContext)
    {
        prefs = applicationContext.getSharedPreferences("com.solnonia.hvat.commandalkon_preferences", 0);
        prefsEditor = prefs.edit();
        resources = applicationContext.getResources();
    }

    public static CommandStatePrefs getInstance(Context applicationContext)
    {
        if (instance == null) {
            instance = new CommandStatePrefs(applicationContext);
        }
        return instance;
    }

    // Falls back to OSV when nothing or an unknown value is stored
    public CommandAlkonState getCurrentState()
    {
        String key = resources.getString(AppResources.StringResources.key_prefs_current_commandalkon_state);
        String s = prefs.getString(key, CommandAlkonState.OSV.name());
        return EnumParser.enumValueOrDefault(CommandAlkonState.class, s, CommandAlkonState.OSV);
    }

    public void setCurrentState(CommandAlkonState state)
    {
        prefsEditor
            .putString(resources.getString(AppResources.StringResources.key_prefs_current_commandalkon_state), state.name());
        prefsEditor.commit();
    }

    public SharedPreferences getPrefs()
    {
        return prefs;
    }
}
