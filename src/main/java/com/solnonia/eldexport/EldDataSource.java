/*
 * Holds the values the ELD output file is written from, gathered through the nested Builder. Each
 * builder setter stores one value and returns the builder for chaining. build() hands the builder
 * to the private constructor, which takes each value across. Some setters fill a field with a
 * different name, such as carrierUsdotNumber into usdotNumber, cycleDays into multiDayBasis and
 * driverHistories into unidentifiedRecords. Getters return the stored values unchanged; strings
 * and times left unset stay null, and collections left unset are empty lists.
 */
package com.solnonia.eldexport;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Everything the ELD output file is written from: the driver, carrier, vehicles, the driver's
 * records and the unidentified records. The record lists are copies, so the writer may sort them.
 */
public class EldDataSource {

    private final String carrierName;
    private final String usdotNumber;
    private final String powerUnitNumber;
    private final String vin;
    private final DateTime currentDateTime;
    private final String driverLastName;
    private final String driverNameSuffix;
    private final String driverFirstName;
    private final String driverUsername;
    private final String licenseState;
    private final String licenseNumber;
    private final DateTimeZone timeZone;
    private final String authenticationValue;
    private final String eldIdentifier;
    private final String registrationId;
    private final Collection<IAsset> assets;
    private final boolean exemptDriverConfiguration;
    private final String outputFileComment;
    private final String multiDayBasis;
    private final DateTime periodStartTime;
    private final String shippingDocumentNumber;
    private final List<String> trailerNumbers;
    private final List<IDriverHos> driverRecords;
    private final List<IDriverHistory> unidentifiedRecords;
    private final Collection<IUser> users;
    private final String fileNameSuffix;

    private EldDataSource(Builder b) {
        carrierName = b.carrierName;
        usdotNumber = b.usdotNumber;
        powerUnitNumber = b.powerUnitNumber;
        vin = b.vin;
        currentDateTime = b.currentDateTime;
        driverLastName = b.driverLastName;
        // No builder setter feeds this field, so getDriverNameSuffix always returns null;
        // getFileNameSuffix likewise, given the assignment further down.
        driverNameSuffix = null;
        driverFirstName = b.driverFirstName;
        driverUsername = b.driverUsername;
        licenseState = b.licenseState;
        licenseNumber = b.licenseNumber;
        timeZone = b.timeZone;
        authenticationValue = b.authenticationValue;
        eldIdentifier = b.eldIdentifier;
        registrationId = b.registrationId;
        // Assets, trailer numbers and users keep the caller's collection references, so a caller
        // changing those collections after build() changes what the getters return.
        assets = b.assets;
        exemptDriverConfiguration = b.exemptDriverConfiguration;
        outputFileComment = b.outputFileComment;
        multiDayBasis = b.multiDayBasis;
        periodStartTime = b.periodStartTime;
        shippingDocumentNumber = b.shippingDocumentNumber;
        trailerNumbers = b.trailerNumbers;
        // The copy is shallow: the list is new but the record objects are shared with the caller.
        // new ArrayList throws NullPointerException if hosRecords or driverHistories was given
        // null, so build() fails in that case.
        driverRecords = new ArrayList<>(b.driverRecords);
        unidentifiedRecords = new ArrayList<>(b.unidentifiedRecords);
        users = b.users;
        fileNameSuffix = null;
    }

    public String getCarrierName() { return carrierName; }
    public String getUsdotNumber() { return usdotNumber; }
    public String getPowerUnitNumber() { return powerUnitNumber; }
    public String getVin() { return vin; }
    public DateTime getCurrentDateTime() { return currentDateTime; }
    public String getDriverLastName() { return driverLastName; }
    public String getDriverNameSuffix() { return driverNameSuffix; }
    public String getDriverFirstName() { return driverFirstName; }
    public String getDriverUsername() { return driverUsername; }
    public String getLicenseState() { return licenseState; }
    public String getLicenseNumber() { return licenseNumber; }
    public DateTimeZone getTimeZone() { return timeZone; }
    public String getAuthenticationValue() { return authenticationValue; }
    public String getEldIdentifier() { return eldIdentifier; }
    public String getRegistrationId() { return registrationId; }
    public Collection<IAsset> getAssets() { return assets; }
    /**
     * False unless exemptDriver(true) was called, since a boolean field defaults to false.
     */
    public boolean getExemptDriverConfiguration() { return exemptDriverConfiguration; }
    public String getOutputFileComment() { return outputFileComment; }
    public String getMultiDayBasis() { return multiDayBasis; }
    public DateTime getPeriodStartTime() { return periodStartTime; }
    public String getShippingDocumentNumber() { return shippingDocumentNumber; }
    public List<String> getTrailerNumbers() { return trailerNumbers; }
    /**
     * This is the constructor's own list, so sorting or editing it through this getter changes
     * what later callers see.
     */
    public List<IDriverHos> getDriverRecords() { return driverRecords; }
    public List<IDriverHistory> getUnidentifiedRecords() { return unidentifiedRecords; }
    public Collection<IUser> getUsers() { return users; }
    public String getFileNameSuffix() { return fileNameSuffix; }

