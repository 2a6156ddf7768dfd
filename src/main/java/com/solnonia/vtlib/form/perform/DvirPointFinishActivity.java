/*
 * Hosts the finish step of an inspection on a screen of its own. On first creation it adds a
 * single-pane finish fragment for the dvirId extra. Its title-bar Finish button calls whatever
 * callback was registered through setClickListener and does nothing until one is set.
 */
package com.solnonia.vtlib.form.perform;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.VtActivity;

public class DvirPointFinishActivity extends VtActivity {

    private ActionCallback clickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(AppResources.Layout.insp_items_activity);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            DvirFinishFragment fragment = DvirFinishFragment.newInstance(
                    getIntent().getLongExtra("dvirId", 0L), false);

            getFragmentManager()
                    .beginTransaction()
                    .add(AppResources.ViewIds.item_detail_fragment, fragment)
                    .commit();
        }

        setConnectionBar(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The up arrow behaves the same as back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setClickListener(ActionCallback activityActionCallback) {

        this.clickListener = activityActionCallback;
    }

    @Override
    public View createRightView(Context context, ViewGroup container) {

        // The listener is read only at click time, so a callback registered after this view is
        // built still takes effect.
        TextView finishButton = TitleBarViews.createTitleTextView(context, "Finish");
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (clickListener != null) {
                    clickListener.onClick();
                }
            }
        });

        return finishButton;
    }

    @Override
    public String getTitleText() {

        return null;
    }
}
