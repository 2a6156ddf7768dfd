/*
 * Holds one driver history record as a mutable bean whose getters and setters implement
 * IDriverHistory, with fields for event timing, event type, position, odometer readings,
 * certification, co-drivers and record status. Instances come from the public no-argument
 * constructor, which keeps the field initializers, or from the nested Builder, whose build passes
 * the builder to a private constructor that copies every builder field through the setters.
 * Builder(IDriverHistory) reads an existing record back through its getters, so a record can be
 * copied, changed with the fluent setters and built again. Records sort by event time, then valid
 * begin time, then event type. Equality and hashing cover the inherited Model state and most of
 * the fields declared here.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class DriverHistory extends Model implements IDriverHistory, Serializable {

    private DateTime autoEventEndTimestamp;
    private int certificationCount;
    private LocalDate certificationDate;
    private long changeRequestedBy;
    private String changeRequestedByName;
    /**
     * The setter stores the list it is given, and the getter returns the same list, so a caller
     * that changes that list also changes this record and its hashCode.
     */
    private List<Long> coDriverUserIds;
    private List<String> coDriverUsernames;
    private int dataCheck;
    private DateTime deletedAt;
    private boolean diagnosticIndicator;
    private double distanceLastGpsKm;
    private boolean driverEdit;
    private DateTime eventEndTime;
    private Long eventSequenceIdentifier;
    /**
     * compareByTimes calls compareTo on this value first, so it must be set before records are
     * sorted.
     */
    private DateTime eventTime;
    private EventType eventType;
    private GpsSource gpsSource;
    private IftaState iftaState;
    private double latitude;
    private double longitude;
    private boolean malfunctionIndicator;
    private double odometerKm;
    private String odometerSource;
    private double physicalOdometerKm;
    private RecordOrigin recordOrigin;
    private UUID relatedUuid;
    private String shippingDocsManifestNo;
    private String trailerNumbers;
    /**
     * Gson writes and reads this field under the JSON key "userId" rather than the field name.
     */
    @SerializedName("userId")
    private long userServerId;
    private UUID uuid;
    /**
     * Second sort key in compareByTimes. It is only read when two event times are equal, so a null
     * value here throws only on such a tie.
     */
    private DateTime validBeginTime;
    private DateTime validEndTime;
    private double vbusOdometerKm;
    /**
     * Gson maps this field to the JSON key "assetId".
     */
    @SerializedName("assetId")
    private Long vehicleAssetId;

    /**
     * These initializers give a record from the no-argument constructor empty strings, a zero
     * Duration, Active status and AOBRD mode instead of nulls. Builder starts from the same
     * values.
     */
    private String editReasonCode = "";
    /**
     * equals calls getMillis on this value for both records, so a null engineHours there throws
     * NullPointerException. hashCode accepts null.
     */
    private Duration engineHours = new Duration(0);
    private String location = "";
    private String note = "";
    private RecordStatus recordStatus = RecordStatus.Active;
    private RegulationMode regulationMode = RegulationMode.AOBRD;
    private String username = "";
    private String vin = "";
    private String ignoredUserIds = "";
    /**
     * Builder has no field for this flag, so every built record starts with true and a Builder
     * copy never carries false. The flag still takes part in equals and hashCode.
     */
    @Deprecated
    private boolean useCycleReset = true;
    /**
     * Stays -1 until setEndHistoryId is called. It is not part of equals, hashCode or the Builder.
     */
    private long endHistoryId = -1;

    /**
     * Delegates to compareByTimes, so ordering looks only at event time, valid begin time and
     * event type. Two records that differ elsewhere can compare as 0 while equals returns false.
     */
    @Override
    public int compareTo(IDriverHistory other) {
        return compareByTimes((IDriverHistory) other);
    }

    /**
     * When Gson creates an instance it uses this constructor, so fields absent from the JSON keep
     * the initializers above, such as empty strings and Active status.
     */
    public DriverHistory(){}

    /**
     * Private, so build is the only route from a Builder. useCycleReset and endHistoryId are not
     * set here and keep their initializers, true and -1.
     */
    private DriverHistory(Builder builder) {
        // The builder's id, versionNum, serverId and lastChangedDate go into the inherited
        // setters of the same names. Builder(IDriverHistory) reads them back through the matching
        // getters.
        setLocalId(builder.id);
        setVersionNum(builder.versionNum);
        setServerId(builder.serverId);
        setLastChangedDate(builder.lastChangedDate);
        // Builder starts with RestState.NONE, and Builder(IDriverHistory) fills this from
        // getRestStateValue, so a copied record keeps its rest state.
        setRestState(builder.restState);
        setAutoEventEndTimestamp(builder.autoEventEndTimestamp);
        setCertificationCount(builder.certificationCount);
        setCertificationDate(builder.certificationDate);
        setChangeRequestedBy(builder.changeRequestedBy);
        setChangeRequestedByName(builder.changeRequestedByName);
        // The builder's list reference is stored as is, so every record built from one builder
        // shares the same co-driver lists.
        setCoDriverUserIds(builder.coDriverUserIds);
        setCoDriverUsernames(builder.coDriverUsernames);
        setDataCheck(builder.dataCheck);
        setDiagnosticIndicator(builder.diagnosticIndicator);
        setDistanceLastGpsKm(builder.distanceLastGpsKm);
        setEditReasonCode(builder.editReasonCode);
        setEngineHours(builder.engineHours);
        setEventSequenceIdentifier(builder.eventSequenceIdentifier);
        setEventTime(builder.eventTime);
        setEventType(builder.eventType);
        setIftaState(builder.iftaState);
        setGpsSource(builder.gpsSource);
        setLatitude(builder.latitude);
        setLongitude(builder.longitude);
        setLocation(builder.location);
        setMalfunctionIndicator(builder.malfunctionIndicator);
        setNote(builder.note);
        setOdometerKm(builder.odometerKm);
        setRecordOrigin(builder.recordOrigin);
        setRecordStatus(builder.recordStatus);
        setRegulationMode(builder.regulationMode);
        setRelatedUuid(builder.relatedUuid);
        setShippingDocsManifestNo(builder.shippingDocsManifestNo);
        setTrailerNumbers(builder.trailerNumbers);
        setUserServerId(builder.userServerId);
        setUsername(builder.username);
        setVehicleAssetId(builder.vehicleAssetId);
        setVin(builder.vin);
        setIgnoredUserIds(builder.ignoredUserIds);
        // A DateTime argument binds to this class's setDeletedAt, which writes the deletedAt field
        // that getDeletedAt returns.
        setDeletedAt(builder.deletedAt);
        setDriverEdit(builder.driverEdited);
        setUuid(builder.uuid);
        // The builder's default is the moment the Builder was created, not the moment build ran.
        setValidBeginTime(builder.validBeginTime);
        setValidEndTime(builder.validEndTime);
        // A built record gets "ECU" unless the builder was given another value. A record from the
        // no-argument constructor starts with null here instead.
        setOdometerSource(builder.odometerSource);
        setPhysicalOdometerKm(builder.physicalOdometerKm);
        setVbusOdometerKm(builder.vbusOdometerKm);
        setEventEndTime(builder.eventEndTime);
    }

    @Override
    public DateTime getAutoEventEndTimestamp() {
        return autoEventEndTimestamp;
    }

    @Override
    public void setAutoEventEndTimestamp(DateTime autoEventEndTimestamp) {
        this.autoEventEndTimestamp = autoEventEndTimestamp;
    }

    @Override
    public int getCertificationCount() {
        return certificationCount;
    }

    @Override
    public void setCertificationCount(int certificationCount) {
        this.certificationCount = certificationCount;
    }

    @Override
    public LocalDate getCertificationDate() {
        return certificationDate;
    }

    @Override
    public void setCertificationDate(LocalDate certificationDate) {
        this.certificationDate = certificationDate;
    }

    @Override
    public List<Long> getCoDriverUserIds() {
        return coDriverUserIds;
    }

    /**
     * Keeps the caller's list instead of copying it, so later changes to that list show through
     * this record.
     */
    @Override
    public void setCoDriverUserIds(List<Long> coDriverUserIds) {
        this.coDriverUserIds = coDriverUserIds;
    }

    @Override
    public List<String> getCoDriverUsernames() {
        return coDriverUsernames;
    }

    @Override
    public void setCoDriverUsernames(List<String> coDriverUsernames) {
        this.coDriverUsernames = coDriverUsernames;
    }

    @Override
    public int getDataCheck() {
        return dataCheck;
    }

    @Override
    public void setDataCheck(int dataCheck) {
        this.dataCheck = dataCheck;
    }

    @Override
    public boolean getDiagnosticIndicator() {
        return diagnosticIndicator;
    }

    @Override
    public void setDiagnosticIndicator(boolean diagnosticIndicator) {
        this.diagnosticIndicator = diagnosticIndicator;
    }

    @Override
    public double getDistanceLastGpsKm() {
        return distanceLastGpsKm;
    }

    @Override
    public void setDistanceLastGpsKm(double distanceLastGpsKm) {
        this.distanceLastGpsKm = distanceLastGpsKm;
    }

    @Override
    public String getEditReasonCode() {
        return editReasonCode;
    }

    @Override
    public void setEditReasonCode(String editReasonCode) {
        this.editReasonCode = editReasonCode;
    }

    @Override
    public Duration getEngineHours() {
        return engineHours;
    }

    /**
     * Null is stored, but equals then throws when it calls getMillis on this value.
     */
    @Override
    public void setEngineHours(Duration engineHours) {
        this.engineHours = engineHours;
    }

    @Override
    public Long getEventSequenceIdentifier() {
        return eventSequenceIdentifier;
    }

    @Override
    public void setEventSequenceIdentifier(Long eventSequenceIdentifier) {
        this.eventSequenceIdentifier = eventSequenceIdentifier;
    }

    @Override
    public DateTime getEventTime() {
        return eventTime;
    }

    @Override
    public void setEventTime(DateTime eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    public DateTime getEventEndTime() {
        return eventEndTime;
    }

    @Override
    public void setEventEndTime(DateTime eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    /**
     * The value set here is not part of equals or hashCode and is not read by
     * Builder(IDriverHistory), so it does not survive a Builder copy.
     */
    @Override
    public void setEndHistoryId(long endHistoryId) {
        this.endHistoryId = endHistoryId;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public IftaState getIftaState() {
        return iftaState;
    }

    @Override
    public void setIftaState(IftaState iftaState) {
        this.iftaState = iftaState;
    }

    @Override
    public GpsSource getGpsSource() {
        return gpsSource;
    }

    @Override
    public void setGpsSource(GpsSource gpsSource) {
        this.gpsSource = gpsSource;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean getMalfunctionIndicator() {
        return malfunctionIndicator;
    }

    @Override
    public void setMalfunctionIndicator(boolean malfunctionIndicator) {
        this.malfunctionIndicator = malfunctionIndicator;
    }

    @Override
    public String getNote() {
        return this.note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public double getOdometerKm() {
        return odometerKm;
    }

    @Override
    public void setOdometerKm(double odometerKm) {
        this.odometerKm = odometerKm;
    }

    @Override
    public RecordOrigin getRecordOrigin() {
        return recordOrigin;
    }

    @Override
    public void setRecordOrigin(RecordOrigin recordOrigin) {
        this.recordOrigin = recordOrigin;
    }

    @Override
    public RecordStatus getRecordStatus() {
        return recordStatus;
    }

    /**
     * Setting null makes isActive return false.
     */
    @Override
    public void setRecordStatus(RecordStatus recordStatus) {
        this.recordStatus = recordStatus;
    }

    @Override
    public RegulationMode getRegulationMode() {
        return regulationMode;
    }

    @Override
    public void setRegulationMode(RegulationMode regulationMode) {
        this.regulationMode = regulationMode;
    }

    @Override
    public UUID getRelatedUuid() {
        return relatedUuid;
    }

    @Override
    public void setRelatedUuid(UUID relatedUuid) {
        this.relatedUuid = relatedUuid;
    }

    @Override
    public String getShippingDocsManifestNo() {
        return shippingDocsManifestNo;
    }

    @Override
    public void setShippingDocsManifestNo(String shippingDocsManifestNo) {
        this.shippingDocsManifestNo = shippingDocsManifestNo;
    }

    @Override
    public String getTrailerNumbers() {
        return trailerNumbers;
    }

    @Override
    public void setTrailerNumbers(String trailerNumbers) {
        this.trailerNumbers = trailerNumbers;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public long getUserServerId() {
        return userServerId;
    }

    @Override
    public void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    @Override
    public Long getVehicleAssetId() {
        return vehicleAssetId;
    }

    @Override
    public void setVehicleAssetId(Long vehicleAssetId) {
        this.vehicleAssetId = vehicleAssetId;
    }

    @Override
    public String getVin() {
        return vin;
    }

    @Override
    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * Stores the string unchanged, with no parsing or check. It is also left out of equals and
     * hashCode.
     */
    @Override
    public void setIgnoredUserIds(String json) {
        this.ignoredUserIds = json;
    }

    @Override
    public String getIgnoredUserIds() {
        return ignoredUserIds;
    }

    @Deprecated
    @Override
    public boolean getUseCycleReset() {
        return useCycleReset;
    }

    @Deprecated
    @Override
    public void setUseCycleReset(boolean useCycleReset) {
        // Only this setter can make the flag false. The Builder cannot, since it has no such
        // field.
        this.useCycleReset = useCycleReset;
    }

    @Override
    public long getChangeRequestedBy() {
        return changeRequestedBy;
    }

    @Override
    public void setChangeRequestedBy(long changeRequestedBy) {
        this.changeRequestedBy = changeRequestedBy;
    }

    @Override
    public String getChangeRequestedByName() {
        return changeRequestedByName;
    }

    @Override
    public void setChangeRequestedByName(String changeRequestedByName) {
        this.changeRequestedByName = changeRequestedByName;
    }

    @Override
    public DateTime getDeletedAt() {
        return deletedAt;
    }

    @Override
    public void setDeletedAt(DateTime deletedAt) {
        // Only reachable from a Builder through Builder(IDriverHistory), since the Builder has no
        // setter for deletedAt.
        this.deletedAt = deletedAt;
    }

    @Override
    public boolean getDriverEdit() {
        return this.driverEdit;
    }

    @Override
    public void setDriverEdit(boolean edit) {
        this.driverEdit = edit;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public DateTime getValidBeginTime() {
        return validBeginTime;
    }

    @Override
    public void setValidBeginTime(DateTime validBeginTime) {
        this.validBeginTime = validBeginTime;
    }

    @Override
    public DateTime getValidEndTime() {
        return validEndTime;
    }

    @Override
    public void setValidEndTime(DateTime validEndTime) {
        this.validEndTime = validEndTime;
    }

    @Override
    public String getOdometerSource() {
        return odometerSource;
    }

    @Override
    public void setOdometerSource(@OdometerSource.OdometerSourceType String odometerSource) {
        this.odometerSource = odometerSource;
    }

    @Override
    public double getPhysicalOdometerKm() {
        return physicalOdometerKm;
    }

    @Override
    public void setPhysicalOdometerKm(double physicalOdometerKm) {
        this.physicalOdometerKm = physicalOdometerKm;
    }

    @Override
    public double getVbusOdometerKm() {
        return vbusOdometerKm;
    }

    @Override
    public void setVbusOdometerKm(double vbusOdometerKm) {
        this.vbusOdometerKm = vbusOdometerKm;
    }

    /**
     * A record counts as active while its record status is Active.
     */
    @Override
    public boolean isActive() {
        // Calling equals on the constant means a null recordStatus gives false instead of
        // throwing.
        return RecordStatus.Active.equals(recordStatus);
    }

    /**
     * Each key is only consulted when all earlier keys tie. For example, two records at the same
     * event time, one with valid begin 08:00 and the other 08:05, give a negative result for the
     * first, whatever their event types. Values on this side are dereferenced, so a null needed
     * for the comparison throws NullPointerException.
     */
    public int compareByTimes(IDriverHistory other) {
        int result;
        result = getEventTime().compareTo(other.getEventTime());
        if (result != 0) {
            return result;
        }

        // Reached only when both event times are equal.
        result = getValidBeginTime().compareTo(other.getValidBeginTime());
        if (result != 0) {
            return result;
        }

        // The last tie-breaker. A result of 0 means all three keys match, even if other fields
        // differ.
        result = getEventType().compareTo(other.getEventType());
        return result;
    }

    /**
     * Requires a DriverHistory, not just any IDriverHistory, so another implementation holding
     * identical values is never equal. The inherited Model state is checked through super.equals
     * before any field here.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof DriverHistory)) {
            return false;
        }

        if (!super.equals(object)) {
            return false;
        }

        // The instanceof check above guarantees this cast succeeds. The other record's values are
        // read through its getters.
        DriverHistory hist = (DriverHistory) object;
        // EqualsBuilder compares doubles by their bit patterns, so NaN equals NaN but 0.0 and -0.0
        // differ. DateTime values are compared with DateTime.equals, which also needs the same
        // chronology and zone, so one instant in two zones is unequal. eventEndTime,
        // ignoredUserIds and endHistoryId are not compared.
        return new EqualsBuilder()
                .append(autoEventEndTimestamp, hist.getAutoEventEndTimestamp())
                .append(certificationCount, hist.getCertificationCount())
                .append(certificationDate, hist.getCertificationDate())
                .append(changeRequestedBy, hist.getChangeRequestedBy())
                .append(changeRequestedByName, hist.getChangeRequestedByName())
                .append(coDriverUserIds, hist.getCoDriverUserIds())
                .append(coDriverUsernames, hist.getCoDriverUsernames())
                .append(dataCheck, hist.getDataCheck())
                .append(diagnosticIndicator, hist.getDiagnosticIndicator())
                .append(distanceLastGpsKm, hist.getDistanceLastGpsKm())
                .append(editReasonCode, hist.getEditReasonCode())
                .append(engineHours.getMillis(), hist.getEngineHours().getMillis())
                .append(eventSequenceIdentifier, hist.getEventSequenceIdentifier())
                .append(eventTime, hist.getEventTime())
                .append(eventType, hist.getEventType())
                .append(iftaState, hist.getIftaState())
                .append(gpsSource, hist.getGpsSource())
                .append(location, hist.getLocation())
                .append(latitude, hist.getLatitude())
                .append(longitude, hist.getLongitude())
                .append(malfunctionIndicator, hist.getMalfunctionIndicator())
                .append(note, hist.getNote())
                .append(odometerKm, hist.getOdometerKm())
                .append(recordOrigin, hist.getRecordOrigin())
                .append(recordStatus, hist.getRecordStatus())
                .append(regulationMode, hist.getRegulationMode())
                .append(relatedUuid, hist.getRelatedUuid())
                .append(shippingDocsManifestNo, hist.getShippingDocsManifestNo())
                .append(trailerNumbers, hist.getTrailerNumbers())
                .append(userServerId, hist.getUserServerId())
                .append(username, hist.getUsername())
                .append(vehicleAssetId, hist.getVehicleAssetId())
                .append(vin, hist.getVin())
                .append(useCycleReset, hist.getUseCycleReset())
                .append(driverEdit, hist.getDriverEdit())
                .append(deletedAt, hist.getDeletedAt())
                .append(validBeginTime, hist.getValidBeginTime())
                .append(validEndTime, hist.getValidEndTime())
                .append(uuid, hist.getUuid())
                .append(odometerSource, hist.getOdometerSource())
                .append(physicalOdometerKm, hist.getPhysicalOdometerKm())
                .append(vbusOdometerKm, hist.getVbusOdometerKm())
                .isEquals();
    }

    /**
     * Hashes the same fields that equals compares, plus the Model hash through appendSuper, and
     * leaves out the same three. That keeps equal records on equal hashes. Both seeds must be odd,
     * since HashCodeBuilder rejects even ones. Every field is mutable, so changing one after the
     * record goes into a hash-based set or map changes this value.
     */
    @Override
    public int hashCode() {
        // engineHours is hashed as a Duration, whose hash comes from its milliseconds, which
        // matches the getMillis comparison in equals.
        return
                new HashCodeBuilder(17, 31)
                .appendSuper(super.hashCode())
                .append(autoEventEndTimestamp)
                .append(certificationCount)
                .append(certificationDate)
                .append(changeRequestedBy)
                .append(changeRequestedByName)
                .append(coDriverUserIds)
                .append(coDriverUsernames)
                .append(dataCheck)
                .append(diagnosticIndicator)
                .append(distanceLastGpsKm)
                .append(engineHours)
                .append(eventSequenceIdentifier)
                .append(eventTime)
                .append(eventType)
                .append(iftaState)
                .append(gpsSource)
                .append(location)
                .append(latitude)
                .append(longitude)
                .append(malfunctionIndicator)
                .append(note)
                .append(odometerKm)
                .append(recordOrigin)
                .append(recordStatus)
                .append(regulationMode)
                .append(relatedUuid)
                .append(shippingDocsManifestNo)
                .append(trailerNumbers)
                .append(userServerId)
                .append(username)
                .append(vehicleAssetId)
                .append(vin)
                .append(editReasonCode)
                .append(useCycleReset)
                .append(deletedAt)
                .append(driverEdit)
                .append(uuid)
                .append(validBeginTime)
                .append(validEndTime)
                .append(odometerSource)
                .append(physicalOdometerKm)
                .append(vbusOdometerKm)
                .toHashCode();
    }

    /**
     * Fluent setters each return this, and build hands the builder to the private constructor.
     * Several fields have no setter here: id, versionNum, serverId, lastChangedDate, restState,
     * autoEventEndTimestamp, changeRequestedBy, changeRequestedByName, dataCheck,
     * eventSequenceIdentifier, ignoredUserIds, deletedAt, validBeginTime, validEndTime and
     * eventEndTime. A new Builder() therefore gives their defaults, and only
     * Builder(IDriverHistory) can give them other values.
     */
    public static class Builder {

        private long id;
        /**
         * A fresh builder yields version 1, while a copy keeps the source's version number.
         */
        private long versionNum = 1;
        private long serverId;

        /**
         * Defaults to the epoch instant rather than null.
         */
        private DateTime lastChangedDate = new DateTime(0);
        private RestState restState = RestState.NONE;

        private DateTime autoEventEndTimestamp;
        private int certificationCount;
        private LocalDate certificationDate;
        private long changeRequestedBy;
        private String changeRequestedByName;
        private List<Long> coDriverUserIds;
        private List<String> coDriverUsernames;
        private int dataCheck;
        private boolean diagnosticIndicator;

        private double distanceLastGpsKm;
        private String editReasonCode = "";
        private Duration engineHours = new Duration(0);
        private Long eventSequenceIdentifier;
        private DateTime eventTime;
        private EventType eventType;
        private IftaState iftaState;
        private GpsSource gpsSource;
        private double latitude;
        private double longitude;
        private String location = "";
        private boolean malfunctionIndicator;
        private String note = "";
        private double odometerKm;
        private RecordOrigin recordOrigin;
        private RecordStatus recordStatus = RecordStatus.Active;
        private RegulationMode regulationMode = RegulationMode.AOBRD;
        private UUID relatedUuid;
        private String shippingDocsManifestNo;
        private String trailerNumbers;
        private long userServerId;
        private String username = "";
        private Long vehicleAssetId;
        private String vin = "";
        private String ignoredUserIds = "";
        private DateTime deletedAt;
        private boolean driverEdited;
        private UUID uuid;
        /**
         * now() runs once when the Builder is created, so several builds from one builder all get
         * the same begin time. The copy constructor overwrites it with the source's value, even a
         * null one.
         */
        private DateTime validBeginTime = DateTime.now();
        private DateTime validEndTime;
        /**
         * Differs from the outer class, where a record from the no-argument constructor has a null
         * odometerSource.
         */
        private String odometerSource = "ECU";
        private double physicalOdometerKm;
        private double vbusOdometerKm;
        private DateTime eventEndTime;

        public Builder() {
        }

        /**
         * Reads every builder field back through the IDriverHistory getters. Objects are taken as
         * returned, so when the source is a DriverHistory, the copy and the source share the same
         * co-driver lists. useCycleReset and endHistoryId are not read, so the built copy has true
         * and -1 for them.
         */
        public Builder(IDriverHistory history) {
            id = history.getLocalId();
            versionNum = history.getVersionNum();
            serverId = history.getServerId();
            lastChangedDate = history.getLastChangedDate();
            // Read through getRestStateValue; the private constructor writes it back with
            // setRestState.
            restState = history.getRestStateValue();

            autoEventEndTimestamp = history.getAutoEventEndTimestamp();
            certificationCount = history.getCertificationCount();
            certificationDate = history.getCertificationDate();
            changeRequestedBy = history.getChangeRequestedBy();
            changeRequestedByName = history.getChangeRequestedByName();
            coDriverUserIds = history.getCoDriverUserIds();
            coDriverUsernames = history.getCoDriverUsernames();
            dataCheck = history.getDataCheck();
            diagnosticIndicator = history.getDiagnosticIndicator();
            distanceLastGpsKm = history.getDistanceLastGpsKm();
            editReasonCode = history.getEditReasonCode();
            engineHours = history.getEngineHours();
            eventSequenceIdentifier = history.getEventSequenceIdentifier();
            eventTime = history.getEventTime();
            eventType = history.getEventType();
            iftaState = history.getIftaState();
            gpsSource = history.getGpsSource();
            latitude = history.getLatitude();
            longitude = history.getLongitude();
            location = history.getLocation();
            malfunctionIndicator = history.getMalfunctionIndicator();
            note = history.getNote();
            odometerKm = history.getOdometerKm();
            recordOrigin = history.getRecordOrigin();
            recordStatus = history.getRecordStatus();
            regulationMode = history.getRegulationMode();
            relatedUuid = history.getRelatedUuid();
            shippingDocsManifestNo = history.getShippingDocsManifestNo();
            trailerNumbers = history.getTrailerNumbers();
            userServerId = history.getUserServerId();
            username = history.getUsername();
            vehicleAssetId = history.getVehicleAssetId();
            vin = history.getVin();
            ignoredUserIds = history.getIgnoredUserIds();
            deletedAt = history.getDeletedAt();
            driverEdited = history.getDriverEdit();
            uuid = history.getUuid();
            // Replaces the now() default, so a copy keeps the source's begin time.
            validBeginTime = history.getValidBeginTime();
            validEndTime = history.getValidEndTime();
            odometerSource = history.getOdometerSource();
            physicalOdometerKm = history.getPhysicalOdometerKm();
            vbusOdometerKm = history.getVbusOdometerKm();
            eventEndTime = history.getEventEndTime();
        }

        /**
         * This and each setter below store the value as given, with no null or range check.
         */
        public Builder setCertificationCount(int val) {
            certificationCount = val;
            return this;
        }

        public Builder setCertificationDate(LocalDate val) {
            certificationDate = val;
            return this;
        }

        /**
         * The list itself is kept, so changes to it after build show in the built record.
         */
        public Builder setCoDriverUserIds(List<Long> val) {
            coDriverUserIds = val;
            return this;
        }

        public Builder setCoDriverUsernames(List<String> val) {
            coDriverUsernames = val;
            return this;
        }

        public Builder setDiagnosticIndicator(boolean val) {
            diagnosticIndicator = val;
            return this;
        }

        public Builder setDistanceLastGpsKm(double val) {
            distanceLastGpsKm = val;
            return this;
        }

        public Builder setEditReasonCode(String val) {
            editReasonCode = val;
            return this;
        }

        public Builder setEngineHours(Duration val) {
            engineHours = val;
            return this;
        }

        public Builder setEventTime(DateTime val) {
            eventTime = val;
            return this;
        }

        public Builder setEventType(EventType val) {
            eventType = val;
            return this;
        }

        public Builder setIftaState(IftaState val) {
            iftaState = val;
            return this;
        }

        public Builder setGpsSource(GpsSource val) {
            gpsSource = val;
            return this;
        }

        public Builder setLatitude(double val) {
            latitude = val;
            return this;
        }

        public Builder setLongitude(double val) {
            longitude = val;
            return this;
        }

        public Builder setLocation(String val) {
            location = val;
            return this;
        }

        public Builder setMalfunctionIndicator(boolean val) {
            malfunctionIndicator = val;
            return this;
        }

        public Builder setNote(String val) {
            note = val;
            return this;
        }

        public Builder setOdometerKm(double val) {
            odometerKm = val;
            return this;
        }

        public Builder setRecordOrigin(RecordOrigin val) {
            recordOrigin = val;
            return this;
        }

        /**
         * Passing null makes isActive false on the built record.
         */
        public Builder setRecordStatus(RecordStatus val) {
            recordStatus = val;
            return this;
        }

        public Builder setRegulationMode(RegulationMode val) {
            regulationMode = val;
            return this;
        }

        public Builder setRelatedUuid(UUID val) {
            relatedUuid = val;
            return this;
        }

        public Builder setShippingDocsManifestNo(String val) {
            shippingDocsManifestNo = val;
            return this;
        }

        public Builder setTrailerNumbers(String val) {
            trailerNumbers = val;
            return this;
        }

        public Builder setUserServerId(long val) {
            userServerId = val;
            return this;
        }

        public Builder setUsername(String val) {
            username = val;
            return this;
        }

        public Builder setVehicleAssetId(Long val) {
            vehicleAssetId = val;
            return this;
        }

        public Builder setVin(String val) {
            vin = val;
            return this;
        }

        /**
         * Becomes the record's driverEdit value through setDriverEdit in the private constructor.
         */
        public Builder setDriverEdited(boolean driverEdited) {
            this.driverEdited = driverEdited;
            return this;
        }

        public Builder setUuid(UUID val) {
            uuid = val;
            return this;
        }

        /**
         * Replaces the "ECU" default.
         */
        public Builder setOdometerSource(@OdometerSource.OdometerSourceType String val) {
            odometerSource = val;
            return this;
        }

        public Builder setPhysicalOdometerKm(double val) {
            physicalOdometerKm = val;
            return this;
        }

        public Builder setVbusOdometerKm(double val) {
            vbusOdometerKm = val;
            return this;
        }

        /**
         * Each call makes a new DriverHistory from the current builder values. The builder stays
         * usable, and records built from it share its list references.
         */
        public IDriverHistory build() {
            return new DriverHistory(this);
        }
    }
}
