package com.solnonia.hos_integration.main;

import android.view.View;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.eula.EulaActivity;

/**
 * The agreement screen for HOS_LOGIN: it answers the login dialog with RESULT_OK on accept and
 * RESULT_CANCELED on decline, instead of opening the main screen; the dialog stores the choice.
 */
public class HosEulaActivity extends EulaActivity {

    @Override
    public void onClick(View view) {
        setResult(view.getId() == AppResources.ViewIds.acceptBtn ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
