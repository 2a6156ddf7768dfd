/*
 * Stores inspection media rows through MediaRepository, using the DVIR signature content URI and
 * that table's column set.
 */
package com.solnonia.vtlib.provider.base;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract;

public class InspectionMediaRepository extends MediaRepository {
    public InspectionMediaRepository(Context context) {
        super(context, VtContract.DvirSignature2.CONTENT_URI, VtContract.DvirSignature2.COLUMNS);
    }
}
