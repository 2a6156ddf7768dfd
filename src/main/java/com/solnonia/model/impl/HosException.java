/*
 * Lists hours-of-service exceptions, each with a summary, a regulation reference and a
 * description, and groups them into fixed per-jurisdiction sets. getExceptionsForCycle picks one
 * of those sets for a Cycle, while parseExceptions and joinExceptions convert a set to and from a
 * comma-separated string of constant names. withoutCanExceptions and withoutUsaExceptions copy a
 * set and strip one jurisdiction's members. The static sets are built once at class load, and the
 * Illinois set is completed in the static block.
 */
package com.solnonia.model.impl;

import java.util.EnumSet;

/**
 * Hours-of-Service Exceptions.
 */
public enum HosException {
    StateOfEmergencies("State of Emergency", "390.23", "Relief from Driving rules for State of Emergency"),
    AdverseDrivingConditions("Adverse Driving Conditions", "395.1(b)(1)",
            "2 Hour Driving Extension for Adverse Driving Conditions"),
    EmergencyConditions("Emergency Conditions", "395.1(b)(2)", "Relief from All Driving Rules for Emergency Conditions"),
    DriverSalesPerson("Driver-Salesperson", "395.1(c)",
            "Driver-salesperson whose total driving time does not exceed 40 hours in any period of 7 consecutive days"),
    OilFieldOperations("Oilfield Operations", "395.1(d)", "Oilfield Operations with 24 hour restart"),
    ShortHaulNoBreak("Short-haul No Break", "395.1(e)(1)", "30 Minute Break Exemption for Short-haul Drivers"),
    ShortHaulNoLog("Short-Haul No Logs", "395.1(e)(1,2)",
            "No Logs for Short-haul Drivers operating within 100 air miles or Non-CDL-Drivers operating within 150 air miles"),
    Agricultural("Agricultural Operations", "395.1(k)", "No logs for Agricultural Operations"),
    TwentyFourHourRestart("24 Hour Restart", "395.1(l,m)",
            "24 Hour Restart for Construction, Groundwater well-drilling"),
    TwoHourExemption("2 Hour Exemption", "", "2 Hour Exemption for Illinois drivers crossing international borders"),
    UtilityServiceVehicle("Utility Service Vehicle", "395.1(n)", "Relief from All Driving Rules for Utility Service Vehicles"),
    DrivingWindow16Hour("16 Hour Driving Window", "395.1(o)", "16 Hour Driving Window Once Per Week"),
    HazMatInAttendanceBreak("HazMat In-attendance Break", "395.1(q)", "30 Minute in-attendance break for HazMat drivers"),
    TransportOfBeesOrLivestock("Transport of Commercial Bees, Livestock", "395.1(u,v)",
            "30 Minute Break Exemption for Commercial Bees and Livestock haulers"),
    HiRail("Hi-rail Vehicle", "395.1(w)", "Hi-rail 2 hour travel exclusion"),
    OversizeLoads("Oversize/Overweight Loads", "395.3(a)(3)(ii)",
            "30 Minute Break Exemption for Oversize/Overweight Loads"),
    CycleReset2RestPeriods1amTo5am("395.3(c)(1)", "", "Include Two 1am to 5am Rest Periods for 34-hour Restart"),
    CycleReset168HourRule("395.3(d)", "", "Use 168 Hour Rule for 34-hour Restart"),
    MichiganSeasonalConstruction("Michigan Seasonal Construction", "",
            "Michigan seasonal construction 70/80 and may drive 12 hours during a 16 hour shift"),
    CanSpecialPermit("2 Hour Driving Extension Permit", "62", "2 Hour Driving Extension Special Permit"),
    CanOilWellServicePermit("Oil Well Service Permit", "63", "Oil Well Service Permit"),
    CanEmergencyConditions("Emergency Conditions", "76(1)", "Relief from All Driving Rules for Emergency Conditions"),
    CanAdverseDrivingConditions("Adverse Conditions", "76(2,3)", "2 Hour Driving Extension for Adverse Driving Conditions"),
    CanLocalNoLog("No Logs", "81", "No logs for drivers operating within 160km of home terminal");


    /**
     * Shared static sets; getExceptionsForCycle returns these instances directly, so a caller that
     * mutates the result changes it for every later caller.
     */
    private static EnumSet<HosException> usaExceptions = EnumSet.of(AdverseDrivingConditions, Agricultural,
            DriverSalesPerson, DrivingWindow16Hour, EmergencyConditions, HazMatInAttendanceBreak, HiRail,
            OilFieldOperations, OversizeLoads, StateOfEmergencies, ShortHaulNoBreak, ShortHaulNoLog, TransportOfBeesOrLivestock,
            TwentyFourHourRestart, UtilityServiceVehicle);

    /**
     * Same members as usaExceptions plus MichiganSeasonalConstruction.
     */
    private static EnumSet<HosException> michiganExceptions = EnumSet.of(AdverseDrivingConditions, Agricultural,
            DriverSalesPerson, DrivingWindow16Hour, EmergencyConditions, HazMatInAttendanceBreak, HiRail,
            OilFieldOperations, OversizeLoads, StateOfEmergencies, ShortHaulNoBreak, ShortHaulNoLog, TransportOfBeesOrLivestock,
            TwentyFourHourRestart, UtilityServiceVehicle, MichiganSeasonalConstruction);

