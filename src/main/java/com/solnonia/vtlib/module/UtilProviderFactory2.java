package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.AssetStatusDbAdapter;
import com.solnonia.vtlib.remote.AssetStatusApi;
import com.solnonia.vtlib.util.AssetStatusSync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides a {@link AssetStatusSync} instance
 */
public final class UtilProviderFactory2 implements Factory {
    
    private final Provider<Context> contextProvider;
    private final Provider<AssetDbHelper> databaseProvider;
    private final Provider<AssetStatusDbAdapter> dataSourceProvider;
    private final Provider<AssetStatusApi> preferencesProvider;

    /**
     * Stores the four providers without calling them. Nothing is resolved until provideAssetStatusSync runs,
     * so a null provider fails only at that point.
     */
    public UtilProviderFactory2(Provider<Context> contextProvider,
                                Provider<AssetDbHelper> databaseProvider,
                                Provider<AssetStatusDbAdapter> dataSourceProvider,
                                Provider<AssetStatusApi> preferencesProvider) {
        this.contextProvider = contextProvider;
        this.databaseProvider = databaseProvider;
        this.dataSourceProvider = dataSourceProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public Object get() {
        return provideAssetStatusSync();
    }

    /**
     * Calls get() on all four providers on every invocation, in argument order, and nothing is
     * cached here. A null result from AppModule.provideAssetStatusSync throws NullPointerException with
     * the message below, so callers never receive null.
     */
    public AssetStatusSync provideAssetStatusSync() {
        return Preconditions.checkNotNull(AppModule.provideAssetStatusSync(contextProvider.get(), databaseProvider.get(), 
                dataSourceProvider.get(), preferencesProvider.get()), 
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AssetStatusSync> create(Provider<Context> contextProvider,
                                                  Provider<AssetDbHelper> databaseProvider,
                                                  Provider<AssetStatusDbAdapter> dataSourceProvider,
                                                  Provider<AssetStatusApi> preferencesProvider) {
        return new UtilProviderFactory2(contextProvider, databaseProvider, dataSourceProvider,
                preferencesProvider);
    }
}
