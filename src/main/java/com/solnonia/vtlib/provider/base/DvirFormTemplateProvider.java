package com.solnonia.vtlib.provider.base;

import android.content.Context;

/**
 * The DVIR form store as the template sync sees it: the same table, where the stored forms it
 * compares with the server are the templates.
 */
public class DvirFormTemplateProvider extends DvirFormProvider {

    public DvirFormTemplateProvider(Context context) {
        super(context);
    }

    @Override
    protected boolean isTemplateStore() {
        return true;
    }
}
