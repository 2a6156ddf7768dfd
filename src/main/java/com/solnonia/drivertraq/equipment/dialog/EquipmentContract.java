/*
 * Declares how the equipment dialogs and their presenter talk: the dialog calls a presenter method
 * and the presenter answers through the view callbacks. In EquipmentPresenterImpl, loadEquipment
 * answers with bindAsset, createEquipment with showAlreadyExistsError or onEquipmentCreated, and
 * updateEquipment and saveAsset with showAlreadyExistsError or onEquipmentUpdated.
 */
package com.solnonia.drivertraq.equipment.dialog;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;

import java.util.Map;

/**
 * The equipment dialogs (new/modify equipment, odometer confirmation) and the presenter that loads
 * and saves their asset. Each dialog answers only the callbacks it shows.
 */
public interface EquipmentContract {

    /**
     * Every callback has an empty default, so a result sent to a callback that a view does not
     * override is dropped silently.
     */
    interface EquipmentView {
        default void bindAsset(IAsset asset) { }

        default void showAlreadyExistsError() { }

        default void onEquipmentCreated(boolean isSuccess) { }

        default void onEquipmentUpdated(boolean isSuccess) { }

        default void onEquipmentSelected(IAsset asset) { }

        default void onLoadingChanged() { }

        default void onSaveChanged(boolean saveState) { }

        default void onErrorChanged(boolean error) { }
    }

    interface EquipmentPresenter {
        void loadEquipment(long equipmentId);

        /**
         * Creation takes no equipment id; the presenter checks only that the name is not already
         * in use before it saves.
         */
        void createEquipment(AssetType assetType, String name, Map<String, String> configParams, String plate,
                             GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode,
                             boolean useManualEngineHours, boolean useGpsOdometer, String vin, long userServerId, String port);

        void updateEquipment(AssetType assetType, long equipmentId, String name, Map<String, String> configParams,
                             String plate, GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode,
                             boolean useManualEngineHours, boolean useGpsOdometer, String vin, String port);

        /**
         * Takes the same arguments as updateEquipment, and EquipmentPresenterImpl simply forwards
         * the call there.
         */
        void saveAsset(AssetType assetType, long equipmentId, String name, Map<String, String> configParams,
                       String plate, GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode,
                       boolean useManualEngineHours, boolean useGpsOdometer, String vin, String port);
    }
}
