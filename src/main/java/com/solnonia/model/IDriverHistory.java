/*
 * Describes one driver duty-status event record: when and where it happened, its event type,
 * origin and status, odometer and engine-hour readings, and the driver, co-driver and vehicle it
 * belongs to. Records order among themselves through Comparable and carry the IModel sync ids. A
 * record can point to another through a related UUID and an end history id, and it keeps a
 * validity window as a pair of begin and end times.
 */
package com.solnonia.model;

import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public interface IDriverHistory extends IModel, Serializable, Comparable<IDriverHistory> {
    /**
     * The event time is a zoned Joda DateTime. getEventEndTime and getAutoEventEndTimestamp are
     * separate end values with their own setters.
     */
    DateTime getEventTime();

    UUID getUuid();

    String getLocation();

    /**
     * Latitude and longitude are primitive doubles, so a getter cannot return null for them.
     */
    double getLatitude();

    double getLongitude();

    void setEventType(EventType eventType);

    void setGpsSource(GpsSource gpsSource);

    void setIftaState(IftaState iftaState);

    void setRegulationMode(RegulationMode regulationMode);

    void setUuid(UUID uuid);

    void setLongitude(double longitude);

    void setEventTime(DateTime eventTime);

    void setLocation(String location);

    EventType getEventType();

    IftaState getIftaState();

    GpsSource getGpsSource();

    RecordOrigin getRecordOrigin();

    RegulationMode getRegulationMode();
    DateTime getAutoEventEndTimestamp();
    void setAutoEventEndTimestamp(DateTime autoEventEndTimestamp);
    int getCertificationCount();
    void setCertificationCount(int certificationCount);
    LocalDate getCertificationDate();
    void setCertificationDate(LocalDate certificationDate);
    /**
     * Co-driver user ids and usernames are kept as two independent lists. No declaration here ties
     * their order or length together.
     */
    List<Long> getCoDriverUserIds();
    void setCoDriverUserIds(List<Long> coDriverUserIds);
    List<String> getCoDriverUsernames();
    void setCoDriverUsernames(List<String> coDriverUsernames);
    int getDataCheck();
    void setDataCheck(int dataCheck);
    /**
     * Boolean flags here use get... names, and the one is... form is isActive.
     */
    boolean getDiagnosticIndicator();
    void setDiagnosticIndicator(boolean diagnosticIndicator);
    double getDistanceLastGpsKm();
    void setDistanceLastGpsKm(double distanceLastGpsKm);
    String getEditReasonCode();
    void setEditReasonCode(String editReasonCode);
    Duration getEngineHours();
    void setEngineHours(Duration engineHours);
    /**
     * The event sequence identifier is a boxed Long that can be null, unlike primitive ids such as
     * getUserServerId.
     */
    Long getEventSequenceIdentifier();
    void setEventSequenceIdentifier(Long eventSequenceIdentifier);
    DateTime getEventEndTime();
    void setEventEndTime(DateTime eventEndTime);
    void setEndHistoryId(long endHistoryId);
    void setLatitude(double latitude);
    boolean getMalfunctionIndicator();
    void setMalfunctionIndicator(boolean malfunctionIndicator);
    String getNote();
    void setNote(String note);
    /**
     * Odometer readings are doubles in kilometres. There are separate getPhysicalOdometerKm and
     * getVbusOdometerKm values, plus a String from getOdometerSource.
     */
    double getOdometerKm();
    void setOdometerKm(double odometerKm);
    void setRecordOrigin(RecordOrigin recordOrigin);
    RecordStatus getRecordStatus();
    void setRecordStatus(RecordStatus recordStatus);
    UUID getRelatedUuid();
    void setRelatedUuid(UUID relatedUuid);
    String getShippingDocsManifestNo();
    void setShippingDocsManifestNo(String shippingDocsManifestNo);
    String getTrailerNumbers();
    void setTrailerNumbers(String trailerNumbers);
    String getUsername();
    void setUsername(String username);
    long getUserServerId();
    void setUserServerId(long userServerId);
    /**
     * The vehicle asset id is a boxed Long, so it can be null.
     */
    Long getVehicleAssetId();
    void setVehicleAssetId(Long vehicleAssetId);
    String getVin();
    void setVin(String vin);
    /**
     * Ignored user ids are set from a String parameter named json and read back as a String.
     * Co-driver ids, by contrast, use a List.
     */
    void setIgnoredUserIds(String json);
    String getIgnoredUserIds();
    boolean getUseCycleReset();
    void setUseCycleReset(boolean useCycleReset);
    long getChangeRequestedBy();
    void setChangeRequestedBy(long changeRequestedBy);
    String getChangeRequestedByName();
    void setChangeRequestedByName(String changeRequestedByName);
    DateTime getDeletedAt();
    void setDeletedAt(DateTime deletedAt);
    boolean getDriverEdit();
    void setDriverEdit(boolean edit);
    /**
     * The valid begin and end times are set independently, and nothing in this interface checks
     * that begin comes before end.
     */
    DateTime getValidBeginTime();
    void setValidBeginTime(DateTime validBeginTime);
    DateTime getValidEndTime();
    void setValidEndTime(DateTime validEndTime);
    String getOdometerSource();
    void setOdometerSource(String odometerSource);
    double getPhysicalOdometerKm();
    void setPhysicalOdometerKm(double physicalOdometerKm);
    double getVbusOdometerKm();
    void setVbusOdometerKm(double vbusOdometerKm);
    /**
     * isActive has no setter here, so the implementation supplies its value.
     */
    boolean isActive();
}
