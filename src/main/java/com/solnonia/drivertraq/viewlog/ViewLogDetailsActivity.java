/*
 * Shows the detail view for one date and a miles string taken from the intent, in a
 * ViewLogDetailFragment in the shared container, under the fixed title "Detail". Back and up
 * presses are consumed whenever the fragment reports isReadOnly as true; otherwise the base
 * handling runs.
 */
package com.solnonia.drivertraq.viewlog;

import android.os.Bundle;
import android.view.MenuItem;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

import org.joda.time.LocalDate;

public class ViewLogDetailsActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        final LocalDate viewDate = (LocalDate) getIntent().getSerializableExtra("viewDate");
        // May be null when the opener sent no miles; it is passed to the fragment unchanged.
        final String totalMilesToday = getIntent().getStringExtra("totalMilesToday");

        // Adding only when the container is empty keeps a restored fragment from being duplicated
        // after recreation.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            ViewLogDetailFragment fragment = ViewLogDetailFragment.Companion.newInstance(viewDate, totalMilesToday);
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
    }

    @Override
    protected void showConnectionBarIfNeeded() {
    }

    @Override
    public String getTitleText() {
        return "Detail";
    }

    @Override
    public void onBackPressed() {
        if (fragmentHandlesBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (fragmentHandlesBack()) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean fragmentHandlesBack() {
        ViewLogDetailFragment fragment = (ViewLogDetailFragment) getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content);
        // True only when a fragment is attached and isReadOnly returns true; that result stops
        // both the back and the up handling.
        return fragment != null && fragment.isReadOnly();
    }

}
