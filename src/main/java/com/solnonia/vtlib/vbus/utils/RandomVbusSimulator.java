/*
 * Generates simulated VbusData snapshots. Each createVbusData call first lets the current timed
 * action give way to the next one once it has expired, cycling through the actions list. Starting
 * an action reassigns the outer vehicleSpeed and engineRpm providers; this is the only state the
 * inner action classes share with the simulator. After that, every provider is read once into a
 * new VbusData. An action's start must run before its isExpired, because start sets the start time
 * and duration that isExpired reads.
 */
package com.solnonia.vtlib.vbus.utils;

import android.util.Log;

import com.solnonia.vtlib.model.impl.VbusData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class RandomVbusSimulator {

    /**
     * Used only as the log tag when an action starts.
     */
    private final String name = "RandomVbus";
    /**
     * Position in actions of the running action. It wraps back to 0 after the last entry.
     */
    private int actionIndex;

    /**
     * createVbusData calls actions.get(actionIndex), so the list must hold at least one entry
     * before the first call.
     */
    List<SimulatorAction> actions = new ArrayList<SimulatorAction>();
    /**
     * Each reading comes from the provider's get. Ignition, PTO and seat belt later truncate their
     * reading with intValue and compare it with 1, so only a reading from 1.0 up to, but not
     * including, 2.0 counts as on.
     */
    private Provider<Double> batteryVoltage = new RandomBoundedValue(12.0, 14.0);
    private Provider<Double> parkingBrake = new RandomBoundedValue(0.0, 2.0);
    private Provider<Double> coolantTemperature = new ScaledBoundedValue(0, 100, -5, 5);
    private Provider<Double> engineRpm = new RandomBoundedValue(0.0, 5000.0);
    private Provider<Double> engineTotalHours = new ScaledBoundedValue(0, 100000, 1, 1);
    private Provider<Double> fuelEconomy = new RandomBoundedValue(5.0, 10.0);
    private Provider<Double> fuelLevel = new ScaledBoundedValue(0, 100, -1, -0.001);
    private Provider<Double> fuelRate = new RandomBoundedValue(0.0, 1000.0);
    private Provider<Double> totalFuelUsed = new ScaledBoundedValue(0, 100, 0.0, 0.1);
    private Provider<Double> highResOdometer = new ScaledBoundedValue(0, 100000, 0.0, 1.0);
    private Provider<Double> highResTrip = new ScaledBoundedValue(0, 100000, 0.0, 1.0);
    private Provider<Double> ignitionOn = new RandomBoundedValue(0.0, 2.0);
    private Provider<Double> latitude = new ScaledBoundedValue(35.0, 45.0, 0.0, 0.01);
    private Provider<Double> longitude = new ScaledBoundedValue(-120.0, -65.0, 0.0, 0.1);
    private Provider<Double> odometer = new ScaledBoundedValue(0, 1000, 0.03, 0.03);
    private Provider<Double> oilPressure = new ScaledBoundedValue(0, 1000, -20, 20);
    private Provider<Double> ptoOn = new RandomBoundedValue(0.0, 2.0);
    private Provider<Double> seatBeltOn = new RandomBoundedValue(0.0, 2.0);
    private Provider<Double> throttle = new RandomBoundedValue(0.0, 100.0);
    private Provider<Double> currentGear = new RandomBoundedValue(0.0, 126.0);
    private Provider<Double> tripEngineHours = new ScaledBoundedValue(0, 10000, 1.0, 1.0);
    private Provider<Double> tripFuelUsed = new ScaledBoundedValue(0.0, 100.0, 0.0, 0.1);
    private Provider<Double> tripOdometer = new ScaledBoundedValue(0.0, 1000000, 1.0, 1.0);
    private Provider<Double> turnSignal = new RandomBoundedValue(0.0, 2.0);
    private Provider<Double> vehicleSpeed = new RandomBoundedValue(0.0, 200.0);

    public RandomVbusSimulator() {


    }

    /**
     * All timestamp fields share one DateTime taken after the action step, so a snapshot is
     * consistent in time. Each of the providers is read exactly once per snapshot.
     */
    public VbusData createVbusData() {
        // Advancing first means that the providers of a newly started action already apply to this
        // snapshot.
        advanceAction();

        DateTime now = DateTime.now();
        return new VbusData()
                .setManagerName("SimulatorManager")
                .setBatteryVoltage(batteryVoltage.get())
                .setEngineCoolantTemperature(coolantTemperature.get())
                .setEngineOilPressure(oilPressure.get())
                .setEngineSpeedRpm(engineRpm.get())
                .setEngineSpeedRpmTimestamp(now)
                .setEngineTotalHours(engineTotalHours.get())
                .setEngineTotalHoursTimestamp(now)
                .setFirmwareVersion("1.0.0")
                .setFuelEconomy(fuelEconomy.get())
                .setFuelLevel(fuelLevel.get())
                .setFuelRate(fuelRate.get())
                .setTotalFuelUsed(totalFuelUsed.get())
                .setHighResOdometerKm(highResOdometer.get())
                .setHighResTripKm(highResTrip.get())
                .setIgnition(ignitionOn.get().intValue() == 1)
                .setLatitude(latitude.get())
                .setLongitude(longitude.get())
                .setLatlonTimestamp(now)
                .setOdometerKm(odometer.get())
                .setOdometerKmTimestamp(now)
                .setParkingBrake(parkingBrake.get().intValue())
                .setPtoStatus(ptoOn.get().intValue() == 1)
                .setSeatBelt(seatBeltOn.get().intValue() == 1)
                .setThrottle(throttle.get())
                .setTimestamp(now)
                .setTransCurrentGear(currentGear.get().intValue())
                .setTripEngineHours(tripEngineHours.get())
                .setTripFuelUsed(tripFuelUsed.get())
                .setTripOdometerKm(tripOdometer.get())
                .setTurnSignal(turnSignal.get().intValue())
                .setVehicleSpeedKph(vehicleSpeed.get())
                .setVehicleSpeedKphTimestamp(now)
                .setVin("Simulated");
    }

    /**
     * Moves at most one step per call: if the current action has run longer than its duration, the
     * next action is started. Example with three actions: an expired index 2 becomes 3, wraps to
     * 0, and action 0 restarts with a fresh duration.
     */
    private void advanceAction() {

        SimulatorAction currAction = actions.get(actionIndex);
        if (currAction.isExpired()) {
            actionIndex++;

            if (actionIndex >= actions.size()) {
                actionIndex = 0;
            }

            SimulatorAction nextAction = actions.get(actionIndex);
            nextAction.start();
        }
    }

    /**
     * Base for timed steps. It is an inner, non-static class so that its subclasses can reassign
     * the simulator's providers. The duration is drawn anew from valueSource on every start, so
     * repeated runs of one action can differ in length.
     */
    abstract class SimulatorAction {
        private DateTime startTime;
        private Duration duration;
        private TimeUnit unit;
        private Provider<Double> valueSource;

        /**
         * The time provider supplies the duration amount, which computeDuration reads in the given
         * unit.
         */
        SimulatorAction(Provider<Double> time, TimeUnit unit) {
            this.unit = unit;
            this.valueSource = time;
        }

        /**
         * True only once the elapsed time is strictly longer than the drawn duration.
         */
        boolean isExpired() {
            Duration actionDuration = new Duration(startTime, DateTime.now());
            return actionDuration.isLongerThan(this.duration);

        }

        public Duration getDuration() {
            return duration;
        }

        public void start() {
            startTime = DateTime.now();
            computeDuration();
        }

        private void computeDuration() {
            // longValue truncates toward zero, so a reading of 2.7 with MINUTES gives a two-minute
            // duration.
            final long value = valueSource.get().longValue();
            Duration duration;

            switch (unit) {
                case MILLISECONDS:
                    duration = Duration.millis(value);
                    break;
                case SECONDS:
                    duration = Duration.standardSeconds(value);
                    break;
                case MINUTES:
                    duration = Duration.standardMinutes(value);
                    break;
                case HOURS:
                    duration = Duration.standardHours(value);
                    break;
                case DAYS:
                    duration = Duration.standardDays(value);
                    break;
                // MICROSECONDS and NANOSECONDS are not matched above and fall back to minutes.
                default:
                    duration = Duration.standardMinutes(value);
                    break;
            }

            this.duration = duration;
        }
    }

    /**
     * The subclasses only replace vehicleSpeed and engineRpm. The new providers stay in effect until
     * another action starts, and all other fields keep their random sources.
     */
    class DrivingAction extends SimulatorAction {
        DrivingAction(Provider<Double> time, TimeUnit unit) {
            super(time, unit);
        }

        @Override
        public void start() {
            super.start();
            // Logged after super.start so that the newly drawn duration is shown.
            Log.i(name, "DrivingAction: " + this.getDuration().toString());

            // Driving draws speed from 100–150 and RPM from 1500–7000 instead of fixed values.
            vehicleSpeed = new RandomBoundedValue(100.0, 150.0);
            engineRpm = new RandomBoundedValue(1500.0, 7000.0);
        }
    }

    /**
     * Sets speed and RPM to holders built from 0.0 and 1500.0, the same settings as OnDutyAction.
     */
    class PowerOnAction extends SimulatorAction {
        PowerOnAction(Provider<Double> time, TimeUnit unit) {
            super(time, unit);
        }

        @Override
        public void start() {
            super.start();
            Log.i(name, "PowerOnAction: " + this.getDuration().toString());

            vehicleSpeed = new ValueHolder<Double>(0.0);
            engineRpm = new ValueHolder<Double>(1500.0);
        }
    }

    /**
     * Sets speed and RPM to holders built from 0.0, the same settings as OffDutyAction.
     */
    class PowerOffAction extends SimulatorAction {
        PowerOffAction(Provider<Double> time, TimeUnit unit) {
            super(time, unit);
        }

        @Override
        public void start() {
            super.start();
            Log.i(name, "PowerOffAction: " + this.getDuration().toString());

            vehicleSpeed = new ValueHolder<Double>(0.0);
            engineRpm = new ValueHolder<Double>(0.0);

        }
    }

    class OnDutyAction extends SimulatorAction {
        OnDutyAction(Provider<Double> time, TimeUnit unit) {
            super(time, unit);
        }

        @Override
        public void start() {
            super.start();
            Log.i(name, "OnDutyAction: " + this.getDuration().toString());

            vehicleSpeed = new ValueHolder<Double>(0.0);
            engineRpm = new ValueHolder<Double>(1500.0);
        }
    }

    class OffDutyAction extends SimulatorAction {
        OffDutyAction(Provider<Double> time, TimeUnit unit) {
            super(time, unit);
        }

        @Override
        public void start() {
            super.start();
            Log.i(name, "OffDutyAction: " + this.getDuration().toString());

            vehicleSpeed = new ValueHolder<Double>(0.0);
            engineRpm = new ValueHolder<Double>(0.0);
        }
    }
}
