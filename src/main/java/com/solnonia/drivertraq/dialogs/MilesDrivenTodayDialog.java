/*
 * Shows an editable six-row table of per-state mileage for one log day, loading it from that day's
 * daily record and writing it back on save. Each row has six cells whose names, such as etLoaded3,
 * serve both as the view id looked up at runtime and as the key in the daily record's field map,
 * so layout ids and stored keys must match. newInstance packs the date into the arguments,
 * onAttach turns it into selectedDate, and onCreateDialog fills the views and sums the loaded and
 * empty columns into the two total fields. Edits to loaded or empty cells recompute both totals,
 * and the save button copies every cell back and syncs.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Dialog to show the miles driven today by state
 */
public class MilesDrivenTodayDialog extends BaseDialogFragment implements DialogInterface.OnClickListener, TextWatcher {

    /**
     * Each array holds one column, indexed 0 to 5 for rows 1 to 6, and is filled in
     * onCreateDialog.
     */
    private EditText[] codeViews = new EditText[6];
    private EditText[] stateViews = new EditText[6];
    private EditText[] loadedViews = new EditText[6];
    private EditText[] emptyViews = new EditText[6];
    private EditText[] routedViews = new EditText[6];
    private EditText[] fuelViews = new EditText[6];
    private EditText loadedTotalView;
    private EditText emptyTotalView;
    private DailyLogManager helper;

    private LocalDate selectedDate;

    /**
     * Scratch names rebuilt on each loop pass in onCreateDialog and onClick; afterwards they hold
     * the last row's names and carry no other state.
     */
    private String codeFieldName;
    private String stateFieldName;
    private String loadedFieldName;
    private String emptyFieldName;
    private String routedFieldName;
    private String fuelFieldName;

    /**
     * Running sums of the loaded and empty columns. addRowTotals only adds to them, so callers
     * zero them before summing all rows again.
     */
    private long totalLoaded = 0;
    private long totalEmpty = 0;


