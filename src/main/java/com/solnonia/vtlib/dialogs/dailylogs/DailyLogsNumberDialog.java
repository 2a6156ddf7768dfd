/*
 * Lets the user pick one of five log ranges, shown as mutually exclusive checkboxes in a custom
 * AlertDialog. Factory.newInstance stores the current day count under "days". onCreateDialog
 * inflates the layout, and initViews binds the boxes, checks the one matching that count and wires
 * the clicks. Each box click goes through onClick, which moves the check mark with updateSelection
 * and records the matching day count in selectedOption. OK calls the listener given to
 * setOnOkClickListener and then dismisses, so the host reads getSelectedOption or getSelectedLabel
 * inside onOk.
 */
package com.solnonia.vtlib.dialogs.dailylogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class DailyLogsNumberDialog extends BaseDialogFragment implements
        View.OnClickListener {

    /**
     * Public, but read through getOnOkClickListener, which throws while it is unset.
     */
    public OnOkClickListener onOkClickListener;
    /**
     * The box currently checked; it stays null until a preset match or the first click.
     */
    private CheckBox selectedCheckBox;
    private CheckBox last6MonthsCheckBox;
    private CheckBox last3MonthsCheckBox;
    private CheckBox last60DaysCheckBox;
    private CheckBox last30DaysCheckBox;
    private CheckBox last7DaysCheckBox;
    private TextView cancelButton;
    private TextView okButton;
    /**
     * Holds a day count, not a box index; the constructor default is replaced by the "days"
     * argument in initViews.
     */
    private int selectedOption;

    private static final String dialogTag;
    private static final String daysKey;
    /**
     * The five day counts compared against selectedOption; the 90 and 180 entries belong to the
     * 3-month and 6-month boxes.
     */
    private static final int last7DaysOption = 16;
    private static final int last30DaysOption = 30;
    private static final int last60DaysOption = 60;
    private static final int last90DaysOption = 90;
    private static final int last180DaysOption = 180;
    /**
     * Shared instance through which callers reach the constants and newInstance, as
     * DailyLogsNumberDialog.factory.
     */
    public static final DailyLogsNumberDialog.Factory factory;
    /**
     * Filled in initViews only so that one loop can attach the click listener to all five boxes.
     */
    private ArrayList<CheckBox> checkBoxes;

    /**
     * Throws Kotlin's UninitializedPropertyAccessException when no listener was set, so tapping OK
     * without one fails.
     */
    public final OnOkClickListener getOnOkClickListener() {
        OnOkClickListener listener = this.onOkClickListener;
        if (this.onOkClickListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("onOkBtnClickListener");
        }

        return listener;
    }

    public final void setOnOkClickListener(OnOkClickListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "<set-?>");
        this.onOkClickListener = listener;
    }

    /**
     * No builder buttons are added because the layout supplies its own OK and cancel views, wired
     * in initViews.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_change_daily_logs_number, null);
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        this.initViews(view);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
        return dialog;
    }

    private final void initViews(View view) {
        View found = view.findViewById(R.id.last_7_days);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.last_7_days)");
        this.last7DaysCheckBox = (CheckBox)found;
        found = view.findViewById(R.id.last_30_days);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.last_30_days)");
        this.last30DaysCheckBox = (CheckBox)found;
        found = view.findViewById(R.id.last_60_days);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.last_60_days)");
        this.last60DaysCheckBox = (CheckBox)found;
        found = view.findViewById(R.id.last_3_months);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.last_3_months)");
        this.last3MonthsCheckBox = (CheckBox)found;
        found = view.findViewById(R.id.last_6_months);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.last_6_months)");
        this.last6MonthsCheckBox = (CheckBox)found;
        this.checkBoxes.add(this.last7DaysCheckBox);
        this.checkBoxes.add(this.last30DaysCheckBox);
        this.checkBoxes.add(this.last60DaysCheckBox);
        this.checkBoxes.add(this.last3MonthsCheckBox);
        this.checkBoxes.add(this.last6MonthsCheckBox);
        Bundle arguments = this.getArguments();
        // Needs the "days" entry that Factory.newInstance stores; without it days is null and the
        // next line throws. The int goes through a string and is parsed back.
        Object days = arguments.get(factory.getDaysKey());
        String daysText = days.toString();
        this.selectedOption = Integer.parseInt(daysText);
        // For example, days 60 checks the 60-day box. A count matching none of the five leaves
        // every box unchecked and selectedCheckBox null, while selectedOption keeps that count.
        if(this.selectedOption == factory.getLast7DaysOption()) {
            this.selectCheckBox(this.last7DaysCheckBox);
        } else if(this.selectedOption == factory.getLast30DaysOption()) {
            this.selectCheckBox(this.last30DaysCheckBox);
        } else if(this.selectedOption == factory.getLast60DaysOption()) {
            this.selectCheckBox(this.last60DaysCheckBox);
        } else if(this.selectedOption == factory.getLast90DaysOption()) {
            this.selectCheckBox(this.last3MonthsCheckBox);
        } else if(this.selectedOption == factory.getLast180DaysOption()) {
            this.selectCheckBox(this.last6MonthsCheckBox);
        }

        // The fragment itself listens to every box, so onClick has to dispatch on the view id.
        Iterator<CheckBox> iterator = this.checkBoxes.iterator();

        while(iterator.hasNext()) {
            CheckBox checkBox = iterator.next();
            checkBox.setOnClickListener(this);
        }

        found = view.findViewById(R.id.ok_btn);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.ok_btn)");
        this.okButton = (TextView)found;
        found = view.findViewById(R.id.cancel_btn);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.cancel_btn)");
        this.cancelButton = (TextView)found;
        TextView button = this.okButton;
        if(button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("okBtn");
        }

        // The listener runs before dismiss, so an unset listener throws here and the dialog stays
        // open.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View it) {
                DailyLogsNumberDialog.this.getOnOkClickListener().onOk();
                DailyLogsNumberDialog.this.dismiss();
            }
        });
        button = this.cancelButton;
        if(button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelBtn");
        }

        // Cancel only dismisses, with no callback, so selectedOption may already hold a box
        // clicked before cancelling.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View it) {
                DailyLogsNumberDialog.this.dismiss();
            }
        });
    }

    /**
     * Used once, from initViews, before any click; it does not clear another box.
     */
    private final void selectCheckBox(CheckBox checkBox) {
        checkBox.setChecked(true);
        this.selectedCheckBox = checkBox;
    }

    /**
     * Ids other than the five boxes change nothing.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            Intrinsics.throwNpe();
        }

        int option;
        CheckBox checkBox;
        if(view.getId() == R.id.last_7_days) {
            checkBox = this.last7DaysCheckBox;
            if(this.last7DaysCheckBox == null) {
                Intrinsics.throwUninitializedPropertyAccessException("last7Days");
            }

            // A CheckBox toggles itself before this runs. Tapping the already checked box unchecks
            // it, then updateSelection unchecks the previous box (the same one) and checks it
            // again, so it stays checked.
            this.updateSelection(checkBox);
            this.selectedOption = factory.getLast7DaysOption();
        } else if(view.getId() == R.id.last_30_days) {
            checkBox = this.last30DaysCheckBox;
            if(this.last30DaysCheckBox == null) {
                Intrinsics.throwUninitializedPropertyAccessException("last30Days");
            }

            this.updateSelection(checkBox);
            option = factory.getLast30DaysOption();
            this.selectedOption = option;
        } else if(view.getId() == R.id.last_60_days) {
            checkBox = this.last60DaysCheckBox;
            if(this.last60DaysCheckBox == null) {
                Intrinsics.throwUninitializedPropertyAccessException("last60Days");
            }

            this.updateSelection(checkBox);
            option = factory.getLast60DaysOption();
            this.selectedOption = option;
        } else if(view.getId() == R.id.last_3_months) {
            checkBox = this.last3MonthsCheckBox;
            if(this.last3MonthsCheckBox == null) {
                Intrinsics.throwUninitializedPropertyAccessException("last3Months");
            }

            this.updateSelection(checkBox);
            option = factory.getLast90DaysOption();
            this.selectedOption = option;
        } else if(view.getId() == R.id.last_6_months) {
            checkBox = this.last6MonthsCheckBox;
            if(this.last6MonthsCheckBox == null) {
                Intrinsics.throwUninitializedPropertyAccessException("last6Months");
            }

            this.updateSelection(checkBox);
            option = factory.getLast180DaysOption();
            this.selectedOption = option;
        }

    }

    /**
     * Keeps at most one box checked. For example, with 30 days selected, tapping 60 unchecks the
     * 30 box, checks the 60 box and remembers it.
     */
    private final void updateSelection(CheckBox checkBox) {
        if(this.selectedCheckBox != null) {
            CheckBox previous = this.selectedCheckBox;
            if(this.selectedCheckBox == null) {
                Intrinsics.throwNpe();
            }

            previous.setChecked(false);
        }

        checkBox.setChecked(true);
        this.selectedCheckBox = checkBox;
    }

    /**
     * The day count of the last choice, for example 90 after tapping the 3-month box.
     */
    public final int getSelectedOption() {
        return this.selectedOption;
    }

    /**
     * Maps selectedOption to a string resource, for example 60 to last_2_months. A count matching
     * none of the five returns an empty string.
     */
    public final String getSelectedLabel() {
        String label;
        if(this.selectedOption == factory.getLast7DaysOption()) {
            label = this.getResources().getString(R.string.last_7_days);
            Intrinsics.checkExpressionValueIsNotNull(label, "resources.getString(R.string.last_7_days)");
            return label;
        } else if(this.selectedOption == factory.getLast30DaysOption()) {
            label = this.getResources().getString(R.string.last_30_days);
            Intrinsics.checkExpressionValueIsNotNull(label, "resources.getString(R.string.last_30_days)");
            return label;
        } else if(this.selectedOption == factory.getLast60DaysOption()) {
            label = this.getResources().getString(R.string.last_2_months);
            Intrinsics.checkExpressionValueIsNotNull(label, "resources.getString(R.string.last_2_months)");
            return label;
        } else if(this.selectedOption == factory.getLast90DaysOption()) {
            label = this.getResources().getString(R.string.last_3_months);
            Intrinsics.checkExpressionValueIsNotNull(label, "resources.getString(R.string.last_3_months)");
            return label;
        } else if(this.selectedOption == factory.getLast180DaysOption()) {
            label = this.getResources().getString(R.string.last_6_months);
            Intrinsics.checkExpressionValueIsNotNull(label, "resources.getString(R.string.last_6_months)");
            return label;
        } else {
            return "";
        }
    }

    /**
     * The default of 7 lasts only until initViews parses the "days" argument.
     */
    public DailyLogsNumberDialog() {
        this.checkBoxes = new ArrayList();
        this.selectedOption = 7;
    }

    static {
        // daysKey is assigned before factory is created, and dialogTag becomes the binary name of
        // the nested class, ending in "$Factory".
        daysKey = "days";
        factory = new DailyLogsNumberDialog.Factory((DefaultConstructorMarker)null);
        String tag = factory.getClass().getName();
        dialogTag = tag;
    }

    // Holds the dialog tag, the argument key and the selectable day counts
    public static final class Factory {
        private Factory() {
        }

        /**
         * Delegates to the private constructor; the static block passes null for the marker.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final String getDialogTag() {
            return DailyLogsNumberDialog.dialogTag;
        }
        public final String getDaysKey() {
            return DailyLogsNumberDialog.daysKey;
        }
        public final int getLast7DaysOption() {
            return DailyLogsNumberDialog.last7DaysOption;
        }
        public final int getLast30DaysOption() {
            return DailyLogsNumberDialog.last30DaysOption;
        }
        public final int getLast60DaysOption() {
            return DailyLogsNumberDialog.last60DaysOption;
        }
        public final int getLast90DaysOption() {
            return DailyLogsNumberDialog.last90DaysOption;
        }
        public final int getLast180DaysOption() {
            return DailyLogsNumberDialog.last180DaysOption;
        }
        /**
         * Stores the option as an int under "days", where initViews reads it back. A box is preset
         * only if the option is one of the five counts.
         */
        public final DailyLogsNumberDialog newInstance(int option) {
            DailyLogsNumberDialog fragment = new DailyLogsNumberDialog();
            Bundle args = new Bundle();
            args.putInt(this.getDaysKey(), option);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
