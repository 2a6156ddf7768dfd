/*
 * Adapts one IDriverHistory so it can be read and written under both the interface's names and a
 * second set of names. Every method forwards to the single wrapped object and keeps no state of
 * its own, so a change made through the wrapper is seen by anyone else holding that object, and
 * the other way round. Several extra names reach the same underlying field: the note has four
 * names, the local id three, and the event times, vehicle, user, edit flag, related UUID and
 * validity times each have a second name. Comparison and equality are decided entirely by the
 * wrapped object.
 */
package com.solnonia.vtlib.util;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Passes every {@link IDriverHistory} call on to the wrapped history.
 */
public class DriverHistoryWrapper implements IDriverHistory {

    /**
     * The only state, set once in the constructor and never reassigned; a null here makes every
     * forwarding call throw NullPointerException.
     */
    private IDriverHistory history;

    public DriverHistoryWrapper(IDriverHistory originalHistoryObject) {
        this.history = originalHistoryObject;
    }

    /**
     * Returns the wrapped object itself, so callers can reach it without the wrapper's extra
     * names.
     */
    public IDriverHistory getHistory() {
        return history;
    }

    @Override
	public int compareTo(IDriverHistory another) {
		// Goes through compareRecord, which asks the wrapped history to compare itself with the
		// argument exactly as passed; a wrapper given as the argument is not unwrapped first.
		return compareRecord(another);
	}

	/**
	 * Also reachable as getRowId and getCreatedMillis.
	 */
	@Override
	public long getLocalId() {
		return history.getLocalId();
	}

	@Override
	public void setLocalId(long id) {
		history.setLocalId(id);
	}

	@Override
	public DateTime getLastChangedDate() {
		return history.getLastChangedDate();
	}

	@Override
	public void setLastChangedDate(DateTime lastChangedDate) {
		history.setLastChangedDate(lastChangedDate);
	}

	@Override
	public long getServerId() {
		return history.getServerId();
	}

	@Override
	public void setServerId(long serverId) {
		history.setServerId(serverId);
	}

	@Override
	public RestState getRestStateValue() {
		return history.getRestStateValue();
	}

	@Override
	public void setRestState(RestState restState) {
		history.setRestState(restState);
	}

	@Override
	public boolean isEqualTo(Object another) {
		// The argument is forwarded unchanged, so the result depends only on the wrapped history's
		// own isEqualTo.
		return history.isEqualTo(another);
	}

	/**
	 * Second name for the event time: setTimestamp(t) changes what getEventTime returns, and the
	 * reverse.
	 */
	public DateTime getTimestamp() {
		return history.getEventTime();
	}

	public void setTimestamp(DateTime date) {
		history.setEventTime(date);
	}

	@Override
	public boolean isActive() {
		return history.isActive();
	}

	@Override
	public double getLatitude() {
		return history.getLatitude();
	}

	@Override
	public void setLatitude(double latitude) {
		history.setLatitude(latitude);
	}

	/**
	 * Same value as getVehicleAssetId; a null vehicle id passes through as is, since both sides
	 * use the boxed Long.
	 */
	public Long getVehicleId() {
		return history.getVehicleAssetId();
	}

	public void setVehicleId(Long vehicleId) {
		history.setVehicleAssetId(vehicleId);
	}

	/**
	 * Same field as getEventEndTime and setEventEndTime.
	 */
	public DateTime getEndTime() {
		return history.getEventEndTime();
	}

	public void setEndTime(DateTime date) {
		history.setEventEndTime(date);
	}

	@Override
	public EventType getEventType() {
		return history.getEventType();
	}

	@Override
	public void setEventType(EventType eventType) {
		history.setEventType(eventType);
	}

	@Override
	public IftaState getIftaState() {
		return history.getIftaState();
	}

	@Override
	public void setIftaState(IftaState iftaState) {
		history.setIftaState(iftaState);
	}

	@Override
	public GpsSource getGpsSource() {
		return history.getGpsSource();
	}

	@Override
	public void setGpsSource(GpsSource gpsSource) {
		history.setGpsSource(gpsSource);
	}

	/**
	 * One of four names for the single note field, with getRemark, getNotesText and getNote; for
	 * example setRemark("late") makes getAnnotation() return "late".
	 */
	public String getAnnotation() {
		return history.getNote();
	}

	public void setAnnotation(String annotation) {
		history.setNote(annotation);
	}

	/**
	 * Reads the same value as getDistanceLastGpsKm.
	 */
	public double getDistance() {
		return history.getDistanceLastGpsKm();
	}

