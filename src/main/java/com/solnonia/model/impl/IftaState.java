/*
 * Each constant's two-letter name doubles as its jurisdiction code, stored with a full name and a
 * Country; the set covers US states, DC and territories plus Canadian provinces and territories.
 */
package com.solnonia.model.impl;

/**
 * USA/Canada States/Provinces enum for IFTA. Used to link state with country.
 */
public enum IftaState {
    AL("Alabama", Country.USA),
    AK("Alaska", Country.USA),
    AZ("Arizona", Country.USA),
    AR("Arkansas", Country.USA),
    CA("California", Country.USA),
    CO("Colorado", Country.USA),
    CT("Connecticut", Country.USA),
    DE("Delaware", Country.USA),
    FL("Florida", Country.USA),
    GA("Georgia", Country.USA),
    HI("Hawaii", Country.USA),
    ID("Idaho", Country.USA),
    IL("Illinois", Country.USA),
    IN("Indiana", Country.USA),
    IA("Iowa", Country.USA),
    KS("Kansas", Country.USA),
    KY("Kentucky", Country.USA),
    LA("Louisiana", Country.USA),
    ME("Maine", Country.USA),
    MD("Maryland", Country.USA),
    MA("Massachusetts", Country.USA),
    MI("Michigan", Country.USA),
    MN("Minnesota", Country.USA),
    MS("Mississippi", Country.USA),
    MO("Missouri", Country.USA),
    MT("Montana", Country.USA),
    NE("Nebraska", Country.USA),
    NV("Nevada", Country.USA),
    NH("New Hampshire", Country.USA),
    NJ("New Jersey", Country.USA),
    NM("New Mexico", Country.USA),
    NY("New York", Country.USA),
    NC("North Carolina", Country.USA),
    ND("North Dakota", Country.USA),
    OH("Ohio", Country.USA),
    OK("Oklahoma", Country.USA),
    OR("Oregon", Country.USA),
    PA("Pennsylvania", Country.USA),
    RI("Rhode Island", Country.USA),
    SC("South Carolina", Country.USA),
    SD("South Dakota", Country.USA),
    TN("Tennessee", Country.USA),
    TX("Texas", Country.USA),
    UT("Utah", Country.USA),
    VT("Vermont", Country.USA),
    VA("Virginia", Country.USA),
    WA("Washington", Country.USA),
    WV("West Virginia", Country.USA),
    WI("Wisconsin", Country.USA),
    WY("Wyoming", Country.USA),
    /**
     * Territories and the District of Columbia are filed under Country.USA, so grouping by
     * getCountry places them with the states.
     */
    AS("American Samoa", Country.USA),
    DC("District of Columbia", Country.USA),
    GU("Guam", Country.USA),
    MP("Commonwealth of the Northern Mariana Islands", Country.USA),
    PR("Puerto Rico", Country.USA),
    VI("United States Virgin Islands", Country.USA),
    /**
     * Entries from here on are Canadian provinces and territories, all with Country.Canada.
     */
    AB("Alberta", Country.Canada),
    BC("British Columbia", Country.Canada),
    MB("Manitoba", Country.Canada),
    NB("New Brunswick", Country.Canada),
    NL("Newfoundland and Labrador", Country.Canada),
    NS("Nova Scotia", Country.Canada),
    ON("Ontario", Country.Canada),
    PE("Prince Edward Island", Country.Canada),
    QC("Quebec", Country.Canada),
    SK("Saskatchewan", Country.Canada),
    NU("Nunavut", Country.Canada),
    YT("Yukon", Country.Canada),
    NT("Northwest Territories", Country.Canada);

    /**
     * Set only by the constructor and never by a setter, so each value is fixed per constant.
     */
    private String stateName;
    private Country country;

    private IftaState(String stateName, Country country) {
        this.stateName = stateName;
        this.country = country;
    }

    public String getStateName() {
        return stateName;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * Returns name(), so ON.getCode() is "ON"; renaming a constant changes the code callers see,
     * and IftaState.valueOf(code) reverses the mapping.
     */
    public String getCode() {
        return name();
    }
}
