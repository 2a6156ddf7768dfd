/*
 * Supplies the equipment manager for injection. Its static provider builds one EquipmentManager
 * from the owning screen and the session, content resolver, asset, scheduler and sync services it
 * is handed.
 */
package com.solnonia.vtlib.module;

import android.content.ContentResolver;

import com.solnonia.drivertraq.equipment.manage.core.EquipmentManager;
import com.solnonia.drivertraq.equipment.manage.core.EquipmentManagerOwner;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;

/**
 * Being abstract, the class cannot be instantiated itself, so callers use only the static
 * provider.
 */
public abstract class EquipmentManagerModule {
    /**
     * A new manager per owner; nothing is shared between screens.
     */
    static EquipmentManager provideEquipmentManager(EquipmentManagerOwner owner, SessionManager sessionManager,
                                                    ContentResolver contentResolver, AssetManager assetManager,
                                                    SchedulerProvider schedulers, SyncManager syncManager) {
        // Each call constructs a fresh instance from exactly the arguments given.
        return new EquipmentManager(owner, sessionManager, contentResolver, assetManager, schedulers, syncManager);
    }
}
