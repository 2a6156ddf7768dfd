/*
 * Adds a HosDriverOptionFragment directly into the window's content view when none is there yet,
 * so a recreated activity reuses the retained fragment rather than adding a second copy.
 */
package com.solnonia.hos_integration.dashboard;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class HosDriverOptionActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            HosDriverOptionFragment hosDriverOptionFragment = HosDriverOptionFragment.sendLogsByEmail();
            getFragmentManager().beginTransaction().add(android.R.id.content, hosDriverOptionFragment).commit();
        }
    }
}
