/*
 * Builds the equipment dialog's presenter by binding the given view and asset manager into a new
 * EquipmentPresenterImpl. The result is exposed only through its contract interface.
 */
package com.solnonia.vtlib.module;

import com.solnonia.drivertraq.equipment.dialog.EquipmentContract.EquipmentPresenter;
import com.solnonia.drivertraq.equipment.dialog.EquipmentContract.EquipmentView;
import com.solnonia.drivertraq.equipment.main.EquipmentPresenterImpl;
import com.solnonia.vtlib.util.AssetManager;

public abstract class EquipmentModule {
   /**
    * Arguments are passed straight through without checks, and each call returns a distinct
    * presenter.
    */
   static EquipmentPresenter createEquipmentPresenter(EquipmentView view, AssetManager assetManager) {
      return new EquipmentPresenterImpl(view, assetManager);
   }
}
