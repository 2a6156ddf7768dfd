/*
 * Answers yes/no questions about a driver daily from its exception set, cargo and US or Canadian
 * cycle, and maps cycles to a base US cycle or to a country. Every method is static and keeps no
 * state. Most read getExceptions() directly, so prepareExceptions has to have replaced a null set
 * before they are called, or the contains call throws NullPointerException. Several
 * country-sensitive methods treat Country.USA specially and send any other value, null included,
 * down the Canadian branch.
 */
package com.solnonia.hos.util;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.IftaState;

import java.util.EnumSet;

import org.joda.time.Duration;

public class HosExceptionChecks {

    /**
     * True only when the CycleReset168HourRule flag is set; no country or cycle is consulted.
     */
    public static boolean hasCycleReset168HourRule(IDriverDaily driverDaily) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        return exceptions.contains(HosException.CycleReset168HourRule);
    }


    public static boolean hasDrivingWindow16HourException(IDriverDaily driverDaily, Country country) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();
        // All three must hold: country USA, property cargo and the DrivingWindow16Hour flag. A
        // passenger daily with the flag still returns false.
        return country == Country.USA && driverDaily.getCargo() == Cargo.PROPERTY && exceptions.contains(HosException.DrivingWindow16Hour);
    }


    public static boolean hasAdverseDrivingConditions(IDriverDaily driverDaily, Country country) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        // For the USA, the US flag counts only with property cargo. Any other country, null
        // included, checks only CanAdverseDrivingConditions, whatever the cargo.
        if (country == Country.USA) {
            return (driverDaily.getCargo() == Cargo.PROPERTY) && exceptions.contains(HosException.AdverseDrivingConditions);
        } else {
            return (exceptions.contains(HosException.CanAdverseDrivingConditions));
        }
    }

    public static boolean isAlaskaCycle(IDriverDaily driverDaily) {
        // Compares the US cycle only; the Canadian cycle is not read.
        return driverDaily.getCycleUsa() == Cycle.Alaska70hr7days || driverDaily.getCycleUsa() == Cycle.Alaska80hr8days;
    }


    public static boolean hasAnyExemption(IDriverDaily driverDaily, Country country) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        if (country == Country.USA) {
            // For the USA, any one of these six flags is enough. The Canadian flags are ignored
            // here, and the US flags are ignored for any other country.
            return (exceptions.contains(HosException.Agricultural) || exceptions.contains(HosException.DriverSalesPerson) || exceptions.contains(HosException.EmergencyConditions) || exceptions.contains(HosException.ShortHaulNoLog) || exceptions.contains(HosException.StateOfEmergencies) || exceptions.contains(HosException.UtilityServiceVehicle));
        }

        return (exceptions.contains(HosException.CanEmergencyConditions) || exceptions.contains(HosException.CanLocalNoLog));
    }


    /**
     * A daily read from storage may carry no exception set; it is read as an empty one.
     */
    public static void prepareExceptions(IDriverDaily driverDaily) {
        // Must run before the exception-reading methods here. A non-null set, even an empty one,
        // is left as it is.
        if (driverDaily.getExceptions() == null) {
            driverDaily.setExceptions(EnumSet.noneOf(HosException.class));
        }
    }


    public static boolean hasHazMatAttendanceBreak(IDriverDaily driverDaily) {
        // Reads the set directly with no country or cargo check, so prepareExceptions must already
        // have run.
        return driverDaily.getExceptions().contains(HosException.HazMatInAttendanceBreak);
    }


    public static boolean hasHiRailExemption(IDriverDaily driverDaily) {
        return driverDaily.getExceptions().contains(HosException.HiRail);
    }


    public static boolean isShortHaulExempt(IDriverDaily driverDaily, Country country) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        // Agricultural counts as short-haul exempt in the USA alongside ShortHaulNoLog. Other
        // countries check CanLocalNoLog only.
        if (country == Country.USA) {
            return (exceptions.contains(HosException.ShortHaulNoLog) || exceptions.contains(HosException.Agricultural));
        } else {
            return (exceptions.contains(HosException.CanLocalNoLog));
        }
    }


    public static boolean isOilFieldUs70(IDriverDaily driverDaily) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        // Needs both the OilFieldOperations flag and exactly the US70hr8days cycle. The cycle is
        // not mapped through toUsCycle first, so California80hr8days with the flag returns false.
        return exceptions.contains(HosException.OilFieldOperations) && driverDaily.getCycleUsa() == Cycle.US70hr8days;
    }


    public static boolean hasTwentyFourHourRestart(IDriverDaily driverDaily) {
        return driverDaily.getExceptions().contains(HosException.TwentyFourHourRestart);
    }


    public static boolean requiresRestBreak(Country country, IDriverDaily driverDaily) {
        // The checks run in order: Canada, then passenger cargo, then exempting exceptions, then
        // the utility flag, and only then the limit. Any country other than Canada, null included,
        // goes on to the cargo check.
        if (country == Country.Canada) {
            return false; // no rest break for canada
        } else {
            if (driverDaily.getCargo() == Cargo.PASSENGER) {
                return false; // no rest break for passenger
            }
        }

        // The exception set is read only after the country and cargo checks, so those early
        // returns work even with a null set.
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        if (exceptions.contains(HosException.Agricultural) ||
                exceptions.contains(HosException.EmergencyConditions) ||
                exceptions.contains(HosException.OversizeLoads) ||
                exceptions.contains(HosException.ShortHaulNoBreak) ||
                exceptions.contains(HosException.ShortHaulNoLog) ||
                exceptions.contains(HosException.StateOfEmergencies) ||
                exceptions.contains(HosException.TransportOfBeesOrLivestock)) {

            return false;
        }

        if (exceptions.contains(HosException.UtilityServiceVehicle)) {
            return false;
        } else {
            // The USA limit is read even when another non-Canadian country was passed.
            // isLongerThan is strict, so a zero limit returns false and any positive one, say 8
            // hours, returns true.
            Duration breakDriveLimit = driverDaily.getDriveLimits(Country.USA).getRestBreakLimit();
            return breakDriveLimit.isLongerThan(Duration.ZERO);
        }
    }


    public static boolean hasCycleReset2RestPeriods(IDriverDaily driverDaily) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        return exceptions.contains(HosException.CycleReset2RestPeriods1amTo5am);
    }


    public static boolean isMichiganSeasonalCycle(IDriverDaily driverDaily) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        // The flag alone is not enough: the US cycle must also be one of the two Michigan cycles,
        // so the flag with US60hr7days returns false.
        if (exceptions.contains(HosException.MichiganSeasonalConstruction)) {
            if (driverDaily.getCycleUsa() == Cycle.Michigan60hr7days || driverDaily.getCycleUsa() == Cycle.Michigan70hr8days) {
                return true;
            }
        }

        return false;
    }


    public static Cycle toUsCycle(Cycle maybeIftaCycle) {
        // A null cycle throws NullPointerException at this switch, as switching on a null enum
        // does.
        switch (maybeIftaCycle) {
        case Alabama60hr7days:
        case Florida70hr7days:
        case Illinois60hr7days:
        case Maryland70hr7days:
        case Massachusetts60hr7days:
        case Michigan60hr7days:
        case NewHampshire60hr7days:
        case NewYork60hr7days:
        case NorthCarolina70hr7days:
        case Pennsylvania60hr7days:
        case SouthCarolina70hr7days:
        case Tennessee60hr7days:
        case Texas70hr7days:
        case Vermont60hr7days:
        case Virginia70hr7days:
        case Wisconsin70hr7days:
            // Each listed state 7-day cycle maps to US60hr7days whatever its hours, so
            // Texas70hr7days becomes US60hr7days.
            return Cycle.US60hr7days;

        case Alabama70hr8days:
        case California80hr8days:
        case Florida80hr8days:
        case Illinois70hr8days:
        case Maryland80hr8days:
        case Massachusetts70hr8days:
        case Michigan70hr8days:
        case NewHampshire70hr8days:
        case NewYork70hr8days:
        case NorthCarolina80hr8days:
        case Pennsylvania70hr8days:
        case SouthCarolina80hr8days:
        case Tennessee70hr8days:
        case Vermont70hr8days:
        case Virginia80hr8days:
        case Wisconsin80hr8days:
            // Each listed state 8-day cycle maps to US70hr8days, so California80hr8days becomes
            // US70hr8days.
            return Cycle.US70hr8days;
        }

        // Any cycle not listed above, such as the US, Alaska, Canadian and Alberta cycles, comes
        // back unchanged.
        return maybeIftaCycle;
    }

    /**
     * Does the {@link com.solnonia.model.impl.IftaState} correspond to a US state that has its own cycles?
     */
    @SuppressWarnings("ConstantConditions")
    public static boolean isIftaState(IftaState iftaState) {
        // A null state returns false instead of throwing at the switch. The seventeen listed
        // states return true and all others return false.
        if (iftaState != null) {
            switch (iftaState) {
            case AL:
            case CA:
            case FL:
            case IL:
            case MD:
            case MA:
            case MI:
            case NH:
            case NY:
            case NC:
            case PA:
            case SC:
            case TN:
            case TX:
            case VT:
            case VA:
            case WI:
                return true;
            }
        }

        return false;
    }


    public static boolean isCanada7DayCycle(IDriverDaily driverDaily) {
        Cycle cycle = driverDaily.getCycleCan();

        // Only the two 7-day Canadian cycles match; Alberta and the 14-day cycles do not.
        return cycle == Cycle.Can70hr7daysSouth || cycle == Cycle.Can80hr7daysNorth;
    }


    /**
     * Is the Canadian cycle one of the 14 day cycles?
     */
    public static boolean isCanada14DayCycle(IDriverDaily driverDaily) {
        Cycle cycle = driverDaily.getCycleCan();

        return cycle == Cycle.Can120hr14daysSouth || cycle == Cycle.Can120hr14daysNorth;
    }


    /**
     * Does driver have an oil well service permit exemption?
     */
    public static boolean hasCanOilWellServicePermit(IDriverDaily driverDaily) {
        return driverDaily.getExceptions().contains(HosException.CanOilWellServicePermit);
    }


    public static boolean hasCanSpecialPermit(IDriverDaily driverDaily) {
        return driverDaily.getExceptions().contains(HosException.CanSpecialPermit);
    }


    public static boolean hasDailyDetails(IDriverDaily driverDaily) {
        // Returns true exactly when getCanOffDutyDeferral() is non-null; nothing else on the daily
        // is checked.
        return driverDaily.getCanOffDutyDeferral() != null;
    }


    public static boolean hasCanAdverseDrivingConditions(IDriverDaily driverDaily) {
        EnumSet<com.solnonia.model.impl.HosException> exceptions = driverDaily.getExceptions();

        return exceptions.contains(HosException.CanAdverseDrivingConditions);
    }


    @SuppressWarnings("ConstantConditions")
    public static boolean isCanSouthShortCycle(IDriverDaily driverDaily) {
        // Both southern Canadian cycles match, the 14-day one included; the northern cycles and
        // Alberta do not.
        return driverDaily.getCycleCan() == Cycle.Can70hr7daysSouth || driverDaily.getCycleCan() == Cycle.Can120hr14daysSouth;
    }


    public static boolean isNotAlbertaCanada(Country country, IDriverDaily driverDaily) {
        // False only when the country is Canada and the Canadian cycle is Alberta. With
        // Country.USA it is true even for an Alberta cycle.
        return Country.Canada != country || driverDaily.getCycleCan() != Cycle.Alberta;
    }

    @SuppressWarnings("ConstantConditions")
    public static Country toCountry(Cycle cycle) {
        // As in toUsCycle, a null cycle throws NullPointerException at the switch.
        switch (cycle) {
        case US60hr7days:
        case US70hr8days:
        case Alabama60hr7days:
        case Florida70hr7days:
        case Illinois60hr7days:
        case Maryland70hr7days:
        case Massachusetts60hr7days:
        case Michigan60hr7days:
        case NewHampshire60hr7days:
        case NewYork60hr7days:
        case NorthCarolina70hr7days:
        case Pennsylvania60hr7days:
        case SouthCarolina70hr7days:
        case Tennessee60hr7days:
        case Texas70hr7days:
        case Vermont60hr7days:
        case Virginia70hr7days:
        case Wisconsin70hr7days:
        case Alabama70hr8days:
        case California80hr8days:
        case Florida80hr8days:
        case Illinois70hr8days:
        case Maryland80hr8days:
        case Massachusetts70hr8days:
        case Michigan70hr8days:
        case NewHampshire70hr8days:
        case NewYork70hr8days:
        case NorthCarolina80hr8days:
        case Pennsylvania70hr8days:
        case SouthCarolina80hr8days:
        case Tennessee70hr8days:
        case Vermont70hr8days:
        case Virginia80hr8days:
        case Wisconsin80hr8days:
        case Alaska70hr7days:
        case Alaska80hr8days:
            // Alaska cycles count as USA even though toUsCycle leaves them unchanged.
            return Country.USA;

        case Can70hr7daysSouth:
        case Can120hr14daysSouth:
        case Can80hr7daysNorth:
        case Can120hr14daysNorth:
        case Alberta:
            return Country.Canada;

        // Any cycle not listed returns null, so a caller comparing the result with a country gets
        // neither USA nor Canada.
        default:
            return null;
        }
    }
}