    /**
     * Copied from usaExceptions, which must already be initialized above because static
     * initializers run in textual order; TwoHourExemption is added in the static block below.
     */
    private static EnumSet<HosException> illinoisExceptions = EnumSet.copyOf(usaExceptions);

    private static EnumSet<HosException> canExceptions;
    private static EnumSet<HosException> canAlbertaExceptions;

    static {
        illinoisExceptions.add(TwoHourExemption);

        canExceptions = EnumSet.of(CanAdverseDrivingConditions, CanEmergencyConditions, CanLocalNoLog,
                CanOilWellServicePermit, CanSpecialPermit);

        // Alberta gets only the adverse-conditions and emergency-conditions entries, a subset of
        // canExceptions.
        canAlbertaExceptions = EnumSet.of(CanAdverseDrivingConditions, CanEmergencyConditions);
    }



    private String summary;
    private String regulation;
    private String description;

    HosException(String summary, String regulation, String description) {
        this.summary = summary;
        this.regulation = regulation;
        this.description = description;
    }

    /**
     * Splits on commas and looks each piece up with valueOf, which needs the exact constant name;
     * pieces that do not match, including ones with spaces, are skipped. For example
     * "HiRail,Foo,Agricultural" yields Agricultural and HiRail, and an empty string yields an
     * empty set. A null argument throws on the split call.
     */
    public static EnumSet<HosException> parseExceptions(String maskString) {
        String[] maskChunks = maskString.split(",");
        EnumSet<HosException> exceptions = EnumSet.noneOf(HosException.class);
        for (String chunk : maskChunks) {
            try {
                exceptions.add(HosException.valueOf(chunk));
            } catch (IllegalArgumentException e) {
                // unknown names are skipped
            }
        }

        return exceptions;
    }

    /**
     * Appends each constant in the set's ordinal order with a comma between entries, using
     * toString, which is the constant name since nothing here overrides it; the output parses back
     * through parseExceptions, and an empty set gives an empty string.
     */
    public static String joinExceptions(EnumSet<HosException> exceptions) {
        StringBuilder maskBuilder = new StringBuilder();

        boolean first = true;

        for (HosException exception : exceptions) {
            if (first) {
                first = false;
            } else {
                maskBuilder.append(",");
            }

            maskBuilder.append(exception);
        }

        return maskBuilder.toString();
    }

    /**
     * Returns one of the shared static sets, not a copy; a cycle not listed here yields null, and
     * a null cycle throws NullPointerException from the switch.
     */
    public static EnumSet<HosException> getExceptionsForCycle(Cycle cycle) {
        switch (cycle) {
            case US60hr7days:
            case US70hr8days:
            case Alaska70hr7days:
            case Alaska80hr8days:
            case Alabama60hr7days:
            case Alabama70hr8days:
            case California80hr8days:
            case Florida70hr7days:
            case Florida80hr8days:
            case Maryland70hr7days:
            case Maryland80hr8days:
            case Massachusetts60hr7days:
            case Massachusetts70hr8days:
            case NewHampshire60hr7days:
            case NewHampshire70hr8days:
            case NewYork60hr7days:
            case NewYork70hr8days:
            case NorthCarolina70hr7days:
            case NorthCarolina80hr8days:
            case Pennsylvania60hr7days:
            case Pennsylvania70hr8days:
            case SouthCarolina70hr7days:
            case SouthCarolina80hr8days:
            case Tennessee60hr7days:
            case Tennessee70hr8days:
            case Texas70hr7days:
            case Vermont60hr7days:
            case Vermont70hr8days:
            case Virginia70hr7days:
            case Virginia80hr8days:
            case Wisconsin70hr7days:
            case Wisconsin80hr8days:
                return usaExceptions;

            case Illinois60hr7days:
            case Illinois70hr8days:
                return illinoisExceptions;

            case Michigan60hr7days:
            case Michigan70hr8days:
                return michiganExceptions;

            case Can70hr7daysSouth:
            case Can120hr14daysSouth:
            case Can80hr7daysNorth:
            case Can120hr14daysNorth:
                return canExceptions;

            case Alberta:
                return canAlbertaExceptions;

            default:
                return null;
        }
    }

    /**
     * Works on a clone, so the argument is left unchanged; for example {HiRail, CanLocalNoLog}
     * comes back as {HiRail}.
     */
    public static EnumSet<HosException> withoutCanExceptions(EnumSet<HosException> exceptions) {
        EnumSet<HosException> cleaned = exceptions.clone();
        cleaned.removeAll(HosException.canExceptions);
        return cleaned;
    }

    /**
     * Also clones first; it removes only usaExceptions members, so MichiganSeasonalConstruction,
     * TwoHourExemption and the two CycleReset entries survive.
     */
    public static EnumSet<HosException> withoutUsaExceptions(EnumSet<HosException> exceptions) {
        EnumSet<HosException> cleaned = exceptions.clone();
        cleaned.removeAll(HosException.usaExceptions);
        return cleaned;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Key derived from the constant name, for example HiRail_desc; getSummaryKey below follows the
     * same pattern with _summary.
     */
    public String getDescriptionKey() {
        return name().concat("_desc");
    }

    public String getRegulation() {
        return regulation;
    }

    public String getSummary() {
        return summary;
    }

    public String getSummaryKey() {
        return name().concat("_summary");
    }
}
