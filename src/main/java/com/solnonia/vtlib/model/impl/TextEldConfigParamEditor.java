/*
 * Form row that edits one EldConfigParam as free text. The field starts with the parameter's
 * current value, and every later edit is trimmed and written back into the parameter.
 */
package com.solnonia.vtlib.model.impl;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solnonia.vtlib.AppResources;

public class TextEldConfigParamEditor extends EldConfigParamEditor implements TextWatcher {

    private EditText etValue;

    public TextEldConfigParamEditor(Context context, EldConfigParam param) {
        super(context, param, AppResources.Layout.form_row_edit_text);
    }

    public EditText getEditText() {
        return etValue;
    }

    @Override
    protected void bindLabel() {
        super.bindLabel();

        etValue = (EditText) findViewById(AppResources.ViewIds.etValue);
        // The text is filled before the watcher is added, so this initial fill does not write back
        // into the parameter.
        etValue.setText(getEldConfigParam().getValue());
        etValue.addTextChangedListener(this);
    }

    @Override
    public void setValue(String value){

        // Because the watcher is already attached, this also stores the trimmed text into the
        // parameter through afterTextChanged.
        etValue.setText(value);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Leading and trailing spaces are dropped only in the stored value, not in the field. For
        // example, "  12 " is displayed as typed but saved as "12".
        getEldConfigParam().setValue(editable.toString().trim());
    }
}
