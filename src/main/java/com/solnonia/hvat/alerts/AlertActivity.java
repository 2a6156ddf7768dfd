package com.solnonia.hvat.alerts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class AlertActivity extends VtActivity {

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    FragmentManager fm = getFragmentManager();
    Fragment fragment = fm.findFragmentById(android.R.id.content);

    // Only add the fragment on a fresh start; after recreation the restored fragment is already in
    // the container.
    if (fragment == null) {
      fragment = AlertFragment.newInstance();
      fm.beginTransaction().add(android.R.id.content, fragment).commit();
    }
  }

}
