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

/**
 * Records are Comparable, so they can be sorted. The order is defined by implementations.
 */
public interface IDriverHistory extends IModel, Serializable, Comparable<IDriverHistory> {
    long getRecordId();

    String getComment();

    /**
     * The sequence id and parent id are boxed Longs and may be null, unlike the primitive record
     * id.
     */
    Long getSequenceId();

    String getDriverName();

    String getVehicleName();

    @Deprecated boolean isLegacy();

    /**
     * getOrigin returns a String, while setOrigin takes RecordOrigin. getRecordOrigin is the typed
     * reader.
     */
    String getOrigin();

    /**
     * Duration is offered both as a Duration and as raw milliseconds, and each form has its own
     * setter.
     */
    long getDurationMillis();

    String getAddress();

    DateTime getEventTime();

    boolean isManual();

    UUID getUuid();

    /**
     * startedAt, endedAt, completedAt and getEndTime are separate accessors. Do not treat one as
     * another.
     */
    DateTime getStartedAt();

    DateTime getEndedAt();

    String getLocation();

    /**
     * Each coordinate has two readers: getLatitude/getLongitude and
     * getLatitudeValue/getLongitudeValue.
     */
    double getLatitude();

    double getLongitude();

    DateTime getRecordedAt();

    DateTime getTimestamp();

    void setDistance(double distance);

    void setRecordCount(int recordCount);

    void setRecordId(long recordId);

    void setEventType(EventType eventType);

    void setGpsSource(GpsSource gpsSource);

    void setIftaState(IftaState iftaState);

    void setOrigin(RecordOrigin origin);

    void setStatus(RecordStatus status);

    void setRegulationMode(RegulationMode regulationMode);

    void setSequenceId(Long sequenceId);

    void setDriverName(String driverName);

    void setIds(List<Long> ids);

    void setUuid(UUID uuid);

    void setTimestamp(DateTime timestamp);

    void setDuration(Duration duration);

    void setDate(LocalDate date);

    void setManual(boolean manual);

    int getRecordCount();

    void setLongitude(double longitude);

    /**
     * An int event code is kept alongside the EventType enum, and each has its own setter.
     */
    void setEventCode(int eventCode);

    void setDurationMillis(long durationMillis);

    void setParentId(Long parentId);

    void setComment(String comment);

    void setNotes(List<String> notes);

    void setSourceUuid(UUID sourceUuid);

    void setEndedAt(DateTime endedAt);

    void setActive(boolean active);

    LocalDate getDate();

    void setSpeed(double speed);

    void setOffset(long offset);

    void setVehicleName(String vehicleName);

    void setStartedAt(DateTime startedAt);

    @Deprecated void setLegacyFlag(boolean flag);

    List<Long> getIds();

    void setHeading(double heading);

    void setAddress(String address);

    void setRecordedAt(DateTime recordedAt);

    void setFlagged(boolean flagged);

    List<String> getNotes();

    void setAccuracy(double accuracy);

    void setDeviceId(String deviceId);

    void setEventTime(DateTime eventTime);

    int getEventCode();

    void setAltitude(double altitude);

    void setLocation(String location);

    void setCompletedAt(DateTime completedAt);

    double getDistance();

    void setVehicleState(String vehicleState);

    void setDeviceName(String deviceName);

    boolean isFlagged();

    Duration getDuration();

    void setStatusText(String statusText);

    Long getParentId();

    void setDriverCode(String driverCode);

    DateTime getEndTime();

    EventType getEventType();

    IftaState getIftaState();

    GpsSource getGpsSource();

    String getDeviceId();

    double getLatitudeValue();

    double getLongitudeValue();

    boolean isActive();

    String getStatusText();

    double getSpeed();

    RecordOrigin getRecordOrigin();

    RecordStatus getStatus();

    RegulationMode getRegulationMode();

    UUID getSourceUuid();

    String getSourceName();

    String getDescription();
}
