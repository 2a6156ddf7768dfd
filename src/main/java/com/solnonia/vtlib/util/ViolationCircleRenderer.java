/*
 * Draws a list of driver violations as a grid of fixed-size labels inside a given LinearLayout.
 * Each call clears the layout and adds a new grid. The grid's adapter shows each violation's rule
 * name as text, and uses its reason as the label's content description and tooltip. The grid is
 * set non-clickable, non-focusable and disabled.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.model.IDriverViolation;
import com.solnonia.vtlib.AppResources;

import java.util.List;

public class ViolationCircleRenderer {
    /**
     * One helper is shared by every label this renderer creates.
     */
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    public void showViolations(List<IDriverViolation> violations, LinearLayout parent) {
        Context context = parent.getContext();
        this.renderViolations(context, violations, parent);
    }

    private void renderViolations(Context mainContext, List<IDriverViolation> violationList, LinearLayout violationLayout) {
        // Two parallel arrays, index-aligned with violationList. The adapter reads position i from
        // each.
        String[] violationListArray = new String[violationList.size()];
        String[] violationInfoArray = new String[violationList.size()];

        for(int i = 0; i < violationList.size(); ++i) {
            IDriverViolation violation = violationList.get(i);
            violationListArray[i] = violation.getRuleName();
            violationInfoArray[i] = violation.getReason();
        }

        // Clearing first means repeated calls replace the grid instead of stacking grids.
        violationLayout.removeAllViews();
        android.widget.LinearLayout.LayoutParams gridParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ViolationCircleAdapter circleAdapter = new ViolationCircleAdapter(mainContext, violationList, violationListArray, violationInfoArray);
        FixedHeightGridView gridView = new FixedHeightGridView(mainContext);
        gridView.setLayoutParams(gridParams);
        gridView.setAdapter(circleAdapter);
        // With the column width equal to the circle diameter, as many circles fit per row as the
        // width allows.
        gridView.setNumColumns(GridView.AUTO_FIT);
        // NO_STRETCH keeps each column at exactly the circle size instead of spreading spare width
        // across columns.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setColumnWidth(mainContext.getResources().getDimensionPixelSize(AppResources.Dimensions.ViolationsCircleSize));
        gridView.setClickable(false);
        gridView.setFocusable(false);
        gridView.setEnabled(false);
        violationLayout.addView(gridView);
    }

    private class ViolationCircleAdapter extends BaseAdapter {
        private final List<IDriverViolation> violations;
        private final Context context;
        private final String[] labels;
        private final String[] descriptions;

        private ViolationCircleAdapter(Context context, List<IDriverViolation> violations, String[] labels, String[] descriptions) {
            this.violations = violations;
            this.context = context;
            this.labels = labels;
            this.descriptions = descriptions;
        }

        @Override
        public int getCount() {
            return this.violations.size();
        }

        @Override
        public Object getItem(int position) {
            return this.violations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused, so every call builds fresh views.
            TextView labelView = new TextView(this.context);
            LinearLayout ll = new LinearLayout(this.context);
            IDriverViolation violation = violations.get(position);
            int diameterInPx = context.getResources().getDimensionPixelSize(AppResources.Dimensions.ViolationsCircleSize);
            labelView.setText(labels[position]);
            labelView.setContentDescription(descriptions[position]);
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The margins below are raw pixels.
            labelView.setGravity(Gravity.CENTER);
            params.setMargins(8, 0, 0, 5);
            labelView.setLayoutParams(params);
            // setTextAppearance(int) exists only from API 23, and older versions need the overload
            // that takes a Context.
            if(Build.VERSION.SDK_INT > 22) {
                labelView.setTextAppearance(AppResources.Styles.ViolationCircle);
            } else {
                labelView.setTextAppearance(this.context, AppResources.Styles.ViolationCircle);
            }

            String drivingRuleType = violation.getRuleType().name();
            if(!drivingRuleType.startsWith("CA")) {
                drivingRuleType.startsWith("ALBERTA");
            }
            // Every label gets the same background drawable.
            labelView.setBackgroundResource(AppResources.DrawableIds.violation_circle_usa);

            // Width and height both equal the configured size, so each label is square.
            labelView.setWidth(diameterInPx);
            labelView.setHeight(diameterInPx);
            // GridView children need AbsListView.LayoutParams, so the wrapper is sized with that
            // type.
            ll.setLayoutParams(new AbsListView.LayoutParams(diameterInPx, diameterInPx));
            // The tooltip text is the violation's reason, read back from the content description.
            tooltipHelper.setTooltip(labelView, labelView.getContentDescription());
            ll.setLayoutParams(new AbsListView.LayoutParams(diameterInPx, diameterInPx));
            ll.addView(labelView);
            return ll;
        }
    }
}
