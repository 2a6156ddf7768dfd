/*
 * Declares the asset model: chainable setters that return the asset itself, typed getters, and the
 * ELD connection fields. Because it extends IEldConn, IFields, IModel and Serializable, an
 * implementation also carries local and server ids, a version number, REST state and the
 * deprecated string field map. Several values have two setters: a typed one declared here and a
 * String one inherited from IEldConn. The matching getters, such as getGpsSourceType,
 * getIftaStateValue and getRegulationModeValue, return the typed value.
 */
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
     * Each setter here returns IAsset, so calls can be chained on one instance.
     */
    IAsset setBaud(int baud);
    IAsset setAssetType(AssetType assetType);
    IAsset setGpsSource(GpsSource gpsSource);

    IAsset setIftaState(IftaState iftaState);
    IAsset setRegulationMode(RegulationMode regulationMode);

    IAsset setLicensePlate(String licensePlate);

    /**
     * Form ids are taken as a List of boxed Longs and read back through getFormIds.
     */
    IAsset addFormIds(List<Long> formIds);

    IAsset setFields(Map<String, String> fields);

    IAsset setDeletedAt(DateTime deletedAt);

    /**
     * Overloads IEldConn.setUseGpsOdometer(String); the boolean form is the one declared on the
     * asset itself.
     */
    IAsset setUseGpsOdometer(boolean useGpsOdometer);

    /**
     * Visibility set ids pass as a primitive long array, and getVisibilitySetIds returns the same
     * array type.
     */
    IAsset setVisibilitySetIds(long[] visibilitySetIds);

    IAssetGroup getGroup();

    /**
     * The deprecated accessors getAssetImageId, getExternalUrl and getVideoUrl are still part of
     * the interface, so every implementation must provide them.
     */
    @Deprecated long getAssetImageId();

    IAsset setName(String name);

    IAsset setUseManualEngineHours(boolean useManualEngineHours);

    IAsset setVin(String vin);

    IAsset setSelected(boolean selected);

    AssetType getAssetType();

    int getBaud();

    /**
     * Takes an attribute name and returns its value as a String, whatever the attribute's own
     * type.
     */
    String resolveValue(String attributeName);

    IAsset setPortType(String portType);

    DateTime getDeletedAt();

    String getExternalId();

    @Deprecated String getExternalUrl();

    List<Long> getFormIds();

    GpsSource getGpsSourceType();

    /**
     * The home terminal id is read as a nullable Long, but IEldConn.setHomeTerminalId takes a
     * String.
     */
    Long getHomeTerminalId();

    String getImageUrl();

    String getPlate();

    IftaState getIftaStateValue();

    String getName();

    RegulationMode getRegulationModeValue();

    boolean isUseGpsOdometer();

    boolean isUseManualEngineHours();

    @Deprecated String getVideoUrl();

    String getVin();

    long[] getVisibilitySetIds();

    boolean isSelected();

    double getOdometerOffsetKm();

    String getPortType();
    /**
     * The ...Text setters take raw strings. Their values are read through the getters without the
     * Text suffix below.
     */
    IAsset setEldConnectionTypeText(String value);
    IAsset setEldDeviceText(String eldDevice);
    IAsset setEldDeviceDescriptionText(String eldDeviceDescription);
    IAsset setEldDeviceManufacturerText(String eldDeviceManufacturer);
    IAsset setEldDeviceNameText(String eldDeviceName);
    IAsset setEldMacAddressText(String eldMacAddressText);
    IAsset setEldPinText(String eldPinText);
    IAsset setEldPasswordText(String eldPasswordText);
    IAsset setEldWifiSsidText(String eldWifiSsid);
    IAsset setEldWifiApPasswordText(String eldWifiApPassword);
    IAsset setEldWifiApSsidText(String eldWifiApSsid);
    /**
     * These getters repeat IEldConn declarations with identical signatures, so one implementing
     * method satisfies both interfaces.
     */
    String getEldConnectionType();
    String getEldDevice();
    String getEldDeviceDescription();
    String getEldDeviceManufacturer();
    String getEldDeviceName();
    String getEldMacAddress();
    String getEldPin();
    String getEldPassword();
    String getEldWifiSsid();
    String getEldWifiApSsid();
}
