/*
 * Shows one day's log in ViewLogFragment and drives a title-bar button that switches between view
 * and edit modes. The date and an optional miles string come from the intent. The fragment reports
 * mode changes through an ActionCallback, which relabels the button, sets isViewMode and retitles
 * the screen. In view mode the button opens details with the miles string; otherwise it asks the
 * fragment to save. Back and up presses go to the fragment before the activity handles them.
 */
package com.solnonia.drivertraq.viewlog;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.form.perform.ActionCallback;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.VtActivity;

import org.joda.time.LocalDate;

public class ViewLogActivity extends VtActivity {

    /**
     * Starts true, matching the "Detail" label the action button is created with.
     */
    private boolean isViewMode = true;
    private TextView actionText;
    private String titleText = "";
    private String totalMilesToday = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        final LocalDate viewDate = (LocalDate) getIntent().getSerializableExtra("viewDate");
        // Openers without a distance (the log list's time link, a card never bound) keep the empty default.
        String milesExtra = getIntent().getStringExtra("totalMilesToday");
        if (milesExtra != null) totalMilesToday = milesExtra;

        titleText = TimeUtils.formatDate(viewDate);

        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            ViewLogFragment fragment = ViewLogFragment.Companion.newInstance(viewDate);
            fragment.setPerformListener(new ActionCallback() {
                @Override
                public void onClick(Object... params) {
                    // params[0] true means the fragment entered edit mode, and an optional
                    // params[1] true marks an insert; for example (true, true) gives "Save" and
                    // "Insert Past Status", while (false) restores "Detail" and the formatted
                    // date.
                    if ((Boolean) params[0]) {
                        actionText.setText("Save");
                        isViewMode = false;

                        if (params.length > 1 && (Boolean) params[1]) {
                            titleText = "Insert Past Status";
                        } else {
                            titleText = "Edit Status";
                        }
                    } else {
                        actionText.setText("Detail");
                        titleText = TimeUtils.formatDate(viewDate);
                        isViewMode = true;
                    }

                    // The title is pushed here because getTitleText returns an empty string.
                    setTitleText(titleText);
                }
            });

            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
    }

    /**
     * The empty override replaces the base class's connection bar handling on this screen.
     */
    @Override
    protected void showConnectionBarIfNeeded() {
    }

    /**
     * Left empty; the title is set through setTitleText when the mode changes.
     */
    @Override
    public String getTitleText() {
        return "";
    }

    @Override
    public View createLeftView(Context context, ViewGroup root) {
        final View view = super.createLeftView(context, root);
        // The left title-bar view goes through onBackPressed so the fragment can intercept it like
        // the hardware back key.
        view.setOnClickListener(v -> onBackPressed());
        return view;
    }

    @Override
    public void onBackPressed() {
        // When the fragment consumes back, for example to leave a mode, the activity stays open.
        if (fragmentHandlesBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up gets the same chance as back; if the fragment declines, the base handling runs.
        if (item.getItemId() == android.R.id.home) {
            if (fragmentHandlesBack()) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean fragmentHandlesBack() {
        ViewLogFragment fragment = (ViewLogFragment) getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content);
        // Returns false when no fragment is attached.
        return fragment != null && fragment.handleBack();
    }

    @Override
    public View createRightView(Context context, ViewGroup root) {
        // The callback set in onCreate writes to actionText, so this view must exist before the
        // fragment reports a mode change.
        actionText = TitleBarViews.createTitleTextView(context, "Detail");
        actionText.setVisibility(View.VISIBLE);
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewLogFragment fragment = (ViewLogFragment) getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content);

                if (isViewMode && fragment != null) {
                    fragment.openDetails(totalMilesToday);
                } else if (fragment != null) {
                    boolean saved = fragment.saveEdits();

                    // On a failed save the label stays "Save"; isViewMode is changed only by the
                    // fragment's callback, not here.
                    if (saved) {
                        actionText.setText("Detail");
                        setTitleText(titleText);
                    }
                }
            }

        });

        return actionText;
    }

}