    /**
     * The date is stored as its ISO text, or as an empty string when null, which onAttach reads as
     * "use the current log day".
     */
    public static MilesDrivenTodayDialog newInstance(LocalDate date) {
        Bundle arguments = new Bundle();
        MilesDrivenTodayDialog fragment = new MilesDrivenTodayDialog();
        arguments.putSerializable("editDate", date == null ? "" : date.toString());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        helper = getApplicationComponent().getDailyLogManager();
        String serializedEditDate = (String) getArguments().getSerializable("editDate");

        // An empty argument falls back to the log day that getHosAlgorithm() assigns to the
        // current moment; otherwise the stored text is parsed back into a LocalDate.
        this.selectedDate = TextUtils.isEmpty(serializedEditDate) ? getHosAlgorithm().getLogDate(DateTime.now()) : LocalDate.parse(serializedEditDate);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(AppResources.Layout.dialog_drivertraq_miles_driven_today_by_state, null);


        loadedTotalView = (EditText) view.findViewById(AppResources.ViewIds.etLoadedTotal);
        emptyTotalView = (EditText) view.findViewById(AppResources.ViewIds.etEmptyTotal);

        // create arrays of EditTexts
        for(int i = 1; i <= 6; i++) {

            codeFieldName   = "etCode".concat(Integer.toString(i));
            stateFieldName  = "etState".concat(Integer.toString(i));
            loadedFieldName = "etLoaded".concat(Integer.toString(i));
            emptyFieldName  = "etEmpty".concat(Integer.toString(i));
            routedFieldName = "etRouted".concat(Integer.toString(i));
            fuelFieldName   = "etFuel".concat(Integer.toString(i));


            // getIdentifier resolves the built name to an id in the app package at runtime, so the
            // layout must declare ids etCode1 through etFuel6 under exactly these names.
            codeViews[i-1] = (EditText) view.findViewById(getResources().getIdentifier(codeFieldName, "id", getActivity().getPackageName()));
            stateViews[i-1] = (EditText) view.findViewById(getResources().getIdentifier(stateFieldName, "id", getActivity().getPackageName()));
            loadedViews[i-1] = (EditText) view.findViewById(getResources().getIdentifier(loadedFieldName, "id", getActivity().getPackageName()));
            emptyViews[i-1] = (EditText) view.findViewById(getResources().getIdentifier(emptyFieldName, "id", getActivity().getPackageName()));
            routedViews[i-1] = (EditText) view.findViewById(getResources().getIdentifier(routedFieldName, "id", getActivity().getPackageName()));
            fuelViews[i-1] = (EditText) view.findViewById(getResources().getIdentifier(fuelFieldName, "id", getActivity().getPackageName()));

            // fill each field with the value stored for this day, if there is one
            populateField(codeViews[i - 1], codeFieldName);
            populateField(stateViews[i-1], stateFieldName);
            populateField(loadedViews[i - 1], loadedFieldName);
            populateField(emptyViews[i - 1], emptyFieldName);
            populateField(routedViews[i - 1], routedFieldName);
            populateField(fuelViews[i - 1], fuelFieldName);

            // set TextChangedListeners
            loadedViews[i-1].addTextChangedListener(this);
            // Listeners are attached only after populateField has set this row's text, so filling
            // the row does not trigger onTextChanged; the starting sums come from addRowTotals
            // instead.
            emptyViews[i-1].addTextChangedListener(this);


            // Adds this row's values to the running sums; for example, loaded cells of 120 and 80
            // in rows 1 and 2 give totalLoaded 200 once both passes have run.
            addRowTotals(i);


        }

        // Written once, after all six rows are summed.
        refreshTotals();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Only the save button routes back to onClick; cancel has no listener and just closes the
        // dialog.
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), AppResources.ColorIds.title_bar_text_color, AppResources.ColorIds.title_bar_color, getActivity().getResources().getString(AppResources.StringResources.mdtbs_title), 19)).setView(view)
                .setPositiveButton(AppResources.StringResources.button_save, this)
                .setNegativeButton(AppResources.StringResources.button_cancel, null);

        return builder.create();
    }

    private void refreshTotals() {

        loadedTotalView.setText(String.valueOf(totalLoaded));
        emptyTotalView.setText(String.valueOf(totalEmpty));


    }

    private void addRowTotals(int row) {

        // An empty cell counts as 0; otherwise the text is parsed as a whole number, so "12" adds
        // 12.
        long loaded = loadedViews[row - 1].getText().toString().equals("") ? 0 : Long.parseLong(loadedViews[row - 1].getText().toString());
        long empty = emptyViews[row - 1].getText().toString().equals("") ? 0 : Long.parseLong(emptyViews[row - 1].getText().toString());

        totalLoaded += loaded;
        totalEmpty += empty;


    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The record is fetched again at save time, and every cell is written under the
                // key it was loaded from. Empty cells are written as "", so clearing a cell stores
                // an empty value instead of keeping the old one.
                IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(selectedDate);
                for(int i = 1; i <= 6; i++) {

                    codeFieldName   = "etCode".concat(Integer.toString(i));
                    stateFieldName  = "etState".concat(Integer.toString(i));
                    loadedFieldName = "etLoaded".concat(Integer.toString(i));
                    emptyFieldName  = "etEmpty".concat(Integer.toString(i));
                    routedFieldName = "etRouted".concat(Integer.toString(i));
                    fuelFieldName   = "etFuel".concat(Integer.toString(i));

                    saveField(driverDaily, codeViews[i - 1], codeFieldName);
                    saveField(driverDaily, stateViews[i-1], stateFieldName);
                    saveField(driverDaily, loadedViews[i-1], loadedFieldName);
                    saveField(driverDaily, emptyViews[i-1], emptyFieldName);
                    saveField(driverDaily, routedViews[i-1], routedFieldName);
                    saveField(driverDaily, fuelViews[i-1], fuelFieldName);

                }

                // The record changed above is persisted and synced before the dialog is dismissed.
                helper.saveDailyAndSync(getUserSession(), driverDaily);
                dialogInterface.dismiss();

                break;

            default:
                break;



        }


    }

    private void populateField(EditText mEditText, String mFieldName) {

        // Looks up the record for selectedDate on every call, so onCreateDialog reads it once per
        // cell. A key missing from the map leaves the view's layout default untouched.
        IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(selectedDate);
        Map<String, String> fieldMap = driverDaily.getFieldMap();
        if(fieldMap.containsKey(mFieldName))
            mEditText.setText(fieldMap.get(mFieldName));
    }

    private void saveField(IDriverDaily driverDaily, EditText mEditText, String mFieldName) {
        // Stores the raw text, with no parsing or trimming.
        driverDaily.setField(mFieldName, mEditText.getText().toString());


    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Recomputes from scratch: both sums are zeroed and all six rows are added again, so it
        // does not matter which cell fired. For example, loaded cells 100, "", 25 give a loaded
        // total of 125.
        totalLoaded = 0;
        totalEmpty = 0;
        for(int c = 1; c <= 6; c++) {
            addRowTotals(c);
        }

        // The total fields have no listener from this class, so setting their text here does not
        // re-enter onTextChanged.
        refreshTotals();


    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
