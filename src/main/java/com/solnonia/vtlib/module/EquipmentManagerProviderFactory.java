/*
 * Adapts the static EquipmentManagerModule.provideEquipmentManager call to the Dagger Factory
 * interface. Six providers are stored at construction, and each provideEquipmentManager call
 * resolves all six, passes them on and rejects a null result.
 */
package com.solnonia.vtlib.module;

import android.content.ContentResolver;

import com.solnonia.drivertraq.equipment.manage.core.EquipmentManager;
import com.solnonia.drivertraq.equipment.manage.core.EquipmentManagerOwner;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates an {@link EquipmentManager} from an {@link EquipmentManagerOwner}
 */
public final class EquipmentManagerProviderFactory implements Factory {
    
    /**
     * A field's type, not its name, fixes its slot in the call below: utilProvider supplies an
     * AssetManager, sessionProvider a SchedulerProvider and syncAdapterProvider a SyncManager.
     */
    private final Provider<EquipmentManagerOwner> equipmentManagerProvider;
    private final Provider<SessionManager> appStateProvider;
    private final Provider<ContentResolver> contentResolverProvider;
    private final Provider<AssetManager> utilProvider;
    private final Provider<SchedulerProvider> sessionProvider;
    private final Provider<SyncManager> syncAdapterProvider;

    /**
     * Only stores the providers and calls none of them, so a null provider fails only when
     * provideEquipmentManager runs.
     */
    public EquipmentManagerProviderFactory(Provider<EquipmentManagerOwner> equipmentManagerProvider,
                                           Provider<SessionManager> appStateProvider,
                                           Provider<ContentResolver> contentResolverProvider,
                                           Provider<AssetManager> utilProvider,
                                           Provider<SchedulerProvider> sessionProvider,
                                           Provider<SyncManager> syncAdapterProvider) {
        this.equipmentManagerProvider = equipmentManagerProvider;
        this.appStateProvider = appStateProvider;
        this.contentResolverProvider = contentResolverProvider;
        this.utilProvider = utilProvider;
        this.sessionProvider = sessionProvider;
        this.syncAdapterProvider = syncAdapterProvider;
    }

    /**
     * Returns Object because Factory is implemented raw; the value is whatever
     * provideEquipmentManager returns.
     */
    @Override
    public Object get() {
        return provideEquipmentManager();
    }

    public EquipmentManager provideEquipmentManager() {
        // Calls get() on every provider on each invocation, in parameter order, and caches
        // nothing, so any sharing of instances is up to the providers. A null result makes
        // checkNotNull throw NullPointerException with this message.
        return Preconditions.checkNotNull(EquipmentManagerModule.provideEquipmentManager(equipmentManagerProvider.get(), appStateProvider.get(), 
                contentResolverProvider.get(), utilProvider.get(), sessionProvider.get(), 
                syncAdapterProvider.get()), "Cannot return null from a non-@Nullable @Provides " +
                "method");
    }

    /**
     * Makes a new factory on every call and does not check the providers.
     */
    public static Factory<EquipmentManager> create(Provider<EquipmentManagerOwner> equipmentManagerProvider,
                                      Provider<SessionManager> appStateProvider,
                                      Provider<ContentResolver> contentResolverProvider,
                                      Provider<AssetManager> utilProvider,
                                      Provider<SchedulerProvider> sessionProvider,
                                      Provider<SyncManager> syncAdapterProvider) {
        return new EquipmentManagerProviderFactory(equipmentManagerProvider, appStateProvider,
                contentResolverProvider, utilProvider, sessionProvider, syncAdapterProvider);
    }
}
