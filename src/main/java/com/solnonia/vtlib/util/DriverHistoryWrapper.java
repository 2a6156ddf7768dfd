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
     * All state lives in this wrapped record. Setters called through the wrapper change it, so
     * anyone else holding the same record sees those changes.
     */
    private IDriverHistory history;

    /**
     * The argument is stored without a null check. If it is null, every later call throws
     * NullPointerException.
     */
    public DriverHistoryWrapper(IDriverHistory originalHistoryObject) {
        this.history = originalHistoryObject;
    }

    /**
     * Returns the wrapped object itself, not a copy. Changes made through it are seen by this
     * wrapper too.
     */
    public IDriverHistory getHistory() {
        return history;
    }

    /**
     * Ordering comes from the wrapped record's compareTo, reached through compareRecord.
     */
    @Override
	public int compareTo(Object another) {
		// The cast throws ClassCastException when the argument is not an IDriverHistory.
		return compareRecord((IDriverHistory) another);
	}

	/**
	 * Delegates separately from getCreatedMillis. This class keeps no link between the two values,
	 * so any relation between them comes from the wrapped record.
	 */
	@Override
	public long getCreatedAt() {
		return history.getCreatedAt();
	}

	@Override
	public void setCreatedAt(long createdMillis) {
		history.setCreatedAt(createdMillis);
	}

	@Override
	public DateTime getSyncedAt() {
		return history.getSyncedAt();
	}

	@Override
	public void setSyncedAt(DateTime date) {
		history.setSyncedAt(date);
	}

	@Override
	public long getUpdatedAt() {
		return history.getUpdatedAt();
	}

	@Override
	public void setUpdatedAt(long date) {
		history.setUpdatedAt(date);
	}

	@Override
	public RestState getRestStateValue() {
		return history.getRestStateValue();
	}

	@Override
	public void setRestState(RestState restState) {
		history.setRestState(restState);
	}

	/**
	 * The argument is passed on unchanged. Another wrapper is not unwrapped first, so the wrapped
	 * record compares itself against the wrapper object.
	 */
	@Override
	public boolean isEqualTo(Object another) {
		return history.isEqualTo(another);
	}

	@Override
	public DateTime getTimestamp() {
		return history.getEventTime();
	}

	@Override
	public void setTimestamp(DateTime date) {
		history.setEventTime(date);
	}

	@Override
	public int getSequence() {
		return history.getSequence();
	}

	@Override
	public void setSequence(int sequence) {
		history.setSequence(sequence);
	}

	@Override
	public LocalDate getLogDate() {
		return history.getLogDate();
	}

	@Override
	public void setLogDate(LocalDate date) {
		history.setLogDate(date);
	}

	/**
	 * The list comes straight from the wrapped record, and this class makes no copy of it.
	 */
	@Override
	public List<Long> getEventIds() {
		return history.getEventIds();
	}

	@Override
	public void setEventIds(List<Long> eventIds) {
		history.setEventIds(eventIds);
	}

	/**
	 * As with the event ids, the notes list is returned as the wrapped record gives it.
	 */
	@Override
	public List<String> getNotes() {
		return history.getNotes();
	}

	@Override
	public void setNotes(List<String> notes) {
		history.setNotes(notes);
	}

	@Override
	public int getCount() {
		return history.getCount();
	}

	@Override
	public void setCount(int count) {
		history.setCount(count);
	}

	@Override
	public boolean isActive() {
		return history.isActive();
	}

	@Override
	public void setActive(boolean active) {
		history.setActive(active);
	}

	@Override
	public double getLatitude() {
		return history.getLatitude();
	}

	@Override
	public void setLatitude(double latitude) {
		history.setLatitude(latitude);
	}

	@Override
	public Long getVehicleId() {
		return history.getVehicleAssetId();
	}

	@Override
	public void setVehicleId(Long vehicleId) {
		history.setVehicleId(vehicleId);
	}

	@Override
	public Duration getDuration() {
		return history.getDuration();
	}

	@Override
	public void setDuration(Duration duration) {
		history.setDuration(duration);
	}

	@Override
	public DateTime getEndTime() {
		return history.getEventEndTime();
	}

	@Override
	public void setEndTime(DateTime date) {
		history.setEndTime(date);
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

	@Override
	public String getAnnotation() {
		return history.getNote();
	}

	@Override
	public void setAnnotation(String annotation) {
		history.setNote(annotation);
	}

	@Override
	public double getDistance() {
		return history.getDistance();
	}

	@Override
	public void setDistance(double distance) {
		history.setDistance(distance);
	}

	@Override
	public double getLongitude() {
		return history.getLongitude();
	}

	@Override
	public void setLongitude(double longitude) {
		history.setLongitude(longitude);
	}

	@Override
	public boolean isCertified() {
		return history.isCertified();
	}

	@Override
	public void setCertified(boolean certified) {
		history.setCertified(certified);
	}

	@Override
	public String getRemark() {
		return history.getNote();
	}

	@Override
	public void setRemark(String remark) {
		history.setNote(remark);
	}

	@Override
	public double getSpeed() {
		return history.getSpeed();
	}

	@Override
	public void setSpeed(double speed) {
		history.setSpeed(speed);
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

	@Override
	public String getShipmentNumber() {
		return history.getShipmentNumber();
	}

	@Override
	public void setShipmentNumber(String shipmentNumber) {
		history.setShipmentNumber(shipmentNumber);
	}

	@Override
	public long getRowId() {
		return history.getCreatedAt();
	}

	@Override
	public void setRowId(long rowId) {
		history.setCreatedAt(rowId);
	}

	@Override
	public String getDriverName() {
		return history.getDriverName();
	}

	@Override
	public void setDriverName(String driverName) {
		history.setDriverName(driverName);
	}

	@Override
	public Long getCoDriverId() {
		return history.getCoDriverId();
	}

	@Override
	public void setCoDriverId(Long coDriverId) {
		history.setCoDriverId(coDriverId);
	}

	@Override
	public long getDeletedAt() {
		return history.getDeletedAt();
	}

	@Override
	public void setDeletedAt(long deletedAt) {
		history.setDeletedAt(deletedAt);
	}

	@Override
	public String getVin() {
		return history.getVin();
	}

	@Override
	public void setVin(String vin) {
		history.setVin(vin);
	}

	@Override
	public void setTractorNumber(String tractorNumber) {
		history.setTractorNumber(tractorNumber);
	}

	@Override
	public String getTractorNumber() {
		return history.getTractorNumber();
	}

	@Override
	public String getCarrierName() {
		return history.getCarrierName();
	}

	@Override
	public void setCarrierName(String carrierName) {
		history.setCarrierName(carrierName);
	}

	/**
	 * Deprecated members are still forwarded because the interface declares them.
	 */
	@Override
	@Deprecated
	public boolean isLegacy() {
		return history.isLegacy();
	}

	@Override
	@Deprecated
	public void setLegacy(boolean legacy) {
		history.setLegacy(legacy);
	}

	@Override
	public long getCreatedMillis() {
		return history.getCreatedMillis();
	}

	@Override
	public void setCreatedMillis(long createdMillis) {
		history.setCreatedMillis(createdMillis);
	}

	@Override
	public String getNotesText() {
		return history.getNote();
	}

	@Override
	public void setNotesText(String notesText) {
		history.setNote(notesText);
	}

	@Override
	public DateTime getCreatedTime() {
		return history.getCreatedTime();
	}

	@Override
	public void setCreatedTime(DateTime createdTime) {
		history.setCreatedTime(createdTime);
	}

	@Override
	public boolean isEdited() {
		return history.isEdited();
	}

	@Override
	public void setEdited(boolean edited) {
		history.setEdited(edited);
	}

	@Override
	public UUID getOriginUuid() {
		return history.getOriginUuid();
	}

	@Override
	public void setOriginUuid(UUID originUuid) {
		history.setOriginUuid(originUuid);
	}

	@Override
	public DateTime getUpdatedTime() {
		return history.getUpdatedTime();
	}

	@Override
	public void setUpdatedTime(DateTime updatedTime) {
		history.setUpdatedTime(updatedTime);
	}

	@Override
	public DateTime getSentTime() {
		return history.getSentTime();
	}

	@Override
	public void setSentTime(DateTime sentTime) {
		history.setSentTime(sentTime);
	}

	@Override
	public String getSignature() {
		return history.getSignature();
	}

	@Override
	public void setSignature(String signature) {
		history.setSignature(signature);
	}

	@Override
	public double getAccuracy() {
		return history.getAccuracy();
	}

	@Override
	public void setAccuracy(double accuracy) {
		history.setAccuracy(accuracy);
	}

	@Override
	public double getHeading() {
		return history.getHeading();
	}

	@Override
	public void setHeading(double heading) {
		history.setHeading(heading);
	}

	@Override
	public DateTime getDeletedTime() {
		return history.getDeletedTime();
	}

	@Override
	public void setDeletedTime(DateTime deletedTime) {
		history.setDeletedTime(deletedTime);
	}

	@Override
	public void setVersion(long version) {
		this.history.setDeletedAt(version);
	}

	/**
	 * The argument goes to the wrapped record as is. A wrapper passed here is compared as a
	 * wrapper, not as the record inside it.
	 */
	public int compareRecord(IDriverHistory another) {
		return history.compareTo(another);
	}

}
