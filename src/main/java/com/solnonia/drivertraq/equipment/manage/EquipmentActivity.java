package com.solnonia.drivertraq.equipment.manage;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

/**
 * The equipment screen, opened from the dashboard, the options menu, the odometer dialog and the
 * DVIR type screen.
 */
public class EquipmentActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            getFragmentManager().beginTransaction()
                    .add(AppResources.ViewIds.sub_activity_content, EquipmentManageFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public String getTitleText() {
        return getString(R.string.title_activity_equipment);
    }
}
