package com.solnonia.drivertraq.equipment.manage.core;

import com.solnonia.model.IAsset;

import java.util.List;

/**
 * The screen an {@link EquipmentManager} loads the equipment list for.
 */
public interface EquipmentManagerOwner {
    void onAssetsLoaded(List<IAsset> assets);
}
