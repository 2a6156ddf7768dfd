package com.solnonia.hvat.main_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnonia.vtlib.app.VtApplication;

/**
 * Closes the app: started on a cleared task, it removes that task and ends the process.
 */
public class ExitActivity extends Activity {

    public static void exitApplication(Context context) {
        // The splash fragment may already be detached; the application then starts the activity.
        Context starter = context != null ? context : VtApplication.getInstance();
        Intent intent = new Intent(starter, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        starter.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
