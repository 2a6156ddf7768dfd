/*
 * Holds one vehicle asset: identity, plate, VIN, GPS and regulation settings, odometer offset,
 * form ids, visibility sets, a string map of extra fields and the server's last report. Map-backed
 * values are read through resolveValue, which getBaud and every ELD getter share. They are written
 * through putField, so they also appear in getFieldMap and can be loaded in bulk with setFields.
 * Setters return the asset for chaining, and the String-taking setters convert stored text before
 * delegating to the typed setters.
 */
package com.solnonia.vtlib.model.impl;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.solnonia.model.IAsset;
import com.solnonia.model.IAssetGroup;
import com.solnonia.model.IFields;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.util.EnumParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Each accessor is named for the field it reads or writes. The baud rate and the ELD connection
 * values have no fields of their own and live in the field map.
 */
public final class Asset extends Model implements IAsset, Serializable {

    /**
     * Log tag used when a stored baud rate fails to parse.
     */
    private final String TAG = Asset.class.getSimpleName();

    /**
     * Gson skips this field when serializing, if Expose filtering is on. It stays at -1 until set,
     * and getAssetImageId returns it.
     */
    @Expose(serialize = false)
    private long assetImageId = -1;
    private String externalId;
    private String externalUrl;
    private Long homeTerminalId;
    private boolean useGpsOdometer;
    private boolean useManualEngineHours;
    /**
     * The field map and form id list are final and only ever added to. setFields and addFormIds
     * merge into them and never replace them.
     */
    private final HashMap<String, String> fields = new HashMap<>();
    private final ArrayList<Long> formIds = new ArrayList<>();
    /**
     * Defaults are GPS source EITHER_DEVICE and regulation mode AOBRD, the same defaults the text
     * setters pass to the enum parser. Plate, VIN and port type start as empty text rather than
     * null.
     */
    private GpsSource gpsSource = GpsSource.EITHER_DEVICE;
    private String licensePlate = "";
    private IftaState licensePlateState;
    private String name;
    private RegulationMode regulationMode = RegulationMode.AOBRD;
    private boolean selected;
    private String vin = "";
    private String videoUrl;
    private double odometerOffsetKm;
    private String portType = "";
    /**
     * Null until set. The setter keeps the caller's array itself and the getter returns that same
     * array.
     */
    private long[] visibilitySetIds;
    private DateTime deletedAt;
    private AssetType assetType;
    private String imageUrl;
    /**
     * Written by setAssetGroup and read back by getGroup.
     */
    private IAssetGroup assetGroup;
    /** The server's last report of the asset and its position, kept in the asset table's last_report and last_fact. */
    private DateTime lastReport;
    private Fact lastFact;

    @Override
    public IFields setField(String key, String value) {
        return putField(key, value);
    }

    /**
     * Each ELD text setter from here down forwards to the matching typed ELD setter, which writes
     * into the field map under that value's fixed key.
     */
    @Override
    public IAsset setEldConnectionTypeText(String value) {
        return setEldConnectionType(value);
    }

    @Override
    public IAsset setEldDeviceText(String eldDevice) {
        return setEldDevice(eldDevice);
    }

    @Override
    public IAsset setEldDeviceDescriptionText(String eldDeviceDescription) {
        return setEldDeviceDescription(eldDeviceDescription);
    }

    @Override
    public IAsset setEldDeviceManufacturerText(String eldDeviceManufacturer) {
        return setEldDeviceManufacturer(eldDeviceManufacturer);
    }

    @Override
    public IAsset setEldDeviceNameText(String eldDeviceName) {
        return setEldDeviceName(eldDeviceName);
    }

    @Override
    public IAsset setEldMacAddressText(String eldMacAddressText) {
        return setEldMacAddress(eldMacAddressText);
    }

    @Override
    public IAsset setEldPinText(String eldPinText) {
        return setEldPin(eldPinText);
    }

    @Override
    public IAsset setEldPasswordText(String eldPasswordText) {
        return setEldPassword(eldPasswordText);
    }

    @Override
    public IAsset setEldWifiSsidText(String eldWifiSsid) {
        return setEldWifiSsid(eldWifiSsid);
    }

    @Override
    public IAsset setEldWifiApPasswordText(String eldWifiApPassword) {
        return setEldWifiApPassword(eldWifiApPassword);
    }

    @Override
    public IAsset setEldWifiApSsidText(String eldWifiApSsid) {
        return setEldWifiApSsid(eldWifiApSsid);
    }

    @Override
    public IAsset setPortType(String value) {
        portType = value;
        return this;
    }

    @Override
    public String getPortType() {
        return portType;
    }

    public IAsset setAssetGroup(IAssetGroup value) {
        assetGroup = value;
        return this;
    }

