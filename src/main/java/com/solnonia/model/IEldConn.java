package com.solnonia.model;

/**
 * IEldConn
 */
public interface IEldConn {

    String getEldProvider();
    String getEldSerial();
    String getEldFirmware();
    String getEldHardware();
    String getEldStatus();
    String getEldMessage();
    String getEldVersion();

    /**
     * These setters take Strings yet return IAsset, so an implementor must be able to produce an
     * IAsset. The typed counterparts live on IAsset.
     */
    IAsset setSerialNumber(String serialNumber);
    IAsset setLegacyCode(String code);
    IAsset setParentId(String parentId);
    IAsset setGpsSourceType(String gpsSourceType);

    IAsset setPlate(String plate);
    IAsset setLabel(String label);
    IAsset setMake(String make);
    IAsset setIftaStateValue(String iftaStateValue);
    IAsset setModel(String model);
    IAsset setRegulationModeValue(String regulationModeValue);
    IAsset setSynced(String synced);

    String getConnectionId();
    String getConnectionUrl();
    String getConnectionKey();
}
