package com.solnonia.hvat.location;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.R;

/**
 * Activity for displaying current location fix info.
 */
public class LocationActivity extends VtActivity {

	/**
	 * onCreate must display LocationFragment taking up whole screen.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final FragmentManager fm = getFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.vt_activity_root_container);

		// After a configuration change the fragment manager restores the fragment into the content
		// view, so a new one is added only on first creation; otherwise two would stack.
		if (frag == null) {
			frag = LocationFragment.newInstance();

			FragmentTransaction tx = fm.beginTransaction();
			tx.add(R.id.vt_activity_root_container, frag);
			tx.commit();
		}
	}

}
