/*
 * Simulates a drifting reading. It starts at a random point between min and max, rounded to one
 * decimal. Each refresh inherited from BoundedValue adds a random step between rangeMin and
 * rangeMax, clamps the result to the bounds, then rounds to thousandths.
 */
package com.solnonia.vtlib.vbus.utils;

import com.solnonia.vtlib.util.ThreadSafeRandom;

public class ScaledBoundedValue extends BoundedValue {
    private double rangeMin;
    private double rangeMax;
    public ScaledBoundedValue(double min, double max, double rangeMin, double rangeMax) {
        super(min, max);
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;

        // Initial value.
        double start = ThreadSafeRandom.getInstance().nextDouble(min, max);
        this.setValue(Math.round(start * 10D) / 10D);
    }

    @Override
    protected Double compute() {
        Double newValue = (this.getCurrent() + this.pickRate());
        // Example: current 49.0, step 2.5, max 50 gives 50.0.
        if (newValue > this.getMax()) {
            newValue = this.getMax();
        } else if (newValue < this.getMin()) {
            newValue = this.getMin();
        }

        return newValue;
    }

    private Double pickRate() {
        return this.rangeMin == this.rangeMax ? this.rangeMax : ThreadSafeRandom.getInstance().nextDouble(this.rangeMin, this.rangeMax);
    }
}
