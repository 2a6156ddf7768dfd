package com.solnonia.vtlib.vbus.utils;

import com.solnonia.vtlib.util.ThreadSafeRandom;

/**
 * Returns a new Double between the specified minimum and maximum values.
 */
public class RandomBoundedValue extends BoundedValue {
    public RandomBoundedValue(double min, double max) {
        super(min, max);
        // Refreshed in the constructor, so the first get is not 0.0.
        this.refresh();
    }

    @Override
    protected Double compute() {
        // Equal bounds return that value without drawing a random number.
        return this.getMin().equals(this.getMax()) ? this.getMax() : ThreadSafeRandom.getInstance().nextDouble(this.getMin(), this.getMax());
    }
}
