/*
 * Dagger factory for the equipment presenter. On each request it takes the current view and asset
 * manager from their providers, calls EquipmentModule.createEquipmentPresenter, and throws
 * NullPointerException if that yields null. The module always constructs a new object, so every
 * get() returns a separate presenter.
 */
package com.solnonia.vtlib.module;

import com.solnonia.drivertraq.equipment.dialog.EquipmentContract.EquipmentPresenter;
import com.solnonia.drivertraq.equipment.dialog.EquipmentContract.EquipmentView;
import com.solnonia.vtlib.util.AssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class EquipmentPresenterFactory implements Factory {
   private final Provider<EquipmentView> equipmentProvider;
   private final Provider<AssetManager> utilProvider;

   @Override
   public Object get() {
      return this.provideEquipmentPresenter();
   }

   public EquipmentPresenterFactory(Provider<EquipmentView> equipmentProvider, Provider<AssetManager> utilProvider) {
      this.equipmentProvider = equipmentProvider;
      this.utilProvider = utilProvider;
   }

   /**
    * Provider values are fetched on every call. If the view provider returns a different view, the
    * new presenter is bound to that view rather than an earlier one.
    */
   public EquipmentPresenter provideEquipmentPresenter() {
      return Preconditions.checkNotNull(EquipmentModule.createEquipmentPresenter(this.equipmentProvider.get(), this.utilProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static creation path equivalent to the constructor.
    */
   public static Factory<EquipmentPresenter> create(Provider<EquipmentView> equipmentProvider, Provider<AssetManager> utilProvider) {
      return new EquipmentPresenterFactory(equipmentProvider, utilProvider);
   }
}
