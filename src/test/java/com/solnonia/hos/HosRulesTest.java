/*
 * Checks the US and Canadian HOS calculators on hand-built duty records. records turns hour
 * offsets from DAY into chained DriverHos objects, while prefs and dailies stand in for user and
 * per-day settings through dynamic proxies. Constructing a calculator over the list fills each
 * record's calc with its violations and reset times. Each test then reads clocks at chosen moments
 * or looks up violations on particular records by list index.
 */
package com.solnonia.hos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverDailyCache;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IUserPreferences;
import com.solnonia.hos.limits.DriveLimits;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.services.service_violation.ResetInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Clocks and violations of the US and Canadian algorithms, built on duty records the way
 * ViolationHosContainer hands them over (each record ends where the next one starts).
 */
@RunWith(RobolectricTestRunner.class)
public class HosRulesTest {

    /**
     * Midnight in the default time zone; every test time is an hour offset from it.
     */
    private static final DateTime DAY = new DateTime(2020, 3, 2, 0, 0);

    private static Duration h(double hours) {
        // Truncates to whole minutes: h(10.5) gives 630 minutes, h(0.01) gives zero.
        return Duration.standardMinutes((long) (hours * 60));
    }

    /** Records from (hours after DAY, type) pairs; the last one stays open. */
    private static List<IDriverHos> records(Object... spec) {
        List<IDriverHos> list = new ArrayList<>();
        // Reads (offset, type) pairs, so the spec length must be even and each offset any Number.
        for (int i = 0; i < spec.length; i += 2) {
            DriverHos hos = new DriverHos(new DriverHistory.Builder()
                    .setEventTime(DAY.plus(h(((Number) spec[i]).doubleValue())))
                    .setEventType((EventType) spec[i + 1]).build());
            list.add(hos);
        }
        for (int i = 0; i < list.size(); i++) {
            // Record i ends where record i+1 starts, and the last ends at FAR_FUTURE: records(-30,
            // OffDuty, 6, OnDuty) gives off duty from 30h before DAY to 06:00, then on duty from
            // 06:00 with no end.
            list.get(i).setEndTimestamp(i + 1 < list.size() ? list.get(i + 1).getEventTime() : TimeUtils.FAR_FUTURE);
        }
        return list;
    }

    private static IUserPreferences prefs() {
        return (IUserPreferences) Proxy.newProxyInstance(IUserPreferences.class.getClassLoader(),
                new Class[] {IUserPreferences.class}, (proxy, method, args) -> {
                    // Every boolean getter answers false except getUse34HourRestart, numeric ones
                    // answer zero and any other type null, so the US calculators here run with the
                    // 34-hour restart on.
                    Class<?> t = method.getReturnType();
                    if (t == boolean.class) return method.getName().equals("getUse34HourRestart");
                    if (t == int.class) return 0;
                    if (t == long.class) return 0L;
                    if (t == double.class) return 0d;
                    if (t == float.class) return 0f;
                    return null;
                });
    }

    /** Dailies of one cycle, midnight day start, property cargo and no exceptions. */
    private static IDriverDailyCache dailies(final Cycle cycle) {
        return new IDriverDailyCache() {
            // One proxy per date, created on first request and kept, so a deferral set on a day is
            // seen by later calls for the same day.
            private final Map<LocalDate, IDriverDaily> byDate = new HashMap<>();

            @Override
            public IDriverDaily getDailyFor(final LocalDate date) {
                if (!byDate.containsKey(date)) {
                    // Holds the day's Canadian off-duty deferral between the setter and getter
                    // calls.
                    final DateTime[] deferral = new DateTime[1];
                    byDate.put(date, (IDriverDaily) Proxy.newProxyInstance(IDriverDaily.class.getClassLoader(),
                            new Class[] {IDriverDaily.class}, (proxy, method, args) -> {
                                switch (method.getName()) {
                                    case "getCycle": case "getCycleUsa": case "getCycleCan": return cycle;
                                    case "getDriveLimits": return DriveLimits.findLimits(cycle, Cargo.PROPERTY);
                                    case "getCargo": return Cargo.PROPERTY;
                                    case "getExceptions": return EnumSet.noneOf(HosException.class);
                                    case "getStartTimeOfDay": return LocalTime.MIDNIGHT;
                                    case "getLogDate": return date;
                                    case "getStartDateTime": return date.toDateTimeAtStartOfDay();
                                    case "getCanOffDutyDeferral": return deferral[0];
                                    case "setCanOffDutyDeferral": deferral[0] = (DateTime) args[0]; return null;
                                    // Hashing follows the date while equality is identity, so one
                                    // cached proxy is equal only to itself.
                                    case "hashCode": return date.hashCode();
                                    case "equals": return proxy == args[0];
                                    default: return null;
                                }
                            }));
                }
                return byDate.get(date);
            }

            // getDailies returns the map's values view, listing only days already asked for; the
            // setters ignore their argument.
            @Override public Collection<IDriverDaily> getDailies() { return byDate.values(); }
            @Override public void setDailies(List<IDriverDaily> dailies) { }
            @Override public Collection<IDriverDaily> getPendingDailies() { return null; }
            @Override public void setPendingDailies(List<IDriverDaily> pendingDailies) { }
        };
    }

