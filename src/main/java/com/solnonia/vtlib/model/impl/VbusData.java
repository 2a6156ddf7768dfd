/*
 * Holds one vehicle-bus reading, with the user, driver-history and asset ids it belongs to, as a
 * mutable bean whose setters mostly return the instance so calls can be chained. Readings are
 * boxed, so a caller can get null back even where a field starts at 0. Five timestamp getters fall
 * back to the record timestamp through a private helper. A free-form string map sits beside the
 * typed fields and is reached through the IFields methods. copy builds a new instance field by
 * field with its own map, and toString prints the raw field values.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IFields;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class VbusData extends Model implements IFields, Serializable {

    /**
     * A fixed value keeps instances written by Java serialization readable by later builds while
     * the field layout stays compatible; changing it makes existing serialized instances fail to
     * load.
     */
    private static final long serialVersionUID = -9527L;

    /**
     * Each constant's value is the same text as its own name.
     */
    public static final String VBUS_TIMESTAMP = "VBUS_TIMESTAMP";
    public static final String VBUS_VIN = "VBUS_VIN";
    public static final String VBUS_DEVICE_SERIAL_NUMBER = "VBUS_DEVICE_SERIAL_NUMBER";
    public static final String VBUS_BATT_VOLTAGE = "VBUS_BATT_VOLTAGE";
    public static final String VBUS_ENG_COOLANT_TEMP = "VBUS_ENG_COOLANT_TEMP";
    public static final String VBUS_ENG_OIL_PRESSURE = "VBUS_ENG_OIL_PRESSURE";
    public static final String VBUS_HEADING = "VBUS_HEADING";
    public static final String VBUS_HI_RES_ODOMETER = "VBUS_HI_RES_ODOMETER";
    public static final String VBUS_HI_REZ_TRIP = "VBUS_HI_REZ_TRIP";
    public static final String VBUS_ENG_RPM_TIMESTAMP = "VBUS_ENG_RPM_TIMESTAMP";
    public static final String VBUS_ENG_RPM = "VBUS_ENG_RPM";
    public static final String VBUS_TRANS_GEAR = "VBUS_TRANS_GEAR";
    public static final String VBUS_ENG_TOTAL_HOURS_TIMESTAMP = "VBUS_ENG_TOTAL_HOURS_TIMESTAMP";
    public static final String VBUS_ENG_TOTAL_HOURS = "VBUS_ENG_TOTAL_HOURS";
    public static final String VBUS_FUEL_USED = "VBUS_FUEL_USED";
    public static final String VBUS_FUEL_RATE = "VBUS_FUEL_RATE";
    public static final String VBUS_FIRMWARE_VERSION = "VBUS_FIRMWARE_VERSION";
    public static final String VBUS_FUEL_ECONOMY = "VBUS_FUEL_ECONOMY";
    public static final String VBUS_FUEL_LEVEL = "VBUS_FUEL_LEVEL";
    public static final String VBUS_THROTTLE_POSITION = "VBUS_THROTTLE_POSITION";
    public static final String VBUS_TURN_SIGNAL = "VBUS_TURN_SIGNAL";
    public static final String VBUS_SEATBELT = "VBUS_SEATBELT";
    public static final String VBUS_IGNITION = "VBUS_IGNITION";
    public static final String VBUS_LATITUDE = "VBUS_LATITUDE";
    public static final String VBUS_LONGITUDE = "VBUS_LONGITUDE";
    public static final String VBUS_ODOMETER_KM_TIMESTAMP = "VBUS_ODOMETER_KM_TIMESTAMP";
    public static final String VBUS_ODOMETER_KM = "VBUS_ODOMETER_KM";
    /**
     * ECU_ODOMETER_KM and DISTANCE_FROM_GPS_POINTS are the only constants here without the VBUS_
     * prefix.
     */
    public static final String ECU_ODOMETER_KM = "ECU_ODOMETER_KM";
    public static final String VBUS_PTO_STATUS = "VBUS_PTO_STATUS";
    public static final String VBUS_PARKING_BRAKE = "VBUS_PARKING_BRAKE";
    public static final String VBUS_LIVE_EVENT = "VBUS_LIVE_EVENT";
    public static final String VBUS_MANAGER = "VBUS_MANAGER";
    public static final String VBUS_VEHICLE_SPEED_KPH = "VBUS_VEHICLE_SPEED_KPH";
    public static final String VBUS_VEHICLE_SPEED_KPH_TIMESTAMP = "VBUS_VEHICLE_SPEED_KPH_TIMESTAMP";
    public static final String VBUS_TRIP_ODOMETER = "VBUS_TRIP_ODOMETER";
    public static final String VBUS_TRIP_ENGINE_HOURS = "VBUS_TRIP_ENGINE_HOURS";
    public static final String VBUS_TRIP_FUEL_USED = "VBUS_TRIP_FUEL_USED";
    public static final String VBUS_DTC = "VBUS_DTC";
    public static final String VBUS_IS_LOCKED = "VBUS_IS_LOCKED";
    public static final String VBUS_HI_RES_ODOMETER_TIMESTAMP = "VBUS_HI_RES_ODOMETER_TIMESTAMP";
    public static final String VBUS_DOP = "VBUS_DOP";
    public static final String DISTANCE_FROM_GPS_POINTS = "DISTANCE_FROM_GPS_POINTS";

    /**
     * With Gson's default naming, this field is read and written under the JSON key userId and
     * vehicleAssetId under assetId; every other serialized field uses its Java name.
     */
    @SerializedName("userId")
    private long userServerId = 0;
    /**
     * Boxed, so unlike userServerId it can be set to null; all three ids start at 0.
     */
    private Long driverHistoryId = 0L;
    @SerializedName("assetId")
    private Long vehicleAssetId = 0L;

    /**
     * Transient fields like this one are skipped by Java serialization and by Gson's default
     * exclusion, so they exist only on the live object and do not survive a round trip.
     */
    private transient double ambient;

    /**
     * A reading initialised to 0 cannot be told apart from a reported zero. Fields without an
     * initialiser (fuelEconomy, highResOdometerKm, ignition, parkingBrake, ptoStatus, seatBelt,
     * transCurrentGear, turnSignal and the timestamps) stay null until set, so unboxing
     * their getter results can throw NullPointerException. liveEvent starts at 1: only the tracker
     * reports replayed (non-live) records, every other reader's record is live.
     */
    private Double batteryVoltage = new Double(0);
    private transient String deviceSerialNumber;
    private String dtc;
    private transient DateTime dtcTimestamp;
    private Double engineCoolantTemperature = new Double(0);
    private Double engineOilPressure = new Double(0);
    private Double engineSpeedRpm = new Double(0);
    private DateTime engineSpeedRpmTimestamp;
    private Double engineTotalHours = new Double(0);
    private DateTime engineTotalHoursTimestamp;
    private String firmwareVersion;
    private Double fuelEconomy;
    private Double fuelLevel = new Double(0);
    private Double fuelRate = new Double(0);
    private Double totalFuelUsed = new Double(0);
    private transient Double heading = new Double(0);
    private Double highResOdometerKm;
    private DateTime highResOdometerTimestamp;
    private Double highResTripKm = new Double(0);
    private Boolean ignition;
    /**
     * 1000 lies outside the valid range of both latitude and longitude, so the default cannot be
     * mistaken for a real position.
     */
    private Double latitude = 1000D;
    private Double longitude = 1000D;
    private DateTime latlonTimestamp;
    /**
     * managerName and vin start as empty strings rather than null, so their getters return
     * non-null values until a caller passes null to the setter.
     */
    private String managerName = "";
    private transient double milStatus;
    private Double odometerKm = new Double(0);
    private DateTime odometerKmTimestamp;
    private Integer parkingBrake;
    private Boolean ptoStatus;
    private Boolean seatBelt;
    private Double throttle = new Double(0);
    private DateTime timestamp;
    private Integer transCurrentGear;
    private Double tripEngineHours = new Double(0);
    private Double tripFuelUsed = new Double(0);
    private Double tripOdometerKm = new Double(0);
    private Integer turnSignal;
    private Double vehicleSpeedKph = new Double(0);
    private DateTime vehicleSpeedKphTimestamp;
    private String vin = "";
    private Double dop = new Double(0);
    /**
     * Primitive, so it reads false until setIsLocked is called and has no unset state.
     */
    private boolean isLocked;
    private Integer liveEvent = 1;
    /**
     * odometerKm, highResOdometerKm, ecuOdometerKM, phyoOdometerKM and originVbusOdometer are
     * separate fields; no method here derives one from another, so setting one leaves the others
     * as they were.
     */
    private Double ecuOdometerKM =  new Double (0);
    private @OdometerSource.OdometerSourceType String odometerSource;
    /**
     * elddistanceFromGPS and mobileDistanceFromGPS have setters but no getters in this class.
     */
    private Double elddistanceFromGPS = new Double(0);
    private Double mobileDistanceFromGPS = new Double(0);
    private Double phyoOdometerKM = new Double(0);

    /**
     * Kept apart from the typed fields: writing a key here changes no reading, and writing an
     * existing key replaces its earlier value.
     */
    private Map<String, String> fields = new HashMap<>();

    /**
     * These are primitives, so unset numbers read 0 and unset booleans read false. The exception
     * is originLiveEvent, which starts true. originEventType starts empty: only the tracker reports
     * an event type, and every record passes through saveTripEvent, which trims it.
     */
    private DateTime originVbusTime;
    private String originVbusVin;
    private int originSpeed;
    private double originVbusOdometer;
    private boolean originVbusIslocked;
    private double originVbusLat;
    private double originVbusLon;
    private boolean originLiveEvent = true;
    private int originRpm;
    private String originFirmwareVersion;
    private String originEventType = "";
    private double originEngineHours;

    @Override
    public IFields setField(String key, String value) {
        // Delegates to putField, so the IFields call also returns this instance.
        return putField(key, value);
    }

    @Override
    public Map<String, String> getFieldMap() {
        // Returns the live map, not a copy, so a caller that changes it changes this record; copy
        // is the way to get an independent map.
        return fields;
    }

    public VbusData putAllFields(Map<String, String> fields) {
        // Entries from the argument overwrite entries with the same key, and a null argument makes
        // HashMap.putAll throw NullPointerException.
        this.fields.putAll(fields);
        return this;
    }

    public VbusData putField(String key, String value) {
        // HashMap accepts null keys and values, so neither is rejected here.
        fields.put(key, value);
        return this;
    }

    public VbusData setAmbient(Double ambient) {
        // The parameter is unboxed into a primitive field, so passing null throws
        // NullPointerException; setMilStatus behaves the same way.
        this.ambient = ambient;
        return this;
    }

    public Double getBatteryVoltage() {
        return batteryVoltage;
    }

    public VbusData setBatteryVoltage(Double batteryVoltage) {
        // Null is accepted and replaces the 0 default, so callers of a getter must handle null
        // even for readings that start at 0.
        this.batteryVoltage = batteryVoltage;
        return this;
    }

    /**
     * Unlike most setters here, this one and setMobileDistanceFromGPS return void and cannot be
     * chained.
     */
    public void setElddistanceFromGPS(Double elddistanceFromGPS) {
        this.elddistanceFromGPS = elddistanceFromGPS;
    }

    public void setMobileDistanceFromGPS(Double mobileDistanceFromGPS) {
        this.mobileDistanceFromGPS = mobileDistanceFromGPS;
    }

    public Double getPhyoOdometerKM() {
        return phyoOdometerKM;
    }

    public void setPhyoOdometerKM(Double phyoOdometerKM) {
        this.phyoOdometerKM = phyoOdometerKM;
    }

    /**
     * The serial number is transient and has no getter; toString is its only reader in this class.
     */
    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public VbusData setDtc(String dtc) {
        this.dtc = dtc;
        return this;
    }

    /**
     * dtcTimestamp is transient, so it is neither serialized nor carried over by copy.
     */
    public VbusData setDtcTimestamp(DateTime dtcTimestamp) {
        this.dtcTimestamp = dtcTimestamp;
        return this;
    }

    public Double getEngineCoolantTemperature() {
        return engineCoolantTemperature;
    }

    public VbusData setEngineCoolantTemperature(Double engineCoolantTemperature) {
        this.engineCoolantTemperature = engineCoolantTemperature;
        return this;
    }

    public Double getEngineOilPressure() {
        return engineOilPressure;
    }

    public VbusData setEngineOilPressure(Double engineOilPressure) {
        this.engineOilPressure = engineOilPressure;
        return this;
    }

    public Double getEngineSpeedRpm() {
        return engineSpeedRpm;
    }

    public VbusData setEngineSpeedRpm(Double engineSpeedRpm) {
        this.engineSpeedRpm = engineSpeedRpm;
        return this;
    }

    public DateTime getEngineSpeedRpmTimestamp() {
        // Goes through timeOrTimestamp, so this returns null only when both the RPM time and the
        // record timestamp are unset.
        return timeOrTimestamp(engineSpeedRpmTimestamp);
    }

    public VbusData setEngineSpeedRpmTimestamp(DateTime engineSpeedRpmTimestamp) {
        this.engineSpeedRpmTimestamp = engineSpeedRpmTimestamp;
        return this;
    }

    public Double getEngineTotalHours() {
        return engineTotalHours;
    }

    public VbusData setEngineTotalHours(Double engineTotalHours) {
        this.engineTotalHours = engineTotalHours;
        return this;
    }

    public DateTime getEngineTotalHoursTimestamp() {
        // Same fallback as the RPM time: the record timestamp stands in while this one is unset.
        return timeOrTimestamp(engineTotalHoursTimestamp);
    }

    public VbusData setEngineTotalHoursTimestamp(DateTime engineTotalHoursTimestamp) {
        this.engineTotalHoursTimestamp = engineTotalHoursTimestamp;
        return this;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public VbusData setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public Double getFuelEconomy() {
        return fuelEconomy;
    }

    public VbusData setFuelEconomy(Double fuelEconomy) {
        this.fuelEconomy = fuelEconomy;
        return this;
    }

    public VbusData setFuelLevel(Double fuelLevel) {
        this.fuelLevel = fuelLevel;
        return this;
    }

    public Double getFuelRate() {
        return fuelRate;
    }

    public VbusData setFuelRate(Double fuelRate) {
        this.fuelRate = fuelRate;
        return this;
    }

    public Double getTotalFuelUsed() {
        return totalFuelUsed;
    }

    public VbusData setTotalFuelUsed(Double totalFuelUsed) {
        this.totalFuelUsed = totalFuelUsed;
        return this;
    }

    public Double getHeading() {
        // heading is transient: a copy reads 0 here, and Java deserialization leaves it null
        // because this class's field initializers do not run then.
        return heading;
    }

    public VbusData setHeading(Double heading) {
        this.heading = heading;
        return this;
    }

    public Double getHighResOdometerKm() {
        return highResOdometerKm;
    }

    public VbusData setHighResOdometerKm(Double highResOdometerKm) {
        this.highResOdometerKm = highResOdometerKm;
        return this;
    }

    public VbusData setHighResTripKm(Double highResTripKm) {
        this.highResTripKm = highResTripKm;
        return this;
    }

    public Boolean getIgnition() {
        // Returns null when the device has not reported ignition; isIgnitionOn gives a plain
        // boolean instead.
        return ignition;
    }

    /** Ignition that the device doesn't report is not on. */
    public boolean isIgnitionOn() {
        // Comparing from the constant's side means a null ignition is never unboxed, which would
        // throw.
        return Boolean.TRUE.equals(ignition);
    }

    public VbusData setIgnition(Boolean ignition) {
        // Passing null returns ignition to the unreported state, after which isIgnitionOn returns
        // false.
        this.ignition = ignition;
        return this;
    }

    public Double getLatitude() {
        return latitude;
    }

    public VbusData setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public Double getLongitude() {
        return longitude;
    }

    public VbusData setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    public DateTime getLatlonTimestamp() {
        // Falls back to the record timestamp while no position time has been set.
        return timeOrTimestamp(latlonTimestamp);
    }

    public VbusData setLatlonTimestamp(DateTime latlonTimestamp) {
        this.latlonTimestamp = latlonTimestamp;
        return this;
    }

    public String getManagerName() {
        return managerName;
    }

    public VbusData setManagerName(String managerName) {
        this.managerName = managerName;
        return this;
    }

    public VbusData setMilStatus(Double milStatus) {
        this.milStatus = milStatus;
        return this;
    }

    public Double getOdometerKm() {
        return odometerKm;
    }

    public VbusData setOdometerKm(Double odometerKm) {
        this.odometerKm = odometerKm;
        return this;
    }

    public DateTime getOdometerKmTimestamp() {
        // Falls back to the record timestamp while no odometer time has been set.
        return timeOrTimestamp(odometerKmTimestamp);
    }

    public VbusData setOdometerKmTimestamp(DateTime odometerKmTimestamp) {
        this.odometerKmTimestamp = odometerKmTimestamp;
        return this;
    }

    public Integer getParkingBrake() {
        return parkingBrake;
    }

    public VbusData setParkingBrake(Integer parkingBrake) {
        this.parkingBrake = parkingBrake;
        return this;
    }

    public Boolean getPtoStatus() {
        return ptoStatus;
    }

    public VbusData setPtoStatus(Boolean ptoStatus) {
        this.ptoStatus = ptoStatus;
        return this;
    }

    public Boolean getSeatBelt() {
        return seatBelt;
    }

    public VbusData setSeatBelt(Boolean seatBelt) {
        this.seatBelt = seatBelt;
        return this;
    }

    public Double getThrottle() {
        return throttle;
    }

    public VbusData setThrottle(Double throttle) {
        this.throttle = throttle;
        return this;
    }

    public DateTime getTimestamp() {
        // Unlike the five per-reading timestamp getters, this returns the raw field with no
        // fallback; it is the value those getters fall back to.
        return timestamp;
    }

    public VbusData setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Integer getTransCurrentGear() {
        return transCurrentGear;
    }

    public VbusData setTransCurrentGear(Integer transCurrentGear) {
        this.transCurrentGear = transCurrentGear;
        return this;
    }

    public VbusData setTripEngineHours(Double tripEngineHours) {
        this.tripEngineHours = tripEngineHours;
        return this;
    }

    public VbusData setTripFuelUsed(Double tripFuelUsed) {
        this.tripFuelUsed = tripFuelUsed;
        return this;
    }

    public Double getTripOdometerKm() {
        return tripOdometerKm;
    }

    public VbusData setTripOdometerKm(Double tripOdometerKm) {
        this.tripOdometerKm = tripOdometerKm;
        return this;
    }

    public VbusData setTurnSignal(Integer turnSignal) {
        this.turnSignal = turnSignal;
        return this;
    }

    public Double getVehicleSpeedKph() {
        return vehicleSpeedKph;
    }

    public VbusData setVehicleSpeedKph(Double vehicleSpeedKph) {
        this.vehicleSpeedKph = vehicleSpeedKph;
        return this;
    }

    public DateTime getVehicleSpeedKphTimestamp() {
        // Falls back to the record timestamp while no speed time has been set.
        return timeOrTimestamp(vehicleSpeedKphTimestamp);
    }

    public VbusData setVehicleSpeedKphTimestamp(DateTime vehicleSpeedKphTimestamp) {
        this.vehicleSpeedKphTimestamp = vehicleSpeedKphTimestamp;
        return this;
    }

    public String getVin() {
        return vin;
    }

    public VbusData setVin(String vin) {
        this.vin = vin;
        return this;
    }

    public void setDop(Double dop) {
        // One of several setters that return void, so it cannot close a chain of the fluent
        // setters.
        this.dop = dop;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public Integer getLiveEvent() {
        return liveEvent;
    }

    public void setLiveEvent(Integer liveEvent) {
        // Null is accepted, replacing the starting value of 1.
        this.liveEvent = liveEvent;
    }

    public Double getEcuOdometerKM() {
        return ecuOdometerKM;
    }

    public void setEcuOdometerKM(Double ecuOdometerKM) {
        this.ecuOdometerKM = ecuOdometerKM;
    }

    public String getOdometerSource() {
        // Has no default, so this returns null until a source is set; copy carries it over.
        return odometerSource;
    }

    public void setOdometerSource(@OdometerSource.OdometerSourceType String odometerSource) {
        this.odometerSource = odometerSource;
    }

    public Long getVehicleAssetId() {
        return vehicleAssetId;
    }

    public void setVehicleAssetId(Long vehicleAssetId) {
        this.vehicleAssetId = vehicleAssetId;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public Long getDriverHistoryId() {
        return driverHistoryId;
    }

    public void setDriverHistoryId(Long driverHistoryId) {
        this.driverHistoryId = driverHistoryId;
    }

    public DateTime getOriginVbusTime() {
        // originVbusTime, originVbusVin and originFirmwareVersion have no initializer, so their
        // getters return null until set; the numeric origin fields read 0 instead.
        return originVbusTime;
    }

    public void setOriginVbusTime(DateTime originVbusTime) {
        this.originVbusTime = originVbusTime;
    }

    public String getOriginVbusVin() {
        return originVbusVin;
    }

    public void setOriginVbusVin(String originVbusVin) {
        this.originVbusVin = originVbusVin;
    }

    public int getOriginSpeed() {
        return originSpeed;
    }

    public void setOriginSpeed(int originSpeed) {
        this.originSpeed = originSpeed;
    }

    public double getOriginVbusOdometer() {
        return originVbusOdometer;
    }

    public void setOriginVbusOdometer(double originVbusOdometer) {
        this.originVbusOdometer = originVbusOdometer;
    }

    public boolean isOriginVbusIslocked() {
        return originVbusIslocked;
    }

    public void setOriginVbusIslocked(boolean originVbusIslocked) {
        this.originVbusIslocked = originVbusIslocked;
    }

    public double getOriginVbusLat() {
        return originVbusLat;
    }

    public void setOriginVbusLat(double originVbusLat) {
        this.originVbusLat = originVbusLat;
    }

    public double getOriginVbusLon() {
        return originVbusLon;
    }

    public void setOriginVbusLon(double originVbusLon) {
        this.originVbusLon = originVbusLon;
    }

    public boolean isOriginLiveEvent() {
        return originLiveEvent;
    }

    public void setOriginLiveEvent(boolean originLiveEvent) {
        this.originLiveEvent = originLiveEvent;
    }

    public int getOriginRpm() {
        return originRpm;
    }

    public void setOriginRpm(int originRpm) {
        this.originRpm = originRpm;
    }

    public String getOriginFirmwareVersion() {
        return originFirmwareVersion;
    }

    public void setOriginFirmwareVersion(String originFirmwareVersion) {
        this.originFirmwareVersion = originFirmwareVersion;
    }

    public String getOriginEventType() {
        return originEventType;
    }

    public void setOriginEventType(String originEventType) {
        // Null is accepted here and replaces the empty-string default.
        this.originEventType = originEventType;
    }

    public double getOriginEngineHours() {
        return originEngineHours;
    }

    public void setOriginEngineHours(double originEngineHours) {
        this.originEngineHours = originEngineHours;
    }

    public VbusData copy() {
        // Starts from a fresh instance, so any field not assigned below keeps its constructor
        // default; the transient ambient, deviceSerialNumber, dtcTimestamp, heading and milStatus
        // are among those. The other values are copied by reference, which shares only Double,
        // Integer, Boolean, String and Joda DateTime objects, all immutable.
        VbusData data = new VbusData();
        data.vehicleAssetId = vehicleAssetId;
        data.userServerId = userServerId;
        data.driverHistoryId = driverHistoryId;
        data.batteryVoltage = batteryVoltage;
        data.dtc = dtc;
        data.engineSpeedRpm = engineSpeedRpm;
        data.engineSpeedRpmTimestamp = engineSpeedRpmTimestamp;
        data.engineCoolantTemperature = engineCoolantTemperature;
        data.engineOilPressure = engineOilPressure;
        data.engineTotalHours = engineTotalHours;
        data.engineTotalHoursTimestamp = engineTotalHoursTimestamp;
        data.firmwareVersion = firmwareVersion;
        data.fuelEconomy = fuelEconomy;
        data.fuelLevel = fuelLevel;
        data.fuelRate = fuelRate;
        data.totalFuelUsed = totalFuelUsed;
        data.highResOdometerKm = highResOdometerKm;
        data.highResOdometerTimestamp = highResOdometerTimestamp;
        data.highResTripKm = highResTripKm;
        data.ignition = ignition;
        data.latitude = latitude;
        data.longitude = longitude;
        data.latlonTimestamp = latlonTimestamp;
        data.managerName = managerName;
        data.odometerKm = odometerKm;
        data.odometerKmTimestamp = odometerKmTimestamp;
        data.parkingBrake = parkingBrake;
        data.ptoStatus = ptoStatus;
        data.seatBelt = seatBelt;
        data.throttle = throttle;
        data.timestamp = timestamp;
        data.tripEngineHours = tripEngineHours;
        data.tripFuelUsed = tripFuelUsed;
        data.tripOdometerKm = tripOdometerKm;
        data.transCurrentGear = transCurrentGear;
        data.turnSignal = turnSignal;
        data.vehicleSpeedKph = vehicleSpeedKph;
        data.vehicleSpeedKphTimestamp = vehicleSpeedKphTimestamp;
        data.vin = vin;
        data.dop = dop;
        data.isLocked = isLocked;
        // Assigned explicitly so the copy does not keep the fresh instance's starting value of 1.
        data.liveEvent = liveEvent;
        data.ecuOdometerKM = ecuOdometerKM;
        data.odometerSource=odometerSource;
        // The one deep step: a new HashMap holds the same entries, so later putField calls on
        // either record do not show up in the other.
        data.fields = new HashMap<String, String>(fields);
        data.originVbusTime = originVbusTime;
        data.originVbusVin = originVbusVin;
        data.originSpeed = originSpeed;
        data.originVbusOdometer = originVbusOdometer;
        data.originVbusIslocked = originVbusIslocked;
        data.originVbusLat = originVbusLat;
        data.originVbusLon = originVbusLon;
        // Needed because a fresh instance starts with originLiveEvent true, which would otherwise
        // hide a false on the source.
        data.originLiveEvent = originLiveEvent;
        data.originRpm = originRpm;
        data.originFirmwareVersion = originFirmwareVersion;
        data.originEventType = originEventType;
        data.originEngineHours = originEngineHours;
        return data;
    }

    @Override
    public String toString() {
        // Prints raw fields rather than getters, so an unset per-reading timestamp shows null even
        // where its getter would return the record time; transient fields are included, and the
        // map prints in HashMap iteration order.
        return "VbusData{" +
                "driverHistoryId=" + driverHistoryId +
                ", userServerId=" + userServerId +
                ", vehicleAssetId=" + vehicleAssetId +
                ", ambient=" + ambient +
                ", batteryVoltage=" + batteryVoltage +
                ", deviceSerialNumber='" + deviceSerialNumber + '\'' +
                ", dtc='" + dtc + '\'' +
                ", dtcTimestamp=" + dtcTimestamp +
                ", engineCoolantTemperature=" + engineCoolantTemperature +
                ", engineOilPressure=" + engineOilPressure +
                ", engineSpeedRpm=" + engineSpeedRpm +
                ", engineSpeedRpmTimestamp=" + engineSpeedRpmTimestamp +
                ", engineTotalHours=" + engineTotalHours +
                ", engineTotalHoursTimestamp=" + engineTotalHoursTimestamp +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", fuelEconomy=" + fuelEconomy +
                ", fuelLevel=" + fuelLevel +
                ", fuelRate=" + fuelRate +
                ", totalFuelUsed=" + totalFuelUsed +
                ", heading=" + heading +
                ", highResOdometerKm=" + highResOdometerKm +
                ", highResOdometerTimestamp=" + highResOdometerTimestamp +
                ", highResTripKm=" + highResTripKm +
                ", ignition=" + ignition +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", latlonTimestamp=" + latlonTimestamp +
                ", managerName='" + managerName + '\'' +
                ", milStatus=" + milStatus +
                ", odometerKm=" + odometerKm +
                ", odometerKmTimestamp=" + odometerKmTimestamp +
                ", parkingBrake=" + parkingBrake +
                ", ptoStatus=" + ptoStatus +
                ", seatBelt=" + seatBelt +
                ", throttle=" + throttle +
                ", timestamp=" + timestamp +
                ", transCurrentGear=" + transCurrentGear +
                ", tripEngineHours=" + tripEngineHours +
                ", tripFuelUsed=" + tripFuelUsed +
                ", tripOdometerKm=" + tripOdometerKm +
                ", turnSignal=" + turnSignal +
                ", vehicleSpeedKph=" + vehicleSpeedKph +
                ", vehicleSpeedKphTimestamp=" + vehicleSpeedKphTimestamp +
                ", vin='" + vin + '\'' +
                ", dop=" + dop +
                ", isLocked=" + isLocked +
                ", liveEvent= " + liveEvent +
                ", ecuOdometerKM= " + ecuOdometerKM +
                ", odometerSource= " + odometerSource +
                ", fields=" + fields +
                ", originVbusTime=" + originVbusTime +
                ", originVbusVin=" + originVbusVin +
                ", originSpeed=" + originSpeed +
                ", originVbusOdometer=" + originVbusOdometer +
                ", originVbusIslocked=" + originVbusIslocked +
                ", originVbusLat=" + originVbusLat +
                ", originVbusLon=" + originVbusLon +
                ", originLiveEvent=" + originLiveEvent +
                ", originRpm=" + originRpm +
                ", originFirmwareVersion=" + originFirmwareVersion +
                ", originEventType=" + originEventType +
                ", originEngineHours=" + originEngineHours +
                '}';
    }

    // Falls back to the record timestamp when the given time is not set.
    private DateTime timeOrTimestamp(DateTime time) {
        // Example: with engineSpeedRpmTimestamp null and timestamp set, the caller gets timestamp;
        // with both null, null comes back.
        if (time != null) {
            return time;
        }
        else {
            return timestamp;
        }
    }
}
