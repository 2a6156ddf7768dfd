package com.solnonia.model;

import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Dailies are Comparable, so they can be sorted. The ordering itself is defined by
 * implementations.
 */
public interface IDriverDaily extends IFields, IModel, Serializable, Comparable<IDriverDaily> {
    // Methods
    String getShipmentNumber();
    String getVehicleNumber();
    String getTrailerNumber();

    LocalTime getShiftStart();
    DateTime getFirstOnDutyTime();
    String getLocation();

    Duration getDriveTime();
    Duration getOnDutyTime();
    Duration getOffDutyTime();
    Duration getSleeperTime();
    Duration getPersonalConveyanceTime();

    String getNotes();
    boolean isCertified();
    long getOdometer();
    String getRemarks();
    boolean isExempt();

    /**
     * Cycle and drive limits take a Country, so one daily can give different values for each
     * country.
     */
    Cycle getCycleFor(Country country);
    String getDriverId();
    void setOdometer(long odometer);
    void setCargo(Cargo cargo);
    void setCycle(Cycle cycle);
    void setDriverId(String driverId);
    void setExceptions(EnumSet<HosException> exceptions);
    /**
     * setDocuments takes document ids. Display names are held through setDocumentNames, and
     * deprecated legacy documents through their own pair.
     */
    void setDocuments(List<String> documentIds);
    void setFirstOnDutyTime(DateTime time);
    void setTimeZone(DateTimeZone timeZone);
    void setDriveTime(Duration driveTime);
    void setDate(LocalDate date);
    void setShiftStart(LocalTime shiftStart);
    void setCertified(boolean isCertified);
    IDriveLimits getDriveLimitsFor(Country country);
    String getVehicleId();
    /**
     * Three cycle slots exist: cycle, home cycle and override. Only cycle and home cycle can also
     * be set by name.
     */
    void setHomeCycle(Cycle cycle);
    void setVehicleId(String vehicleId);
    @Deprecated void setLegacyDocuments(List<String> documents);
    void setEndTime(DateTime endTime);
    void setOnDutyTime(Duration onDutyTime);
    void setExempt(boolean isExempt);
    /**
     * Unlike the void setters here, setCoDriverId returns the daily, so it alone can begin a chain
     * of calls.
     */
    IDriverDaily setCoDriverId(String coDriverId);
    List<String> getDocuments();
    void setCycleOverride(Cycle cycle);
    void setDocumentNames(List<String> names);
    void setOffDutyTime(Duration offDutyTime);
    DateTime getStartTime();
    void setLocation(String location);
    void setSleeperTime(Duration sleeperTime);
    String getCoDriverId();
    void setNotes(String notes);
    void setPersonalConveyanceTime(Duration duration);
    String getTimeZoneId();
    void setTrailerNumber(String trailerNumber);
    Cargo getCargo();
    void setRemarks(String remarks);
    void setCertifierName(String certifierName);
    boolean isLocked();
    DateTime getEndTime();
    void setShipmentNumber(String shipmentNumber);
    String getLabel();
    void setLabel(String label);
    Cycle getCycle();
    void setCycleName(String name);
    Cycle getHomeCycle();
    void setHomeCycleName(String name);
    String getCertifier();
    void setCertifier(String certifier);
    String getExtraNotes();
    void setExtraNotes(String extraNotes);
    String getSignature();
    void setSignature(String signature);
    EnumSet<HosException> getExceptions();
    String getTimeZoneName();
    DateTimeZone getTimeZone();
    String getCompany();
    String getCarrier();
    String getDepot();
    LocalDate getDate();
    boolean isDirty();
    @Deprecated List<String> getLegacyDocuments();
    List<String> getDocumentNames();
    String getCoDriverName();
}
