/*
 * Form row that edits one EldConfigParam through a dropdown. It shows labels from one string array
 * and can store matching entries from a second array, falling back to the labels themselves. Each
 * selection writes the chosen value straight into the parameter.
 */
package com.solnonia.vtlib.model.impl;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.solnonia.vtlib.AppResources;

import java.util.Arrays;
import java.util.List;

public class SpinnerEldConfigParamEditor extends EldConfigParamEditor implements AdapterView.OnItemSelectedListener {

    /**
     * Declared without an initializer. An initializer would run after super() returns and would
     * reset any value that bindLabel assigned during the super constructor.
     */
    private Spinner spValue;
    private List<String> valueList;

    public SpinnerEldConfigParamEditor(Context context, EldConfigParam param, int labelsRes) {
        // Passing -1 means there is no separate values array, so each label is also the stored
        // value.
        this(context, param, labelsRes, -1);
    }

    public SpinnerEldConfigParamEditor(Context context, EldConfigParam param, int labelsRes, int valuesRes) {
        super(context, param, AppResources.Layout.form_row_spinner);

        final List<String> labelList = Arrays.asList(context.getResources().getStringArray(labelsRes));

        // Positions in the labels and values arrays must line up, and the values array needs at
        // least as many entries as there are labels. For example, labels {"Off","On"} with values
        // {"0","1"} store "1" when "On" is picked.
        if (valuesRes != -1)
            valueList = Arrays.asList(context.getResources().getStringArray(valuesRes));
        else
            valueList = labelList;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), AppResources.Layout.hos_spinner_item, labelList);

        adapter.setDropDownViewResource(AppResources.Layout.hos_spinner_item_dropdown);

        // spValue must already have been bound by bindLabel at this point, because the constructor
        // dereferences it without assigning it.
        spValue.setAdapter(adapter);
        // The initial selection is found by searching the parameter's current value in valueList,
        // not in the labels. indexOf returns -1 when the value is absent.
        spValue.setSelection(valueList.indexOf(getEldConfigParam().getValue()));
    }

    public Spinner getSpinner() {
        return spValue;
    }

    @Override
    protected void bindLabel() {
        super.bindLabel();

        spValue = (Spinner) findViewById(AppResources.ViewIds.spValue);
        spValue.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // The spinner position indexes valueList, so what gets stored is the value entry, not the
        // visible label.
        getEldConfigParam().setValue(valueList.get(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