	public void setDistance(double distance) {
		history.setDistanceLastGpsKm(distance);
	}

	@Override
	public double getLongitude() {
		return history.getLongitude();
	}

	@Override
	public void setLongitude(double longitude) {
		history.setLongitude(longitude);
	}

	/**
	 * Also backed by the note, so writing a remark overwrites any annotation or notes text.
	 */
	public String getRemark() {
		return history.getNote();
	}

	public void setRemark(String remark) {
		history.setNote(remark);
	}

	@Override
	public RecordOrigin getRecordOrigin() {
		return history.getRecordOrigin();
	}

	@Override
	public void setRecordOrigin(RecordOrigin recordOrigin) {
		history.setRecordOrigin(recordOrigin);
	}

	@Override
	public RecordStatus getRecordStatus() {
		return history.getRecordStatus();
	}

	@Override
	public void setRecordStatus(RecordStatus recordStatus) {
		history.setRecordStatus(recordStatus);
	}

	@Override
	public RegulationMode getRegulationMode() {
		return history.getRegulationMode();
	}

	@Override
	public void setRegulationMode(RegulationMode regulationMode) {
		history.setRegulationMode(regulationMode);
	}

	@Override
	public UUID getUuid() {
		return history.getUuid();
	}

	@Override
	public void setUuid(UUID uuid) {
		history.setUuid(uuid);
	}

	@Override
	public String getLocation() {
		return history.getLocation();
	}

	@Override
	public void setLocation(String location) {
		history.setLocation(location);
	}

	/**
	 * The shipment number is stored as the shipping-documents manifest number, shared with
	 * getShippingDocsManifestNo.
	 */
	public String getShipmentNumber() {
		return history.getShippingDocsManifestNo();
	}

	public void setShipmentNumber(String shipmentNumber) {
		history.setShippingDocsManifestNo(shipmentNumber);
	}

	/**
	 * The row id is the local id; getLocalId, getRowId and getCreatedMillis all return the same
	 * number.
	 */
	public long getRowId() {
		return history.getLocalId();
	}

	public void setRowId(long rowId) {
		history.setLocalId(rowId);
	}

	/**
	 * The driver name is the username, the same field as getUsername.
	 */
	public String getDriverName() {
		return history.getUsername();
	}

	public void setDriverName(String driverName) {
		history.setUsername(driverName);
	}

	/**
	 * Also written by setVersion.
	 */
	@Override
	public long getVersionNum() {
		return history.getVersionNum();
	}

	@Override
	public void setVersionNum(long versionNum) {
		history.setVersionNum(versionNum);
	}

	@Override
	public String getVin() {
		return history.getVin();
	}

	@Override
	public void setVin(String vin) {
		history.setVin(vin);
	}

	/**
	 * Also reads and writes the local id, so setCreatedMillis(5000) leaves getLocalId() and
	 * getRowId() both returning 5000.
	 */
	public long getCreatedMillis() {
		return history.getLocalId();
	}

	public void setCreatedMillis(long createdMillis) {
		history.setLocalId(createdMillis);
	}

	/**
	 * Fourth name for the note.
	 */
	public String getNotesText() {
		return history.getNote();
	}

	public void setNotesText(String notesText) {
		history.setNote(notesText);
	}

	/**
	 * The edited flag is the driver-edit flag shared with getDriverEdit.
	 */
	public boolean isEdited() {
		return history.getDriverEdit();
	}

	public void setEdited(boolean edited) {
		history.setDriverEdit(edited);
	}

	/**
	 * The origin UUID is the related UUID, shared with getRelatedUuid.
	 */
	public UUID getOriginUuid() {
		return history.getRelatedUuid();
	}

	public void setOriginUuid(UUID originUuid) {
		history.setRelatedUuid(originUuid);
	}

	/**
	 * The updated time is the valid-begin time, shared with getValidBeginTime.
	 */
	public DateTime getUpdatedTime() {
		return history.getValidBeginTime();
	}

	public void setUpdatedTime(DateTime updatedTime) {
		history.setValidBeginTime(updatedTime);
	}

	/**
	 * The sent time is the valid-end time, shared with getValidEndTime.
	 */
	public DateTime getSentTime() {
		return history.getValidEndTime();
	}

	public void setSentTime(DateTime sentTime) {
		history.setValidEndTime(sentTime);
	}

	/**
	 * The deleted time is the deletedAt value, shared with getDeletedAt.
	 */
	public DateTime getDeletedTime() {
		return history.getDeletedAt();
	}

	public void setDeletedTime(DateTime deletedTime) {
		history.setDeletedAt(deletedTime);
	}

