/*
 * Static setters that write a content resolver, a DVIR manager, an asset manager and a sync
 * manager straight into the matching fields of an existing SelectInspectionTypeFragment; each
 * setter only assigns the value.
 */
package com.solnonia.drivertraq.dvir;

import android.content.ContentResolver;

import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DvirManager;

public final class DvirFormBinder {
    public static void setContentResolver(final SelectInspectionTypeFragment instance, final ContentResolver value) {
        instance.contentResolver = value;
    }

    public static void setDvirManager(final SelectInspectionTypeFragment instance, final DvirManager dvirManager) {
        instance.dvirManager = dvirManager;
    }

    public static void setAssetManager(final SelectInspectionTypeFragment instance, final AssetManager assetManager) {
        // The AssetManager is stored in the fragment field named assetRepository.
        instance.assetRepository = assetManager;
    }

    public static void setSyncAdapter(final SelectInspectionTypeFragment instance, final SyncManager value) {
        instance.syncManager = value;
    }
}
