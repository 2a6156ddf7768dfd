/*
 * Carries out the equipment dialog's requests against AssetManager and reports each outcome to the
 * view. Loading binds the stored asset only when one is found. Creation first rejects a name that
 * already exists, then saves the asset with the foreground session's set ids. Updating rejects a
 * name held by a different asset, copies every field onto the stored asset and reports success
 * only when updateAsset returns more than zero.
 */
package com.solnonia.drivertraq.equipment.main;

import com.solnonia.drivertraq.equipment.dialog.EquipmentContract;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.util.AssetManager;

import java.util.Map;

/**
 * Loads, creates and updates the asset of an equipment dialog through AssetManager. The
 * equipment's name must be unique; the port is kept as the asset's port type.
 */
public class EquipmentPresenterImpl implements EquipmentContract.EquipmentPresenter {

    private final EquipmentContract.EquipmentView view;
    private final AssetManager assetManager;

    public EquipmentPresenterImpl(EquipmentContract.EquipmentView view, AssetManager assetManager) {
        this.view = view;
        this.assetManager = assetManager;
    }

    @Override
    public void loadEquipment(long equipmentId) {
        IAsset asset = assetManager.getAsset(equipmentId);
        // A missing asset leaves the view unbound, and no error callback is made.
        if (asset != null) view.bindAsset(asset);
    }

    @Override
    public void createEquipment(AssetType assetType, String name, Map<String, String> configParams, String plate,
                                GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode,
                                boolean useManualEngineHours, boolean useGpsOdometer, String vin, long userServerId, String port) {
        // The name check runs before saving, so a duplicate name never reaches saveAsset and
        // onEquipmentCreated is not called.
        if (assetManager.assetExists(name)) {
            view.showAlreadyExistsError();
            return;
        }
        // AssetManager.saveAsset takes useGpsOdometer before useManualEngineHours, the reverse of
        // this method's parameter order.
        view.onEquipmentCreated(assetManager.saveAsset(assetType, name, configParams, plate, gpsSource, iftaState,
                regulationMode, useGpsOdometer, useManualEngineHours, vin,
                com.solnonia.vtlib.app.VtApplication.getInstance().getAppComponent().getSessionManager().getForegroundSession().getSetIds(), port));
    }

    @Override
    public void updateEquipment(AssetType assetType, long equipmentId, String name, Map<String, String> configParams,
                                String plate, GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode,
                                boolean useManualEngineHours, boolean useGpsOdometer, String vin, String port) {
        IAsset asset = assetManager.getAsset(equipmentId);
        IAsset sameName = assetManager.getAssetByName(name);
        // A name held by the asset being edited is allowed. For example, when editing id 7 named
        // "Truck", the lookup finds id 7 and the update goes on; if id 9 is named "Truck", the
        // update is rejected.
        if (sameName != null && sameName.getLocalId() != equipmentId) {
            view.showAlreadyExistsError();
            return;
        }
        // The name check comes first, so a missing asset whose name clashes reports the duplicate
        // rather than a failed update.
        if (asset == null) {
            view.onEquipmentUpdated(false);
            return;
        }
        asset.setAssetType(assetType);
        asset.setName(name);
        asset.setLicensePlate(plate);
        asset.setFields(configParams);
        asset.setGpsSource(gpsSource);
        asset.setIftaState(iftaState);
        asset.setRegulationMode(regulationMode);
        asset.setUseGpsOdometer(useGpsOdometer);
        asset.setUseManualEngineHours(useManualEngineHours);
        asset.setVin(vin);
        asset.setPortType(port);
        // The result of updateAsset is treated as a count of changed rows, and zero counts as
        // failure.
        view.onEquipmentUpdated(assetManager.updateAsset(asset) > 0);
    }

    @Override
    public void saveAsset(AssetType assetType, long equipmentId, String name, Map<String, String> configParams,
                          String plate, GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode,
                          boolean useManualEngineHours, boolean useGpsOdometer, String vin, String port) {
        updateEquipment(assetType, equipmentId, name, configParams, plate, gpsSource, iftaState, regulationMode,
                useManualEngineHours, useGpsOdometer, vin, port);
    }
}