	/**
	 * Writes the version number through setVersionNum; there is no matching getVersion, so read it
	 * back with getVersionNum.
	 */
	public void setVersion(long version) {
		this.history.setVersionNum(version);
	}

	/**
	 * Same value as getTimestamp.
	 */
	@Override
	public DateTime getEventTime() {
		return history.getEventTime();
	}

	@Override
	public void setEventTime(DateTime eventTime) {
		history.setEventTime(eventTime);
	}

	@Override
	public DateTime getAutoEventEndTimestamp() {
		return history.getAutoEventEndTimestamp();
	}

	@Override
	public void setAutoEventEndTimestamp(DateTime autoEventEndTimestamp) {
		history.setAutoEventEndTimestamp(autoEventEndTimestamp);
	}

	@Override
	public int getCertificationCount() {
		return history.getCertificationCount();
	}

	@Override
	public void setCertificationCount(int certificationCount) {
		history.setCertificationCount(certificationCount);
	}

	@Override
	public LocalDate getCertificationDate() {
		return history.getCertificationDate();
	}

	@Override
	public void setCertificationDate(LocalDate certificationDate) {
		history.setCertificationDate(certificationDate);
	}

	@Override
	public List<Long> getCoDriverUserIds() {
		return history.getCoDriverUserIds();
	}

	@Override
	public void setCoDriverUserIds(List<Long> coDriverUserIds) {
		history.setCoDriverUserIds(coDriverUserIds);
	}

	@Override
	public List<String> getCoDriverUsernames() {
		return history.getCoDriverUsernames();
	}

	@Override
	public void setCoDriverUsernames(List<String> coDriverUsernames) {
		history.setCoDriverUsernames(coDriverUsernames);
	}

	@Override
	public int getDataCheck() {
		return history.getDataCheck();
	}

	@Override
	public void setDataCheck(int dataCheck) {
		history.setDataCheck(dataCheck);
	}

	@Override
	public boolean getDiagnosticIndicator() {
		return history.getDiagnosticIndicator();
	}

	@Override
	public void setDiagnosticIndicator(boolean diagnosticIndicator) {
		history.setDiagnosticIndicator(diagnosticIndicator);
	}

	/**
	 * Also reachable as getDistance and setDistance.
	 */
	@Override
	public double getDistanceLastGpsKm() {
		return history.getDistanceLastGpsKm();
	}

	@Override
	public void setDistanceLastGpsKm(double distanceLastGpsKm) {
		history.setDistanceLastGpsKm(distanceLastGpsKm);
	}

	@Override
	public String getEditReasonCode() {
		return history.getEditReasonCode();
	}

	@Override
	public void setEditReasonCode(String editReasonCode) {
		history.setEditReasonCode(editReasonCode);
	}

	@Override
	public Duration getEngineHours() {
		return history.getEngineHours();
	}

	@Override
	public void setEngineHours(Duration engineHours) {
		history.setEngineHours(engineHours);
	}

	@Override
	public Long getEventSequenceIdentifier() {
		return history.getEventSequenceIdentifier();
	}

	@Override
	public void setEventSequenceIdentifier(Long eventSequenceIdentifier) {
		history.setEventSequenceIdentifier(eventSequenceIdentifier);
	}

	/**
	 * Same field as getEndTime and setEndTime.
	 */
	@Override
	public DateTime getEventEndTime() {
		return history.getEventEndTime();
	}

	@Override
	public void setEventEndTime(DateTime eventEndTime) {
		history.setEventEndTime(eventEndTime);
	}

	@Override
	public void setEndHistoryId(long endHistoryId) {
		history.setEndHistoryId(endHistoryId);
	}

	@Override
	public boolean getMalfunctionIndicator() {
		return history.getMalfunctionIndicator();
	}

	@Override
	public void setMalfunctionIndicator(boolean malfunctionIndicator) {
		history.setMalfunctionIndicator(malfunctionIndicator);
	}

	/**
	 * Shared by getAnnotation, getRemark and getNotesText.
	 */
	@Override
	public String getNote() {
		return history.getNote();
	}

	@Override
	public void setNote(String note) {
		history.setNote(note);
	}

	@Override
	public double getOdometerKm() {
		return history.getOdometerKm();
	}

	@Override
	public void setOdometerKm(double odometerKm) {
		history.setOdometerKm(odometerKm);
	}

	/**
	 * Also reachable as getOriginUuid and setOriginUuid.
	 */
	@Override
	public UUID getRelatedUuid() {
		return history.getRelatedUuid();
	}

