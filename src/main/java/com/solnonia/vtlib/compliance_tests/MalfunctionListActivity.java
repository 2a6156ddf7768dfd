/*
 * Hosts a MalfunctionClearFragment for one asset, titled as malfunctions or as data diagnostics
 * according to the is_malfunction extra. The title bar gets a Clear All button that posts a
 * MalfunctionClearFragment.Placeholder on the default EventBus rather than calling the fragment
 * directly.
 */
package com.solnonia.vtlib.compliance_tests;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.VtActivity;

import org.greenrobot.eventbus.EventBus;

public class MalfunctionListActivity extends VtActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sub_activity_content);
        // Defaults to 0 and false when the extras are absent.
        long assetId = this.getIntent().getLongExtra("vehicle_asset_id", 0L);
        boolean isMalfunction = this.getIntent().getBooleanExtra("is_malfunction", false);
        // The fragment is added only when none is present, so a recreated activity keeps the
        // fragment restored by the FragmentManager instead of adding a second one.
        if (this.getFragmentManager().findFragmentById(R.id.sub_activity_content) == null) {
            MalfunctionClearFragment fragment = MalfunctionClearFragment.newInstance(assetId, isMalfunction);
            Bundle arguments = new Bundle();
            arguments.putBoolean("is_malfunction", isMalfunction);
            arguments.putLong("vehicle_asset_id", assetId);
            // setArguments replaces any bundle the fragment already held with these two values.
            fragment.setArguments(arguments);
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.add(R.id.sub_activity_content, fragment).commit();
        }

    }

    @Override
    public String getTitleText() {
        boolean isMalfunction = this.getIntent().getBooleanExtra("is_malfunction", false);
        // Reads the same extra as onCreate, so the title and the fragment's mode always agree.
        return this.getString(isMalfunction ? R.string.malfunctions : R.string.data_diagnostics);
    }

    @Override
    public View createRightView(Context context, ViewGroup parent) {
        TextView clearAllView = TitleBarViews.createTitleTextView(context, this.getString(R.string.clear_all));
        clearAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new MalfunctionClearFragment.Placeholder());
            }
        });
        return clearAllView;
    }
}
