/*
 * Hosts a ManageDvirFragment in one content container, passing it the intent's dvirId extra (0
 * when absent), and gives the screen a fixed title.
 */
package com.solnonia.vtlib.form.edit;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class ManageDvirActivity extends VtActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        // The fragment is added only when the container is empty, so a recreated activity keeps
        // its restored fragment instead of stacking a second one.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            long dvirId = getIntent().getLongExtra("dvirId", 0);
            getFragmentManager()
                    .beginTransaction()                    .add(AppResources.ViewIds.sub_activity_content,
                            ManageDvirFragment.newInstance(dvirId))
                    .commit();
        }
    }

    @Override
    public String getTitleText() {
        return "Manage Dvir";
    }
}
