/*
 * Gives the new-equipment component a factory for the equipment presenter. It hands the same view
 * and asset-manager providers straight to EquipmentPresenterFactory.create, so both components
 * build the presenter the same way.
 */
package com.solnonia.vtlib.injection.module;

import com.solnonia.drivertraq.equipment.dialog.EquipmentContract.EquipmentPresenter;
import com.solnonia.drivertraq.equipment.dialog.EquipmentContract.EquipmentView;
import com.solnonia.vtlib.module.EquipmentPresenterFactory;
import com.solnonia.vtlib.util.AssetManager;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The presenter factory of the new-equipment component: the same binding as EquipmentPresenterFactory.
 */
public final class NewEquipmentPresenterFactory {

    /**
     * The providers are passed on without being read, and nothing is cached here.
     */
    public static Factory<EquipmentPresenter> create(Provider<EquipmentView> viewProvider, Provider<AssetManager> assetManagerProvider) {
        return EquipmentPresenterFactory.create(viewProvider, assetManagerProvider);
    }
}
