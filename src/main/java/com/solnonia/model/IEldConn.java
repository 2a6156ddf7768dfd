/*
 * Declares the ELD connection getters and the String-valued setters shared with IAsset. Every
 * setter returns IAsset, so an implementer must produce one. Typed values such as GPS source, IFTA
 * state, regulation mode and the GPS odometer flag are set here from strings.
 */
package com.solnonia.model;

/**
 * IEldConn
 */
public interface IEldConn {

    String getEldDeviceManufacturer();
    String getEldDeviceName();
    String getEldMacAddress();
    String getEldPin();
    String getEldPassword();
    String getEldWifiSsid();
    String getEldWifiApSsid();

    IAsset setExternalId(String externalId);
    IAsset setExternalUrl(String externalUrl);
    IAsset setHomeTerminalId(String homeTerminalId);
    IAsset setGpsSourceType(String gpsSourceType);

    IAsset setPlate(String plate);
    IAsset setImageUrl(String imageUrl);
    IAsset setIftaStateValue(String iftaStateValue);
    IAsset setRegulationModeValue(String regulationModeValue);
    IAsset setUseGpsOdometer(String useGpsOdometer);

    String getEldConnectionType();
    String getEldDevice();
    String getEldDeviceDescription();
}
