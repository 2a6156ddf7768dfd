package com.solnonia.vtlib.provider.base;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract;

/**
 * Media rows of DVIR forms (dvir_form_media_map), keyed by the form's local id.
 */
public class DatabaseHelper extends MediaRepository {

    public DatabaseHelper(Context context) {
        super(context, VtContract.DvirFormMediaMap.CONTENT_URI, VtContract.DvirFormMediaMap.COLUMNS);
    }
}
