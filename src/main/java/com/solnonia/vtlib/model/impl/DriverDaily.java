/*
 * Holds one driver's log day and its surrounding data. It records the driver and carrier, the
 * vehicles and trailers used, per-status duty totals, the US and Canadian cycles, cargo type,
 * exception flags and a free-form string field map. Gson reads and writes several fields under the
 * different keys given by their SerializedName annotations. Start and end instants, the first
 * vehicle or trailer, attached trailer names and drive limits are worked out from the stored
 * fields when asked. Ordering looks at log dates only, while equality and hashing cover most
 * stored fields.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.hos.limits.DriveLimits;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IFields;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.util.AssetManager;

import kotlin.collections.CollectionsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public final class DriverDaily extends Model implements IDriverDaily, IFields, Serializable {
   private String androidOsVersion;
   private String androidSoftwareVersion;
   /**
    * Sent as attachedTrailers. When this is null, getAttachedTrailerNames builds the list from
    * listOfTrailersUsed instead.
    */
   @SerializedName("attachedTrailers")
   private List<String> attachedTrailerNames;
   @SerializedName("caOffDutyDeferral")
   private DateTime canOffDutyDeferral;
   /**
    * Defaults to property cargo; together with the chosen cycle it picks the limits that
    * getDriveLimits returns.
    */
   private Cargo cargo = Cargo.PROPERTY;
   private String carrier;
   private String carrierUsDotNumber;
   @SerializedName("certified")
   private boolean isCertified;
   private DateTime certifyTimestamp;
   private String coDriverName;
   /**
    * Sent as cycleCa. Each country has its own default cycle, and setCycle writes a new cycle into
    * just one of these two fields.
    */
   @SerializedName("cycleCa")
   private Cycle cycleCan = Cycle.Can70hr7daysSouth;
   private Cycle cycleUsa = Cycle.US70hr8days;
   private String driverEmail;
   private String driverName;
   private String driverPhone;
   /**
    * Starts as an empty set rather than null, and getExceptions hands out this same set, so
    * callers can add flags to it directly.
    */
   private EnumSet<HosException> exceptions = EnumSet.noneOf(HosException.class);
   private String exceptionRemarks;
   /**
    * Final, so the map object never changes; setFields and setField change its contents, and
    * getFieldMap hands out only a read-only view.
    */
   private final HashMap<String, String> fields = new HashMap<>();
   @SerializedName("timeZone")
   private DateTimeZone homeOfficeTimeZone;
   private String homeTerminalAddress;
   private String iosOsVersion;
   private String iosSoftwareVersion;
   /**
    * No default. compareLogDate and getStartDateTime dereference it, so it has to be set before
    * they are called.
    */
   private LocalDate logDate;
   @SerializedName("manualLog")
   private boolean isManualLog;
   private String mainOfficeAddress;
   /**
    * The driver's exempt status and whether the primary asset was synced when the daily was
    * built; sent with the daily, not kept in the local table.
    */
   private boolean exemptStatus;
   private boolean primaryAssetSynced;
   private boolean useGpsOdometer;
   private String pdfToken;
   /**
    * The certified day's PDF on the device, set when certifying. Not stored or sent.
    */
   private transient String pdfPath;
   private String shippingDocsManifestNo = "";
   private String shippingDocsShipperCommodity = "";
   /**
    * With the default of midnight, the log day runs from the start of logDate to the start of the
    * next date.
    */
   private LocalTime startTimeOfDay = LocalTime.MIDNIGHT;
   @SerializedName("trailerId")
   private List<String> listOfTrailersUsed = new ArrayList<>();
   @SerializedName("vehicleId")
   private List<String> listOfVehiclesUsed = new ArrayList<>();
   /**
    * Per-status duty totals have no default, so each stays null until its setter runs.
    */
   private Duration totalDrivingHours;
   private Duration totalOffDutyHours;
   private Duration totalOnDutyNDHours;
   private Duration totalSleeperHours;
   private Duration totalWaitingAtWellSiteHours;
   @SerializedName("userId")
   private long userServerId;
   @SerializedName("username")
   private String userName = "";

   /**
    * Fluent form for the interface; setCarrier already returns this same object, so the result is
    * passed straight back.
    */
   @Override
   public IDriverDaily withCarrier(String carrier) {
      return this.setCarrier(carrier);
   }

   /**
    * Orders dailies by log date alone. Two dailies for the same date compare as 0 even when equals
    * says they differ.
    */
   @Override
   public int compareTo(IDriverDaily o) {
      return this.compareLogDate((IDriverDaily) o);
   }

   /**
    * Negative when this log date is earlier than the other's, zero when the dates are the same,
    * and positive when it is later.
    */
   public int compareLogDate(IDriverDaily daily) {
      LocalDate logDate = this.logDate;
      return logDate.compareTo(daily.getLogDate());
   }

   @Override
   public String getAndroidOsVersion() {
      return this.androidOsVersion;
   }

   @Override
   public void setAndroidOsVersion(String androidOsVersion) {
      this.androidOsVersion = androidOsVersion;
   }

   @Override
   public String getAndroidSoftwareVersion() {
      return this.androidSoftwareVersion;
   }

   @Override
   public void setAndroidSoftwareVersion(String androidSoftwareVersion) {
      this.androidSoftwareVersion = androidSoftwareVersion;
   }

   /**
    * An explicitly set list wins, even an empty one. Otherwise every name in listOfTrailersUsed is
    * kept except those matching the AssetManager default asset's name, ignoring case. For example,
    * trailers used [T1, the default name, T2] give [T1, T2]. The derived list is built fresh on
    * each call and never stored back into the field.
    */
   @Override
   public List<String> getAttachedTrailerNames() {
      List<String> attachedTrailerNames;
      if(this.attachedTrailerNames != null) {
         attachedTrailerNames = this.attachedTrailerNames;
      } else {
         // Trailers in use, leaving out the "no trailer" placeholder
         Iterable<String> trailersUsed = this.getListOfTrailersUsed();
         Collection<String> trailerNames = new ArrayList<>();
         for (String trailerName : trailersUsed) {
            IAsset trailerNone = AssetManager.defaultAsset;
            // The third argument stays as written. Changing it changes which entries count as the
            // placeholder name.
            if(!StringsKt.equals(trailerName, trailerNone.getName(), true)) {
               trailerNames.add(trailerName);
            }
         }
         attachedTrailerNames = CollectionsKt.toList(trailerNames);
      }
      return attachedTrailerNames;
   }

   /**
    * Setting null makes getAttachedTrailerNames go back to deriving the names from the trailers
    * used.
    */
   @Override
   public void setAttachedTrailerNames(List<String> trailerNames) {
      this.attachedTrailerNames = trailerNames;
   }

   @Override
   public DateTime getCanOffDutyDeferral() {
      return this.canOffDutyDeferral;
   }

   @Override
   public void setCanOffDutyDeferral(DateTime canOffDutyDeferral) {
      this.canOffDutyDeferral = canOffDutyDeferral;
   }

   @Override
   public Cargo getCargo() {
      return this.cargo;
   }

   @Override
   public void setCargo(Cargo cargo) {
      this.cargo = cargo;
   }

   @Override
   public String getCarrier() {
      return this.carrier;
   }

   public DriverDaily setCarrier(String carrier) {
      this.carrier = carrier;
      return this;
   }

   @Override
   public String getCarrierUsDotNumber() {
      return this.carrierUsDotNumber;
   }

   @Override
   public void setCarrierUsDotNumber(String carrierUsDotNumber) {
      this.carrierUsDotNumber = carrierUsDotNumber;
   }

   @Override
   public boolean isCertified() {
      return this.isCertified;
   }

   @Override
   public void setCertified(boolean isCertified) {
      this.isCertified = isCertified;
   }

   @Override
   public DateTime getCertifyTimestamp() {
      return this.certifyTimestamp;
   }

   @Override
   public void setCertifyTimestamp(DateTime certifyTimestamp) {
      this.certifyTimestamp = certifyTimestamp;
   }

   @Override
   public String getCoDriverName() {
      return this.coDriverName;
   }

   @Override
   public void setCoDriverName(String coDriverName) {
      this.coDriverName = coDriverName;
   }

   /**
    * Routes by the country HosExceptionChecks gives for the cycle. A USA cycle replaces cycleUsa,
    * every other result replaces cycleCan, and the other field is left as it was.
    */
   @Override
   public void setCycle(Cycle cycle) {
      if(HosExceptionChecks.toCountry(cycle) == Country.USA) {
         this.setCycleUsa(cycle);
      } else {
         this.setCycleCan(cycle);
      }

   }

   /**
    * Only USA and Canada have branches. Any other Country value throws
    * NoWhenBranchMatchedException, and a null country fails in the enum switch with a
    * NullPointerException.
    */
   @Override
   public Cycle getCycle(Country country) {
      switch(country) {
      case USA:
         return this.cycleUsa;
      case Canada:
         return this.cycleCan;
      default:
         throw new NoWhenBranchMatchedException();
      }
   }

   @Override
   public Cycle getCycleCan() {
      return this.cycleCan;
   }

   @Override
   public void setCycleCan(Cycle cycleCan) {
      this.cycleCan = cycleCan;
   }

   @Override
   public Cycle getCycleUsa() {
      return this.cycleUsa;
   }

   @Override
   public void setCycleUsa(Cycle cycleUsa) {
      this.cycleUsa = cycleUsa;
   }

   /**
    * Unlike getCycle, any country other than USA, null included, falls back to the Canadian cycle
    * instead of throwing. The limits come from DriveLimits.findLimits for that cycle and the
    * current cargo.
    */
   @Override
   public IDriveLimits getDriveLimits(Country country) {
      Cycle cycle = country == Country.USA?this.cycleUsa:this.cycleCan;
      return DriveLimits.findLimits(cycle, this.cargo);
   }

   @Override
   public String getDriverEmail() {
      return this.driverEmail;
   }

   @Override
   public void setDriverEmail(String driverEmail) {
      this.driverEmail = driverEmail;
   }

   @Override
   public String getDriverName() {
      return this.driverName;
   }

   @Override
   public void setDriverName(String driverName) {
      this.driverName = driverName;
   }

   @Override
   public String getDriverPhone() {
      return this.driverPhone;
   }

   @Override
   public void setDriverPhone(String driverPhone) {
      this.driverPhone = driverPhone;
   }

   /**
    * Returns the live set rather than a copy, so the caller's changes show up in this daily and in
    * its equals and hashCode.
    */
   @Override
   public EnumSet<HosException> getExceptions() {
      return this.exceptions;
   }

   @Override
   public void setExceptions(EnumSet<HosException> exceptions) {
      this.exceptions = exceptions;
   }

   @Override
   public String getExceptionRemarks() {
      return this.exceptionRemarks;
   }

   @Override
   public void setExceptionRemarks(String exceptionRemarks) {
      this.exceptionRemarks = exceptionRemarks;
   }

   /**
    * Copies entries into the existing map rather than adopting the argument. The identity check
    * matters: passing the map this object already holds would otherwise clear it before copying
    * from it, leaving it empty. A null argument just empties the map.
    */
   public IFields setFields(Map<String, String> fields) {
      if(this.fields == fields) {
         return this;
      } else {
         this.fields.clear();

         if(fields != null) {
            this.fields.putAll(fields);
         }

         return this;
      }
   }

   /**
    * The view is backed by the live map, so later setField or setFields calls show through it, but
    * callers cannot write to it.
    */
   @Override
   public Map<String, String> getFieldMap() {
      return Collections.unmodifiableMap(this.fields);
   }

   /**
    * Adds or replaces one entry; a name already present has its earlier value overwritten.
    */
   @Override
   public IFields setField(String name, String value) {
      this.fields.put(name, value);
      return this;
   }

   @Override
   public DateTimeZone getHomeOfficeTimeZone() {
      return this.homeOfficeTimeZone;
   }

   @Override
   public void setHomeOfficeTimeZone(DateTimeZone homeOfficeTimeZone) {
      this.homeOfficeTimeZone = homeOfficeTimeZone;
   }

   @Override
   public String getHomeTerminalAddress() {
      return this.homeTerminalAddress;
   }

   @Override
   public void setHomeTerminalAddress(String homeTerminalAddress) {
      this.homeTerminalAddress = homeTerminalAddress;
   }

   @Override
   public String getIosOsVersion() {
      return this.iosOsVersion;
   }

   public void setIosOsVersion(String iosOsVersion) {
      this.iosOsVersion = iosOsVersion;
   }

   @Override
   public String getIosSoftwareVersion() {
      return this.iosSoftwareVersion;
   }

   public void setIosSoftwareVersion(String iosSoftwareVersion) {
      this.iosSoftwareVersion = iosSoftwareVersion;
   }

   @Override
   public LocalDate getLogDate() {
      return this.logDate;
   }

   @Override
   public void setLogDate(LocalDate logDate) {
      this.logDate = logDate;
   }

   @Override
   public String getMainOfficeAddress() {
      return this.mainOfficeAddress;
   }

   @Override
   public void setMainOfficeAddress(String mainOfficeAddress) {
      this.mainOfficeAddress = mainOfficeAddress;
   }

   @Override
   public void setExemptStatus(boolean exemptStatus) {
      this.exemptStatus = exemptStatus;
   }

   @Override
   public void setPrimaryAssetSynced(boolean primaryAssetSynced) {
      this.primaryAssetSynced = primaryAssetSynced;
   }

   @Override
   public boolean isManualLog() {
      return this.isManualLog;
   }

   public void setManualLog(boolean manualLog) {
      this.isManualLog = manualLog;
   }

   @Override
   public List<String> getListOfTrailersUsed() {
      return this.listOfTrailersUsed;
   }

   @Override
   public void setListOfTrailersUsed(List<String> listOfTrailersUsed) {
      this.listOfTrailersUsed = listOfTrailersUsed;
   }

   @Override
   public List<String> getListOfVehiclesUsed() {
      return this.listOfVehiclesUsed;
   }

   @Override
   public void setListOfVehiclesUsed(List<String> listOfVehiclesUsed) {
      this.listOfVehiclesUsed = listOfVehiclesUsed;
   }

   @Override
   public boolean isUseGpsOdometer() {
      return this.useGpsOdometer;
   }

   @Override
   public void setUseGpsOdometer(boolean useGpsOdometer) {
      this.useGpsOdometer = useGpsOdometer;
   }

   @Override
   public String getPdfToken() {
      return this.pdfToken;
   }

   @Override
   public void setPdfToken(String pdfToken) {
      this.pdfToken = pdfToken;
   }

   @Override
   public String getPdfPath() {
      return this.pdfPath;
   }

   @Override
   public void setPdfPath(String pdfPath) {
      this.pdfPath = pdfPath;
   }

   @Override
   public String getShippingDocsShipperCommodity() {
      return this.shippingDocsShipperCommodity;
   }

   @Override
   public void setShippingDocsShipperCommodity(String shippingDocsShipperCommodity) {
      this.shippingDocsShipperCommodity = shippingDocsShipperCommodity;
   }

   @Override
   public String getShippingDocsManifestNo() {
      return this.shippingDocsManifestNo;
   }

   @Override
   public void setShippingDocsManifestNo(String shippingDocsManifest) {
      this.shippingDocsManifestNo = shippingDocsManifest;
   }

   @Override
   public LocalTime getStartTimeOfDay() {
      return this.startTimeOfDay;
   }

   @Override
   public void setStartTimeOfDay(LocalTime localTime) {
      this.startTimeOfDay = localTime;
   }

   /**
    * Joins logDate and startTimeOfDay by taking midnight of logDate in the JVM default time zone
    * and adding the start time's milliseconds of day. A 04:00 start adds 14,400,000 ms, giving
    * 04:00 on the log date. homeOfficeTimeZone plays no part here.
    */
   @Override
   public DateTime getStartDateTime() {
      LocalTime startTimeOfDay = this.startTimeOfDay;
      int millisOfDay = startTimeOfDay.getMillisOfDay();
      LocalDate date = this.getLogDate();

      return date.toDateTimeAtStartOfDay().plusMillis(millisOfDay);
   }

   /**
    * First trailer used, or an empty string when the list is empty.
    */
   @Override
   public String getTrailerId() {
      return this.listOfTrailersUsed.size() > 0?this.listOfTrailersUsed.get(0):"";
   }

   @Override
   public Duration getTotalDrivingHours() {
      return this.totalDrivingHours;
   }

   @Override
   public void setTotalDrivingHours(Duration totalDrivingHours) {
      this.totalDrivingHours = totalDrivingHours;
   }

   @Override
   public Duration getTotalOnDutyNDHours() {
      return this.totalOnDutyNDHours;
   }

   @Override
   public void setTotalOnDutyNDHours(Duration totalOnDutyNDHours) {
      this.totalOnDutyNDHours = totalOnDutyNDHours;
   }

   @Override
   public Duration getTotalSleeperHours() {
      return this.totalSleeperHours;
   }

   @Override
   public void setTotalSleeperHours(Duration totalSleeperHours) {
      this.totalSleeperHours = totalSleeperHours;
   }

   @Override
   public Duration getTotalWaitingAtWellSiteHours() {
      return this.totalWaitingAtWellSiteHours;
   }

   @Override
   public void setTotalWaitingAtWellSiteHours(Duration totalWaitingAtWellSiteHours) {
      this.totalWaitingAtWellSiteHours = totalWaitingAtWellSiteHours;
   }

   @Override
   public Duration getTotalOffDutyHours() {
      return this.totalOffDutyHours;
   }

   @Override
   public void setTotalOffDutyHours(Duration totalOffDutyHours) {
      this.totalOffDutyHours = totalOffDutyHours;
   }

   /**
    * First vehicle used, or an empty string when the list is empty.
    */
   @Override
   public String getVehicleId() {
      return this.listOfVehiclesUsed.size() > 0?this.listOfVehiclesUsed.get(0):"";
   }

   @Override
   public long getUserServerId() {
      return this.userServerId;
   }

   @Override
   public void setUserServerId(long userServerId) {
      this.userServerId = userServerId;
   }

   @Override
   public String getUserName() {
      return this.userName;
   }

   @Override
   public void setUserName(String userName) {
      this.userName = userName;
   }

   /**
    * The log day ends one day after it starts.
    */
   @Override
   public DateTime getEndTime() {
      // Adds one calendar day rather than 24 hours, so across a daylight-saving change the span
      // from start to end can be 23 or 25 hours.
      return this.getStartDateTime().plusDays(1);
   }

   /**
    * A carrier counts as selected once its name is set and not empty.
    */
   @Override
   public boolean hasSelectedCarrier() {
      return this.carrier != null && !this.carrier.isEmpty();
   }

   /**
    * True only when today's date in the JVM default zone equals logDate and the current time of
    * day is at or past startTimeOfDay. With a 06:00 start, 05:59 on the log date gives false and
    * 06:00 gives true. Any time on the next calendar date gives false, including the hours before
    * getEndTime.
    */
   @Override
   public boolean isCurrentLog() {
      LocalDate today = LocalDate.now();
      if(today.isEqual(this.logDate)) {
         LocalTime now = LocalTime.now();
         LocalTime startTimeOfDay = this.getStartTimeOfDay();
         if(!now.isBefore(startTimeOfDay)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Built from the same fields that equals compares, so equal dailies hash alike. The field map,
    * exemptStatus, primaryAssetSynced and pdfPath are left out of both.
    */
   @Override
   public int hashCode() {
      return (new HashCodeBuilder(17, 31))
         .append(this.androidOsVersion)
         .append(this.androidSoftwareVersion)
         .append(this.attachedTrailerNames)
         .append(this.canOffDutyDeferral)
         .append(this.carrier)
         .append(this.carrierUsDotNumber)
         .append(this.isCertified)
         .append(this.certifyTimestamp)
         .append(this.coDriverName)
         .append(this.cycleCan)
         .append(this.cycleUsa)
         .append(this.cargo)
         .append(this.driverEmail)
         .append(this.driverName)
         .append(this.driverPhone)
         .append(this.exceptions)
         .append(this.exceptionRemarks)
         .append(this.homeOfficeTimeZone)
         .append(this.homeTerminalAddress)
         .append(this.iosOsVersion)
         .append(this.iosSoftwareVersion)
         .append(this.logDate)
         .append(this.isManualLog)
         .append(this.mainOfficeAddress)
         .append(this.useGpsOdometer)
         .append(this.pdfToken)
         .append(this.shippingDocsManifestNo)
         .append(this.shippingDocsShipperCommodity)
         .append(this.startTimeOfDay)
         .append(this.listOfTrailersUsed)
         .append(this.listOfVehiclesUsed)
         .append(this.totalDrivingHours)
         .append(this.totalOffDutyHours)
         .append(this.totalOnDutyNDHours)
         .append(this.totalSleeperHours)
         .append(this.totalWaitingAtWellSiteHours)
         .append(this.userServerId)
         .append(this.userName)
         .toHashCode();
   }

   /**
    * Any object that is not a DriverDaily, null included, is unequal. Otherwise the fields are
    * compared one by one, with lists and the exception set compared by their own equals.
    */
   @Override
   public boolean equals(Object o) {
      if(!(o instanceof DriverDaily)) {
         return false;
      } else if(o == this) {
         return true;
      } else {
         DriverDaily d = (DriverDaily)o;
         EqualsBuilder builder = (new EqualsBuilder())
            .append(this.androidOsVersion, d.androidOsVersion)
            .append(this.androidSoftwareVersion, d.androidSoftwareVersion)
            .append(this.attachedTrailerNames, d.attachedTrailerNames)
            .append(this.canOffDutyDeferral, d.canOffDutyDeferral)
            .append(this.carrier, d.carrier)
            .append(this.carrierUsDotNumber, d.carrierUsDotNumber)
            .append(this.isCertified, d.isCertified)
            .append(this.certifyTimestamp, d.certifyTimestamp)
            .append(this.coDriverName, d.coDriverName)
            .append(this.cycleCan, d.cycleCan)
            .append(this.cycleUsa, d.cycleUsa)
            .append(this.cargo, d.cargo)
            .append(this.driverEmail, d.driverEmail)
            .append(this.driverName, d.driverName)
            .append(this.driverPhone, d.driverPhone)
            .append(this.exceptions, d.exceptions)
            .append(this.exceptionRemarks, d.exceptionRemarks)
            .append(this.homeOfficeTimeZone, d.homeOfficeTimeZone)
            .append(this.homeTerminalAddress, d.homeTerminalAddress)
            .append(this.iosOsVersion, d.iosOsVersion)
            .append(this.iosSoftwareVersion, d.iosSoftwareVersion)
            .append(this.logDate, d.logDate)
            .append(this.mainOfficeAddress, d.mainOfficeAddress)
            .append(this.isManualLog, d.isManualLog)
            .append(this.pdfToken, d.pdfToken)
            .append(this.shippingDocsManifestNo, d.shippingDocsManifestNo)
            .append(this.shippingDocsShipperCommodity, d.shippingDocsShipperCommodity)
            .append(this.startTimeOfDay, d.startTimeOfDay)
            .append(this.listOfTrailersUsed, d.listOfTrailersUsed)
            .append(this.listOfVehiclesUsed, d.listOfVehiclesUsed)
            .append(this.totalDrivingHours, d.totalDrivingHours)
            .append(this.totalOffDutyHours, d.totalOffDutyHours)
            .append(this.totalOnDutyNDHours, d.totalOnDutyNDHours)
            .append(this.totalSleeperHours, d.totalSleeperHours)
            .append(this.totalWaitingAtWellSiteHours, d.totalWaitingAtWellSiteHours)
            .append(this.useGpsOdometer, d.useGpsOdometer)
            .append(this.userServerId, d.userServerId)
            .append(this.userName, d.userName);
         return builder.build();
      }
   }

   @Override
   public boolean isEqualTo(Object o) {
      return !this.equals(o);
   }
}