    @Override
    public IAssetGroup getGroup() {
        return assetGroup;
    }

    @Override
    public long getAssetImageId() {
        return assetImageId;
    }

    public Asset setAssetImageId(long value) {
        assetImageId = value;
        return this;
    }

    @Override
    public IAsset setAssetType(AssetType value) {
        assetType = value;
        return this;
    }

    @Override
    public AssetType getAssetType() {
        return assetType;
    }

    @Override
    public int getBaud() {
        int status = 0;

        // A missing entry hands null to parseInt, and it throws NumberFormatException just as for
        // bad text. Both are logged, and 0 is returned. Example: "9600" gives 9600, while "fast"
        // or no entry gives 0.
        try {
            status = Integer.parseInt(resolveValue("Baud"));
        }
        catch (NumberFormatException e) {
            Log.e(TAG, "Invalid saved Baud rate", e);
        }

        return status;
    }

    @Override
    public Asset setBaud(int value) {
        // The rate is stored as decimal text: setBaud(19200) stores "19200" and getBaud parses it
        // back to 19200.
        putField("Baud", String.valueOf(value));
        return this;
    }

    @Override
    public DateTime getDeletedAt() {
        return deletedAt;
    }

    public DateTime getLastReport() {
        return lastReport;
    }

    public Fact getLastFact() {
        return lastFact;
    }

    @Override
    public Asset setDeletedAt(DateTime value) {
        deletedAt = value;
        return this;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public Asset setExternalId(String value) {
        externalId = value;
        return this;
    }

    @Override
    public String getExternalUrl() {
        return externalUrl;
    }

    @Override
    public Asset setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
        return this;
    }

    /**
     * Duplicates are kept: adding 5 twice gives two entries, and getFormIdsArray returns both.
     */
    public Asset addFormId(long id) {
        formIds.add(id);
        return this;
    }

    @Override
    public Asset addFormIds(List<Long> value) {
        formIds.addAll(value);
        return this;
    }

    @Override
    public List<Long> getFormIds() {
        // Returns the backing list itself, so changes a caller makes to it change this asset.
        return formIds;
    }

    public long[] getFormIdsArray() {
        // Copies the ids into a primitive array in list order, unboxing each: [3, 7] becomes {3,
        // 7}. A null element added through addFormIds would throw NullPointerException on
        // unboxing.
        long[] value = new long[formIds.size()];

        int i = 0;
        for (long l : formIds) {
            value[i] = l;
            ++i;
        }

        return value;
    }

    @Override
    public GpsSource getGpsSourceType() {
        return gpsSource;
    }

    @Override
    public Asset setGpsSource(GpsSource value) {
        gpsSource = value;
        return this;
    }

    @Override
    public Long getHomeTerminalId() {
        return homeTerminalId;
    }

