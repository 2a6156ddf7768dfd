/*
 * Hosts the alert list: on first creation it adds a new AlertFragment to the root container, and
 * when a fragment is already found there, such as after recreation, it adds nothing.
 */
package com.solnonia.hvat.alerts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.R;

public class AlertActivity extends VtActivity {

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    FragmentManager fm = getFragmentManager();
    Fragment fragment = fm.findFragmentById(R.id.vt_activity_root_container);

    if (fragment == null) {
      fragment = AlertFragment.newInstance();
      fm.beginTransaction().add(R.id.vt_activity_root_container, fragment).commit();
    }
  }

}
