/*
 * Runs an inspection by hosting the area list and, when the layout has a detail container, a
 * second pane that follows the selected area. In two-pane mode a selection swaps in a points
 * fragment, or the finish fragment for the trailing next-area entry. In single-pane mode only the
 * next-area entry does anything, by opening DvirPointFinishActivity with request code 16. That
 * activity's result either ends this screen with the same result or highlights an area to return
 * to.
 */
package com.solnonia.vtlib.form.perform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.VtActivity;

public class PerformDvirActivity extends VtActivity implements
        DvirAreaListFragment.AreaSelectionListener {

    private DvirAreaListFragment areaListFragment;
    private long dvirId;
    private boolean multiPane = false;
    private TextView finishButton;
    private ActionCallback finishListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(AppResources.Layout.perform_dvir_activity);
        dvirId = getIntent().getLongExtra("dvirId", 0);

        areaListFragment = (DvirAreaListFragment) getFragmentManager()
                .findFragmentById(AppResources.ViewIds.dvirFormAreaListFragment);

        if (findViewById(AppResources.ViewIds.insp_item_list) != null) {
            // The detail container is only present in the two-pane layout.
            multiPane = true;
            // createRightView ran before multiPane was known, so apply the two-pane state here.
            finishButton.setText("Finish");
            finishButton.setVisibility(View.GONE);
        }

        // A found fragment keeps the pane mode it was created with; a new one gets the mode
        // detected above.
        if (areaListFragment == null) {

            areaListFragment = DvirAreaListFragment.newInstance(dvirId, multiPane);

            getFragmentManager()
                    .beginTransaction()
                    .add(AppResources.ViewIds.dvirFormAreaListFragment, areaListFragment)
                    .commit();
        }

        // The listener is a plain field, so a restored fragment has none until it is set again
        // here.
        areaListFragment.setListener(this);

        if (!multiPane) {

            // In single-pane mode this replaces the listener from createRightView, so the
            // title-bar button opens the finish screen instead of calling finishListener.
            finishButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(PerformDvirActivity.this,
                            DvirPointFinishActivity.class);
                    intent.putExtra("dvirId", dvirId);
                    startActivityForResult(intent, 16);
                }
            });
        }
    }

    /**
     * finishListener is used only while the button keeps the click listener from createRightView,
     * which is the two-pane case.
     */
    public void setFinishListener(ActionCallback activityActionCallback) {

        this.finishListener = activityActionCallback;
    }

    @Override
    public View createRightView(Context context, ViewGroup container) {

        finishButton = TitleBarViews.createTitleTextView(context, "Finish");
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (finishListener != null) {
                    finishListener.onClick();
                }
            }
        });

        if (multiPane) {
            finishButton.setText("Finish");
            finishButton.setVisibility(View.GONE);

        } else {
            finishButton.setText("Next");
            finishButton.setVisibility(View.VISIBLE);
        }

        return finishButton;
    }

    @Override
    public void onAreaSelected(DvirArea area) {

        if (multiPane) {
            BaseFragment fragment;

            // The trailing next-area entry opens the finish step and shows the Finish button; any
            // other area opens its points and hides the button.
            if (area.equals(DvirPerformFragment.getNextArea())) {

                fragment = DvirFinishFragment.newInstance(dvirId, multiPane);
                finishButton.setText("Finish");
                finishButton.setVisibility(View.VISIBLE);

            } else {

                fragment = DvirPointsFragment.newInstance(dvirId, area.getLocalId(), area.getName(),
                        area.getDvirFormId());
                finishButton.setVisibility(View.GONE);
            }

            getFragmentManager()
                    .beginTransaction()
                    .replace(AppResources.ViewIds.insp_item_list, fragment,
                            area.getName())
                    .commit();

        } else {

            // In single-pane mode, ordinary areas open inside the expandable list, so only the
            // next-area entry needs handling here.
            if (area.equals(DvirPerformFragment.getNextArea())) {
                finishButton.setVisibility(View.VISIBLE);

                Intent intent = new Intent(this, DvirPointFinishActivity.class);
                intent.putExtra("dvirId", dvirId);
                startActivityForResult(intent, 16);
            }
        }
    }

    /**
     * highlightArea does not notify the listener, so the area is handled only once, by the direct
     * call.
     */
    public void selectArea(DvirArea area) {

        onAreaSelected(area);
        areaListFragment.highlightArea(area);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the DvirCache instance once this screen is gone.
        DvirCache.clearInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 16:
                if (resultCode == RESULT_OK) {
                    // Passes the finish screen's result and data on to this activity's caller,
                    // then closes this activity.
                    setResult(resultCode, data);
                    finish();
                    return;

                } else if (resultCode == 101) {

                    // Result 101 sends the user back to an area: its id arrives in the data, the
                    // area is found in the cache, and it is marked as selected.
                    long dvirAreaId = data.getLongExtra("dvirAreaId", 0);
                    DvirArea area = DvirCache.load(dvirId).getArea(dvirAreaId);
                    areaListFragment.highlightArea(area);
                }
            default:
                // Do nothing
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitleText() {

        return "Inspect Areas";
    }
}
