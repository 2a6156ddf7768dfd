package com.solnonia.model;

import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * IAsset
 */
public interface IAsset extends IEldConn, IFields, IModel, Serializable {
    /**
     * Setters return an IAsset so calls can be written as a chain. The string-typed setters
     * inherited from IEldConn also return IAsset and chain the same way.
     */
    IAsset setSequence(int sequence);
    IAsset setAssetType(AssetType assetType);
    IAsset setGpsSource(GpsSource gpsSource);

    IAsset setIftaState(IftaState iftaState);
    IAsset setRegulationMode(RegulationMode regulationMode);

    IAsset setName(String name);

    IAsset setIds(List<Long> ids);

    IAsset setAttributes(Map<String, String> attributes);

    IAsset setTimestamp(DateTime timestamp);

    IAsset setActive(boolean active);

    IAsset setBitmasks(long[] bitmasks);

    IAssetGroup getGroup();

    /**
     * The deprecated legacy accessors (id, code, name) are still part of the interface, so every
     * implementation must provide them.
     */
    @Deprecated long getLegacyId();

    IAsset setDescription(String description);

    IAsset setDeleted(boolean isDeleted);

    IAsset setCode(String code);

    IAsset setEnabled(boolean isEnabled);

    AssetType getAssetType();

    int getStatus();

    String resolveValue(String attributeName);

    IAsset setVin(String vin);

    DateTime getLastUpdated();

    String getSerialNumber();

    @Deprecated String getLegacyCode();

    List<Long> getIds();

    /**
     * The GPS source is read as the GpsSource enum. IEldConn.setGpsSourceType takes a String,
     * while setGpsSource here takes the enum.
     */
    GpsSource getGpsSourceType();

    /**
     * The parent id is read as a nullable Long, but IEldConn.setParentId takes a String.
     */
    Long getParentId();

    String getLabel();

    String getPlate();

    IftaState getIftaStateValue();

    String getMake();

    RegulationMode getRegulationModeValue();

    boolean isSynced();

    boolean isOnline();

    @Deprecated String getLegacyName();

    String getModel();

    long[] getBitmaskValues();

    boolean isFavorite();

    double getCapacity();

    String getDisplayName();
    IAsset setEldConnectionTypeText(String value);
    IAsset setEldDeviceText(String eldDevice);
    IAsset setEldDeviceDescriptionText(String eldDeviceDescription);
    IAsset setEldDeviceManufacturerText(String eldDeviceManufacturer);
    IAsset setEldDeviceNameText(String eldDeviceName);
    IAsset setEldMacAddressText(String eldMacAddressText);
    IAsset setEldPinText(String eldPinText);
    IAsset setEldPasswordText(String eldPasswordText);
    IAsset setEldWifiSsidText(String eldPasswordText);
    IAsset setEldWifiApPasswordText(String eldPasswordText);
    IAsset setEldWifiApSsidText(String eldPasswordText);
    String getConnectionId();
    String getConnectionUrl();
    String getConnectionKey();
    String getEldProvider();
    String getEldSerial();
    String getEldFirmware();
    String getEldHardware();
    String getEldStatus();
    String getEldMessage();
    String getEldVersion();
}
