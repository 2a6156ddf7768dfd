/*
 * Describes one driver's daily log: its date and start time, carrier and office details, cycle and
 * cargo settings, duty-status totals, app versions and certification state. Logs order among
 * themselves through Comparable, and they also carry the IModel sync ids and the IFields map. Rule
 * limits come from getDriveLimits, which, like getCycle, takes a Country, so one daily can give
 * different limits per country.
 */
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

public interface IDriverDaily extends IFields, IModel, Serializable, Comparable<IDriverDaily> {
    // Methods

    boolean isCertified();

    /**
     * getCycle chooses by Country. getCycleCan and getCycleUsa read per-country values with their
     * own setters, while setCycle takes no country at all.
     */
    Cycle getCycle(Country country);
    void setCargo(Cargo cargo);
    void setCycle(Cycle cycle);
    /**
     * Exceptions are held as an EnumSet of HosException, so each exception appears at most once
     * and iterates in enum order.
     */
    void setExceptions(EnumSet<HosException> exceptions);
    /**
     * Certification is kept as a boolean flag plus a separate certify timestamp, and each is set
     * through its own setter.
     */
    void setCertified(boolean isCertified);
    IDriveLimits getDriveLimits(Country country);
    String getVehicleId();
    Cargo getCargo();
    EnumSet<HosException> getExceptions();
    String getCarrier();
    String getCoDriverName();
    /**
     * Unlike the void setters around it, withCarrier returns an IDriverDaily.
     */
    IDriverDaily withCarrier(String carrier);
    String getAndroidOsVersion();
    void setAndroidOsVersion(String androidOsVersion);
    String getAndroidSoftwareVersion();
    void setAndroidSoftwareVersion(String androidSoftwareVersion);
    List<String> getAttachedTrailerNames();
    void setAttachedTrailerNames(List<String> trailerNames);
    DateTime getCanOffDutyDeferral();
    void setCanOffDutyDeferral(DateTime canOffDutyDeferral);
    String getCarrierUsDotNumber();
    void setCarrierUsDotNumber(String carrierUsDotNumber);
    DateTime getCertifyTimestamp();
    void setCertifyTimestamp(DateTime certifyTimestamp);
    void setCoDriverName(String coDriverName);
    Cycle getCycleCan();
    void setCycleCan(Cycle cycleCan);
    Cycle getCycleUsa();
    void setCycleUsa(Cycle cycleUsa);
    String getDriverEmail();
    void setDriverEmail(String driverEmail);
    String getDriverName();
    void setDriverName(String driverName);
    String getDriverPhone();
    void setDriverPhone(String driverPhone);
    String getExceptionRemarks();
    void setExceptionRemarks(String exceptionRemarks);
    DateTimeZone getHomeOfficeTimeZone();
    void setHomeOfficeTimeZone(DateTimeZone homeOfficeTimeZone);
    String getHomeTerminalAddress();
    void setHomeTerminalAddress(String homeTerminalAddress);
    String getIosOsVersion();
    String getIosSoftwareVersion();
    LocalDate getLogDate();
    void setLogDate(LocalDate logDate);
    String getMainOfficeAddress();
    void setMainOfficeAddress(String mainOfficeAddress);
    boolean isManualLog();
    List<String> getListOfTrailersUsed();
    void setListOfTrailersUsed(List<String> listOfTrailersUsed);
    List<String> getListOfVehiclesUsed();
    void setListOfVehiclesUsed(List<String> listOfVehiclesUsed);
    boolean isUseGpsOdometer();
    void setUseGpsOdometer(boolean useGpsOdometer);
    String getPdfToken();
    void setPdfToken(String pdfToken);
    String getPdfPath();
    void setPdfPath(String pdfPath);
    String getShippingDocsShipperCommodity();
    void setShippingDocsShipperCommodity(String shippingDocsShipperCommodity);
    String getShippingDocsManifestNo();
    void setShippingDocsManifestNo(String shippingDocsManifest);
    /**
     * The start time of day is a zone-less LocalTime, and the home office zone is a separate
     * DateTimeZone. getStartDateTime returns a zoned DateTime and has no setter here.
     */
    LocalTime getStartTimeOfDay();
    void setStartTimeOfDay(LocalTime localTime);
    DateTime getStartDateTime();
    String getTrailerId();
    /**
     * Each duty-status total is a Joda Duration with its own getter and setter. Nothing here ties
     * the totals to one another.
     */
    Duration getTotalDrivingHours();
    void setTotalDrivingHours(Duration totalDrivingHours);
    Duration getTotalOnDutyNDHours();
    void setTotalOnDutyNDHours(Duration totalOnDutyNDHours);
    Duration getTotalSleeperHours();
    void setTotalSleeperHours(Duration totalSleeperHours);
    Duration getTotalWaitingAtWellSiteHours();
    void setTotalWaitingAtWellSiteHours(Duration totalWaitingAtWellSiteHours);
    Duration getTotalOffDutyHours();
    void setTotalOffDutyHours(Duration totalOffDutyHours);
    /**
     * The user server id is a primitive long, so it can never be null and has no unset value of
     * its own.
     */
    long getUserServerId();
    void setUserServerId(long userServerId);
    String getUserName();
    void setUserName(String userName);
    /**
     * isCurrentLog, getEndTime and hasSelectedCarrier have no setters in this interface, so their
     * values come from the implementation.
     */
    boolean isCurrentLog();
    DateTime getEndTime();
    boolean hasSelectedCarrier();

    /**
     * setExemptStatus and setPrimaryAssetSynced have no matching getters declared here.
     */
    void setExemptStatus(boolean exemptStatus);

    void setPrimaryAssetSynced(boolean primaryAssetSynced);
}