    private static IDriverViolation violation(IDriverHos hos, DrivingRuleType type) {
        // Returns the first violation of that rule type on the record's calc, or null when there
        // is none.
        for (IDriverViolation v : hos.getCalc().getViolations()) {
            if (v.getRuleType() == type) return v;
        }
        return null;
    }

    @Test
    public void usDayClocksAndShiftDriveViolation() {
        // Off since the day before; on duty 06:00, drive 06:30-12:30, break, drive 13:00-18:30.
        List<IDriverHos> list = records(-30, EventType.OffDuty, 6, EventType.OnDuty, 6.5, EventType.Driving,
                12.5, EventType.OffDuty, 13, EventType.Driving, 18.5, EventType.OffDuty);
        // The constructor works through the whole list, so each record's calc already holds its
        // violations below.
        HosLimitCalculator us = new HosLimitCalculator(prefs(), dailies(Cycle.US70hr8days), list, 0);
        DateTime at = DAY.plusHours(17);
        IDriverDaily daily = us.getDriverDaily(at);

        TriSpan drive = us.getShiftDriveSpan(at, daily);             // shift driving, as Canada's
        assertEquals(h(11), drive.limit);
        // Driving up to 17:00 is 06:30-12:30 plus 13:00-17:00, 6h + 4h.
        assertEquals(h(10), drive.used);
        assertEquals(h(3), us.getShiftElapsedSpan(at, daily).left);        // 14h window since 06:00
        assertEquals(h(4), us.getBreakDriveSpan(at).used);              // driving since the 30 min break
        assertEquals(h(8), us.getBreakDriveSpan(at).limit);
        assertEquals(h(70), us.getCycleDutySpan(at, daily).limit);
        // On duty from 06:00 to 17:00 is 11h, less the 30 minute break.
        assertEquals(h(10.5), us.getCycleDutySpan(at, daily).used);

        // Record 4 is the 13:00 drive; 6h of earlier driving plus 5h from 13:00 reaches the 11h
        // limit at 18:00.
        IDriverViolation v = violation(list.get(4), DrivingRuleType.SHIFT_DRIVE_HOURS);
        assertEquals(DAY.plusHours(18), v.getOccurredAt());
        // After the break only 5.5h of driving follow, under the 8h limit.
        assertEquals(null, violation(list.get(4), DrivingRuleType.BREAK_DRIVE_HOURS));
    }

    @Test
    public void nextResetIsTheShiftResetThenTheCycleRestart() {
        // Off until 06:00, driving 06:00-14:00, on duty 14:00-18:30, then off.
        List<IDriverHos> list = records(-30, EventType.OffDuty, 6, EventType.Driving, 14, EventType.OnDuty,
                18.5, EventType.OffDuty);
        HosLimitCalculator us = new HosLimitCalculator(prefs(), dailies(Cycle.US70hr8days), list, 0);

        // At 19:00 the nearest reset is the 10h shift rest after 18:30.
        ResetInfo shift = new ResetInfo(us, DAY.plusHours(19));
        assertEquals(ResetInfo.ResetType.SHIFT_RESET, shift.getType());
        assertEquals(DAY.plusHours(28).plusMinutes(30), shift.getResetTime()); // 10h after 18:30

        // At 29:00 the shift reset has passed, so the next one is the 34h restart.
        ResetInfo cycle = new ResetInfo(us, DAY.plusHours(29));
        assertEquals(ResetInfo.ResetType.CYCLE_RESET, cycle.getType());
        assertEquals(DAY.plusHours(52).plusMinutes(30), cycle.getResetTime()); // 34h after 18:30
    }

