/*
 * Creates the equipment presenter: an EquipmentPresenterImpl bound to the given view and
 * AssetManager, returned as the EquipmentContract presenter type.
 */
package com.solnonia.vtlib.module;

import com.solnonia.drivertraq.equipment.dialog.EquipmentContract;
import com.solnonia.drivertraq.equipment.main.EquipmentPresenterImpl;
import com.solnonia.vtlib.util.AssetManager;

public abstract class EquipmentFactory {

    static EquipmentContract.EquipmentPresenter provideEquipmentPresenter(EquipmentContract.EquipmentView view, AssetManager assetManager) {
        return new EquipmentPresenterImpl(view, assetManager);
    }
}
