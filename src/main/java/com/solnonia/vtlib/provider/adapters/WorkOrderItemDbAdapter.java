package com.solnonia.vtlib.provider.adapters;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.base.MediaRepository;

/**
 * Holds media rows for work orders, which WorkOrderDbAdapter reads and syncs by localId.
 */
public class WorkOrderItemDbAdapter extends MediaRepository {

    public WorkOrderItemDbAdapter(Context context) {
        super(context, VtContract.MediaWorkorder.CONTENT_URI, VtContract.MediaWorkorder.COLUMNS);
    }
}