    @Test
    public void anUpdateDuringRestKeepsTheResetOfTheWholeRest() {
        // Off duty from 14:00, sleeper from 20:00: the 10h shift rest is reached at 24:00.
        List<IDriverHos> list = records(-30, EventType.OffDuty, 6, EventType.Driving, 14, EventType.OffDuty,
                20, EventType.Sleeper);
        HosLimitCalculator us = new HosLimitCalculator(prefs(), dailies(Cycle.US70hr8days), list, 0);
        // Updates the still-open sleeper record at 25:00, after the reset point; the calc must
        // still date the reset from 14:00, counting off-duty and sleeper time together.
        us.updateDriverHos(DAY.plusHours(25), list.get(3));
        assertEquals(DAY.plusHours(24), list.get(3).getCalc().getShiftResetTimestamp());
    }

    @Test
    public void usBreakRuleFiresAfterEightHoursDriving() {
        List<IDriverHos> list = records(-30, EventType.OffDuty, 6, EventType.Driving, 15, EventType.OffDuty);
        new HosLimitCalculator(prefs(), dailies(Cycle.US70hr8days), list, 0);
        // Driving from 06:00 without a break crosses 8h at 14:00.
        assertEquals(DAY.plusHours(14), violation(list.get(1), DrivingRuleType.BREAK_DRIVE_HOURS).getOccurredAt());
    }

    @Test
    public void usCycleDutyViolationAfterSeventyHoursInEightDays() {
        // Five days of 12h on duty, then 11h driving: the 70th hour falls at 10:00 on day 6.
        List<Object> spec = new ArrayList<>();
        spec.add(-30); spec.add(EventType.OffDuty);
        // Days 0-4 are on duty 00:00-12:00 (60h), and day 5 drives 00:00-11:00; record 11 is day
        // 5's drive, whose 10th hour makes 70h.
        for (int d = 0; d < 6; d++) {
            spec.add(d * 24); spec.add(d < 5 ? EventType.OnDuty : EventType.Driving);
            spec.add(d * 24 + (d < 5 ? 12 : 11)); spec.add(EventType.OffDuty);
        }
        List<IDriverHos> list = records(spec.toArray());
        new HosLimitCalculator(prefs(), dailies(Cycle.US70hr8days), list, 0);
        IDriverViolation v = violation(list.get(11), DrivingRuleType.CYCLE_DUTY_HOURS);
        assertEquals(DAY.plusDays(5).plusHours(10), v.getOccurredAt());
        // Day 5's 11h of driving reaches the shift limit without passing it.
        assertEquals(null, violation(list.get(11), DrivingRuleType.SHIFT_DRIVE_HOURS));
    }

    @Test
    public void canadaCycle1DayClocksAndDailyDriveViolation() {
        // Driving 06:00-20:00 is 14h in one stretch.
        List<IDriverHos> list = records(-30, EventType.OffDuty, 6, EventType.Driving, 20, EventType.OffDuty);
        CanadaHosRules can = new CanadaHosRules(prefs(), dailies(Cycle.Can70hr7daysSouth), list, 0);
        // At 10:00 the driver has driven 4h since 06:00.
        DateTime at = DAY.plusHours(10);
        IDriverDaily daily = can.getDriverDaily(at);

        assertEquals(h(70), can.getCycleDutySpan(at, daily).limit);     // cycle on-duty
        assertEquals(h(4), can.getCycleDutySpan(at, daily).used);
        assertEquals(h(13), can.getShiftDriveSpan(at, daily).limit);     // shift driving
        assertEquals(h(4), can.getShiftDriveSpan(at, daily).used);
        // At 22:00 the driver has been off 2h since 20:00, of the 8h needed.
        assertEquals(h(8), can.getShiftRestSpan(DAY.plusHours(22)).limit); // rest that resets the shift
        assertEquals(h(2), can.getShiftRestSpan(DAY.plusHours(22)).used);

        // 06:00 plus the 13h limit reaches both the daily and the shift drive limit at 19:00.
        assertEquals(DAY.plusHours(19), violation(list.get(1), DrivingRuleType.CAN_DAILY_DRIVE_HOURS).getOccurredAt());
        assertEquals(DAY.plusHours(19), violation(list.get(1), DrivingRuleType.CAN_SHIFT_DRIVE_HOURS).getOccurredAt());
        assertEquals(null, violation(list.get(1), DrivingRuleType.CAN_CYCLE1_DUTY_HOURS));
    }

