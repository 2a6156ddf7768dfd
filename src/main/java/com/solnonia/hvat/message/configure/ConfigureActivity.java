/*
 * Hosts ConfigureFragment in the root container and keeps a reference to it across recreation,
 * storing it with putFragment and reading it back in onRestoreInstanceState. Both the back key and
 * the up button are routed to the fragment's checkConfiguration, which decides whether leaving is
 * allowed.
 */
package com.solnonia.hvat.message.configure;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.R;

public class ConfigureActivity extends VtActivity {

    private ConfigureFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only add a fragment when none is attached. After recreation the framework has already
        // restored one into R.id.vt_activity_root_container, and adding again would stack two.
        Fragment frag = getFragmentManager().findFragmentById(R.id.vt_activity_root_container);
        if (frag == null) {
            fragment = ConfigureFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.vt_activity_root_container, fragment).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getFragmentManager().putFragment(outState, "configureFragment", fragment);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the reference that onCreate does not set when a fragment was already
            // restored.
            fragment = (ConfigureFragment) getFragmentManager().getFragment(savedInstanceState, "configureFragment");
        }
    }

    @Override
    public void onBackPressed() {
        fragment.checkConfiguration();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the action bar up arrow, and returning true stops the default handling.
        if (item.getItemId() == android.R.id.home) {
            fragment.checkConfiguration();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
