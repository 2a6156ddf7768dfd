package com.solnonia.hvat.message.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.solnonia.hvat.message.configure.ConfigureActivity;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.R;

/**
 * MessageActivity is the main activity displayed for this application. It hosts the
 * MessageFragment, or starts the ConfigureActivity if the app has not been configured yet.
 */
public class MessageActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!MessageUtils.getValidationErrors(this).isEmpty()) {
            // Launch the configure activity so the user can configure the app
            startActivity(new Intent(this, ConfigureActivity.class).putExtra("initialSetup", true));
            finish();
        } else {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.vt_activity_root_container);
            if (fragment == null) {
                fragment = MessageFragment.newInstance();
                getFragmentManager().beginTransaction().add(R.id.vt_activity_root_container, fragment).commit();
            }
        }
    }
}