    @Test
    public void canadaCycle2NeedsTwentyFourHoursOffAfterSeventyHours() {
        // Six days of 12h driving with 12h off between: the 70th on-duty hour falls on day 6.
        List<Object> spec = new ArrayList<>();
        spec.add(-30); spec.add(EventType.OffDuty);
        for (int d = 0; d < 6; d++) {
            // Record 2d+1 is day d's drive, so record 11 is day 5's and record 1 is day 0's.
            spec.add(d * 24); spec.add(EventType.Driving);
            spec.add(d * 24 + 12); spec.add(EventType.OffDuty);
        }
        List<IDriverHos> list = records(spec.toArray());
        CanadaHosRules can = new CanadaHosRules(prefs(), dailies(Cycle.Can120hr14daysSouth), list, 0);

        // Six 12h drives with only 12h off between them add up to 72h with no 24h rest.
        assertEquals(h(72), can.dutySinceLast24HourRest(DAY.plusDays(5).plusHours(12)));
        IDriverViolation v = violation(list.get(11), DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS);
        // Five days give 60h, so the 70th hour falls 10h into day 5; the 120h cycle 2 limit is
        // never reached.
        assertEquals(DAY.plusDays(5).plusHours(10), v.getOccurredAt());
        assertEquals(null, violation(list.get(11), DrivingRuleType.CAN_CYCLE2_DUTY_HOURS));
        assertEquals(null, violation(list.get(1), DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS));
    }

    @Test
    public void canadaCycleResetAfterThirtySixHoursOff() {
        // 12h driving, 36h off, then driving again: the cycle counts only the new duty.
        List<IDriverHos> list = records(-30, EventType.OffDuty, 0, EventType.Driving, 12, EventType.OffDuty,
                48, EventType.Driving, 50, EventType.OffDuty);
        CanadaHosRules can = new CanadaHosRules(prefs(), dailies(Cycle.Can70hr7daysSouth), list, 0);
        DateTime at = DAY.plusHours(50);
        // The 36h off from 12:00 to 48:00 resets the cycle, leaving only the 48:00-50:00 drive.
        assertEquals(h(2), can.getCycleDutySpan(at, can.getDriverDaily(at)).used);
        assertEquals(h(36), can.getCycleRestSpan(DAY.plusHours(48)).limit);
        assertEquals(h(28), can.getCycleRestSpan(DAY.plusHours(40)).used);    // off since 12:00
        // At 20:00 the driver has been off 8h since 12:00, so no shift rest is left to take.
        assertEquals(Duration.ZERO, can.getShiftRestSpan(DAY.plusHours(20)).left); // 8h off resets the shift
    }

    @Test
    public void canadaDailyOffDutyShortfallIsAViolation() {
        // Driving 00:00-13:00 and 15:00-23:00 leaves 3h off in the day against 10h.
        List<IDriverHos> list = records(-30, EventType.OffDuty, 0, EventType.Driving, 13, EventType.OffDuty,
                15, EventType.Driving, 23, EventType.OffDuty);
        new CanadaHosRules(prefs(), dailies(Cycle.Can70hr7daysSouth), list, 0);
        // Record 3 is the 15:00 drive; off duty within day 0 is only 13:00-15:00 and 23:00-24:00.
        assertTrue(violation(list.get(3), DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS) != null);
    }
}