    public Asset setHomeTerminalId(Long value) {
        homeTerminalId = value;
        return this;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public Asset setImageUrl(String value) {
        imageUrl = value;
        return this;
    }

    @Override
    public String getPlate() {
        return licensePlate;
    }

    @Override
    public Asset setLicensePlate(String value) {
        licensePlate = value;
        return this;
    }

    @Override
    public IftaState getIftaStateValue() {
        return licensePlateState;
    }

    @Override
    public IAsset setIftaState(IftaState value) {
        licensePlateState = value;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Asset setName(String value) {
        name = value;
        return this;
    }

    @Override
    public RegulationMode getRegulationModeValue() {
        return regulationMode;
    }

    @Override
    public Asset setRegulationMode(RegulationMode value) {
        regulationMode = value;
        return this;
    }

    @Override
    public boolean isUseGpsOdometer() {
        return useGpsOdometer;
    }

    @Override
    public IAsset setUseGpsOdometer(boolean value) {
        useGpsOdometer = value;
        return this;
    }

    @Override
    public boolean isUseManualEngineHours() {
        return useManualEngineHours;
    }

    @Override
    public IAsset setUseManualEngineHours(boolean value) {
        useManualEngineHours = value;
        return this;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public IAsset setSelected(boolean value) {
        selected = value;
        return this;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    public Asset setVideoUrl(String value) {
        videoUrl = value;
        return this;
    }

    @Override
    public String getVin() {
        return vin;
    }

    @Override
    public Asset setVin(String value) {
        vin = value;
        return this;
    }

    @Override
    public String resolveValue(String key) {
        // Returns null for a key that was never set.
        return fields.get(key);
    }

    @Override
    public Map<String, String> getFieldMap() {
        // A read-only view over the live map: later puts show through it, but callers cannot write
        // to it.
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public Asset setFields(Map<String, String> value) {
        // Keys in the argument overwrite stored ones and other keys stay: with {A=1, B=2} stored,
        // setFields({B=3}) leaves {A=1, B=3}. A null map throws NullPointerException from putAll.
        fields.putAll(value);
        return this;
    }

    public Asset putField(String key, String value) {
        fields.put(key, value);
        return this;
    }

    @Override
    public long[] getVisibilitySetIds() {
        return visibilitySetIds;
    }

    @Override
    public Asset setVisibilitySetIds(long[] value) {
        visibilitySetIds = value;
        return this;
    }

    @Override
    public double getOdometerOffsetKm() {
        return odometerOffsetKm;
    }

    public Asset setOdometerOffsetKm(double value) {
        odometerOffsetKm = value;
        return this;
    }

    @Override
    public String getEldConnectionType() {
        // ELD keys carry a double-underscore prefix, which keeps them apart from ordinary field
        // names in the same map. Each ELD getter returns null until its setter runs.
        return resolveValue("__eld_connection_type");
    }

    public Asset setEldConnectionType(String value) {
        putField("__eld_connection_type", value);
        return this;
    }

    @Override
    public String getEldDevice() {
        return resolveValue("__eld_device");
    }

    public Asset setEldDevice(String value) {
        putField("__eld_device", value);
        return this;
    }

    @Override
    public String getEldDeviceDescription() {
        return resolveValue("__eld_device_description");
    }

    public Asset setEldDeviceDescription(String value) {
        putField("__eld_device_description", value);
        return this;
    }

    @Override
    public String getEldDeviceManufacturer() {
        return resolveValue("__eld_device_manufacturer");
    }

    public Asset setEldDeviceManufacturer(String value) {
        putField("__eld_device_manufacturer", value);
        return this;
    }

    @Override
    public String getEldDeviceName() {
        return resolveValue("__eld_device_name");
    }

    public Asset setEldDeviceName(String value) {
        putField("__eld_device_name", value);
        return this;
    }

    @Override
    public String getEldMacAddress() {
        return resolveValue("__eld_mac_address");
    }

    public Asset setEldMacAddress(String value) {
        putField("__eld_mac_address", value);
        return this;
    }

    @Override
    public String getEldPin() {
        return resolveValue("__eld_pin");
    }

    public Asset setEldPin(String value) {
        putField("__eld_pin", value);
        return this;
    }

    @Override
    public String getEldPassword() {
        return resolveValue("__eld_password");
    }

    public Asset setEldPassword(String value) {
        putField("__eld_password", value);
        return this;
    }

    @Override
    public String getEldWifiSsid() {
        return resolveValue("__eld_wifi_ssid");
    }

    public Asset setEldWifiSsid(String value) {
        putField("__eld_wifi_ssid", value);
        return this;
    }

    @Override
    public String getEldWifiApSsid() {
        return resolveValue("__eld_wifi_ap_ssid");
    }

    public Asset setEldWifiApSsid(String value) {
        putField("__eld_wifi_ap_ssid", value);
        return this;
    }

    public Asset setEldWifiApPassword(String value) {
        // Read back through resolveValue or getFieldMap under this key.
        putField("__eld_wifi_ap_password", value);
        return this;
    }

    /**
     * The text setters below take stored strings and keep them in the same fields the typed
     * setters write; enum names parse as the asset table reads them.
     */
    @Override
    public IAsset setHomeTerminalId(String value) {
        // Null or empty text clears the id to null, and "42" becomes 42L. Other non-numeric text
        // throws NumberFormatException from Long.valueOf, which is not caught here.
        return setHomeTerminalId(value == null || value.isEmpty() ? null : Long.valueOf(value));
    }

    @Override
    public IAsset setGpsSourceType(String value) {
        // EITHER_DEVICE is passed as the default, matching the field's initial value.
        return setGpsSource(EnumParser.enumValueOrDefault(GpsSource.class, value, GpsSource.EITHER_DEVICE));
    }

    @Override
    public IAsset setPlate(String value) {
        return setLicensePlate(value);
    }

    @Override
    public IAsset setIftaStateValue(String value) {
        // Null is passed as the default, unlike the GPS source and regulation mode setters.
        return setIftaState(EnumParser.enumValueOrDefault(IftaState.class, value, null));
    }

    @Override
    public IAsset setRegulationModeValue(String value) {
        // AOBRD is passed as the default, matching the field's initial value.
        return setRegulationMode(EnumParser.enumValueOrDefault(RegulationMode.class, value, RegulationMode.AOBRD));
    }

    @Override
    public IAsset setUseGpsOdometer(String value) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; null, empty text or
        // "yes" all give false.
        return setUseGpsOdometer(Boolean.parseBoolean(value));
    }

}
