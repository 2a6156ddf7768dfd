/*
 * Stores DVIR point media rows through MediaRepository, using the point-to-media content URI and
 * that table's column set.
 */
package com.solnonia.vtlib.provider.base;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract;

public class DvirMediaRepository extends MediaRepository {
    public DvirMediaRepository(Context context) {
        super(context, VtContract.DvirPointToMedia.CONTENT_URI,
                VtContract.DvirPointToMedia.COLUMNS);
    }
}