    /**
     * Setters may be called in any order and more than once; the last value wins. The builder can
     * be reused: each build() makes a new source with fresh copies of the record lists, but the
     * other collections are shared.
     */
    public static class Builder {
        private String carrierName;
        private String usdotNumber;
        private String powerUnitNumber;
        private String vin;
        private DateTime currentDateTime;
        private String driverLastName;
        private String driverFirstName;
        private String driverUsername;
        private String licenseState;
        private String licenseNumber;
        private DateTimeZone timeZone;
        private String authenticationValue;
        private String eldIdentifier;
        private String registrationId;
        /**
         * The empty-list defaults let an unset collection read as empty rather than null; passing
         * null to a setter replaces the default.
         */
        private Collection<IAsset> assets = new ArrayList<>();
        private boolean exemptDriverConfiguration;
        private String outputFileComment;
        private String multiDayBasis;
        private DateTime periodStartTime;
        private boolean yardMovesEnabled;
        private String shippingDocumentNumber;
        private List<String> trailerNumbers = new ArrayList<>();
        private List<IDriverHos> driverRecords = new ArrayList<>();
        private List<IDriverHistory> unidentifiedRecords = new ArrayList<>();
        private Collection<IUser> users = new ArrayList<>();

        public Builder carrierName(String v) { carrierName = v; return this; }
        public Builder carrierUsdotNumber(String v) { usdotNumber = v; return this; }
        // The make field holds the power unit number, as in the CMV list
        public Builder vehicleMake(String v) { powerUnitNumber = v; return this; }
        public Builder licensePlate(String v) { vin = v; return this; }
        public Builder currentTime(DateTime v) { currentDateTime = v; return this; }
        public Builder driverLastName(String v) { driverLastName = v; return this; }
        /**
         * These are the driver's own records, returned by getDriverRecords, while driverHistories
         * supplies the unidentified records.
         */
        public Builder hosRecords(List<IDriverHos> v) { driverRecords = v; return this; }
        public Builder driverFirstName(String v) { driverFirstName = v; return this; }
        public Builder driverUserName(String v) { driverUsername = v; return this; }
        public Builder licenseState(String v) { licenseState = v; return this; }
        public Builder licenseNumber(String v) { licenseNumber = v; return this; }
        public Builder timeZone(DateTimeZone v) { timeZone = v; return this; }
        public Builder authenticationValue(String v) { authenticationValue = v; return this; }
        public Builder eldIdentifier(String v) { eldIdentifier = v; return this; }
        public Builder eldRegistrationId(String v) { registrationId = v; return this; }
        public Builder vehicles(Collection<IAsset> v) { assets = v; return this; }
        public Builder exemptDriver(boolean v) { exemptDriverConfiguration = v; return this; }
        public Builder outputFileComment(String v) { outputFileComment = v; return this; }
        /**
         * The cycle basis is stored as the string given, with no parsing or check.
         */
        public Builder cycleDays(String v) { multiDayBasis = v; return this; }
        public Builder periodStartTime(DateTime v) { periodStartTime = v; return this; }
        public Builder yardMovesEnabled(boolean v) { yardMovesEnabled = v; return this; }
        public Builder shippingDocuments(String v) { shippingDocumentNumber = v; return this; }
        public Builder trailerNumbers(List<String> v) { trailerNumbers = v; return this; }
        public Builder driverHistories(List<IDriverHistory> v) { unidentifiedRecords = v; return this; }
        public Builder users(Collection<IUser> v) { users = v; return this; }

        /**
         * Each call creates a separate instance; the builder's later changes do not affect ones
         * already built, except through the shared collections.
         */
        public EldDataSource build() {
            return new EldDataSource(this);
        }
    }
}