	@Override
	public void setRelatedUuid(UUID relatedUuid) {
		history.setRelatedUuid(relatedUuid);
	}

	/**
	 * Also reachable as getShipmentNumber and setShipmentNumber.
	 */
	@Override
	public String getShippingDocsManifestNo() {
		return history.getShippingDocsManifestNo();
	}

	@Override
	public void setShippingDocsManifestNo(String shippingDocsManifestNo) {
		history.setShippingDocsManifestNo(shippingDocsManifestNo);
	}

	@Override
	public String getTrailerNumbers() {
		return history.getTrailerNumbers();
	}

	@Override
	public void setTrailerNumbers(String trailerNumbers) {
		history.setTrailerNumbers(trailerNumbers);
	}

	/**
	 * Also reachable as getDriverName and setDriverName.
	 */
	@Override
	public String getUsername() {
		return history.getUsername();
	}

	@Override
	public void setUsername(String username) {
		history.setUsername(username);
	}

	@Override
	public long getUserServerId() {
		return history.getUserServerId();
	}

	@Override
	public void setUserServerId(long userServerId) {
		history.setUserServerId(userServerId);
	}

	/**
	 * Also reachable as getVehicleId and setVehicleId.
	 */
	@Override
	public Long getVehicleAssetId() {
		return history.getVehicleAssetId();
	}

	@Override
	public void setVehicleAssetId(Long vehicleAssetId) {
		history.setVehicleAssetId(vehicleAssetId);
	}

	/**
	 * The value is handed on as a raw string; the wrapper does no JSON parsing or checking.
	 */
	@Override
	public void setIgnoredUserIds(String json) {
		history.setIgnoredUserIds(json);
	}

	@Override
	public String getIgnoredUserIds() {
		return history.getIgnoredUserIds();
	}

	@Override
	public boolean getUseCycleReset() {
		return history.getUseCycleReset();
	}

	@Override
	public void setUseCycleReset(boolean useCycleReset) {
		history.setUseCycleReset(useCycleReset);
	}

	@Override
	public long getChangeRequestedBy() {
		return history.getChangeRequestedBy();
	}

	@Override
	public void setChangeRequestedBy(long changeRequestedBy) {
		history.setChangeRequestedBy(changeRequestedBy);
	}

	@Override
	public String getChangeRequestedByName() {
		return history.getChangeRequestedByName();
	}

	@Override
	public void setChangeRequestedByName(String changeRequestedByName) {
		history.setChangeRequestedByName(changeRequestedByName);
	}

	/**
	 * Also reachable as getDeletedTime and setDeletedTime.
	 */
	@Override
	public DateTime getDeletedAt() {
		return history.getDeletedAt();
	}

	@Override
	public void setDeletedAt(DateTime deletedAt) {
		history.setDeletedAt(deletedAt);
	}

	/**
	 * Also reachable as isEdited and setEdited.
	 */
	@Override
	public boolean getDriverEdit() {
		return history.getDriverEdit();
	}

	@Override
	public void setDriverEdit(boolean edit) {
		history.setDriverEdit(edit);
	}

	/**
	 * Also reachable as getUpdatedTime and setUpdatedTime.
	 */
	@Override
	public DateTime getValidBeginTime() {
		return history.getValidBeginTime();
	}

	@Override
	public void setValidBeginTime(DateTime validBeginTime) {
		history.setValidBeginTime(validBeginTime);
	}

	/**
	 * Also reachable as getSentTime and setSentTime.
	 */
	@Override
	public DateTime getValidEndTime() {
		return history.getValidEndTime();
	}

	@Override
	public void setValidEndTime(DateTime validEndTime) {
		history.setValidEndTime(validEndTime);
	}

	@Override
	public String getOdometerSource() {
		return history.getOdometerSource();
	}

	@Override
	public void setOdometerSource(String odometerSource) {
		history.setOdometerSource(odometerSource);
	}

	@Override
	public double getPhysicalOdometerKm() {
		return history.getPhysicalOdometerKm();
	}

	@Override
	public void setPhysicalOdometerKm(double physicalOdometerKm) {
		history.setPhysicalOdometerKm(physicalOdometerKm);
	}

	@Override
	public double getVbusOdometerKm() {
		return history.getVbusOdometerKm();
	}

	@Override
	public void setVbusOdometerKm(double vbusOdometerKm) {
		history.setVbusOdometerKm(vbusOdometerKm);
	}

	/**
	 * Public and also used by compareTo, so both return the wrapped history's compareTo result for
	 * the same argument.
	 */
	public int compareRecord(IDriverHistory another) {
		return history.compareTo(another);
	}

}
