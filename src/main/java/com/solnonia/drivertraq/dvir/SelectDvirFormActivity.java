/*
 * Hosts the DVIR form selection screen: locks the screen orientation, sets a container layout and,
 * unless a fragment is already present, adds a SelectInspectionTypeFragment built from a log date
 * and a force-close flag.
 */
package com.solnonia.drivertraq.dvir;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class SelectDvirFormActivity extends VtActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        setContentView(AppResources.Layout.sub_activity_content);

        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            final Bundle args = getIntent().getExtras();
            boolean forceCloseAfterDvirFormCertified = false;
            // The default is today's log date from getHosAlgorithm. Any intent extras replace it
            // with ARG_EDIT_DATE, which Bundle returns as null when the extras lack that key.
            LocalDate date = getHosAlgorithm().toLogDate(DateTime.now());
            if (args != null) {
                date = (LocalDate) args.getSerializable("ARG_EDIT_DATE");
                // The flag stays false when the extras do not carry it.
                forceCloseAfterDvirFormCertified = args.getBoolean("ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED", false);
            }

            final SelectInspectionTypeFragment fragment = SelectInspectionTypeFragment.newInstance(date, forceCloseAfterDvirFormCertified);
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return "DVIR";
    }
}
