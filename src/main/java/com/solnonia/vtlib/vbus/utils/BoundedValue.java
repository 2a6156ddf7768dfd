package com.solnonia.vtlib.vbus.utils;

/**
 * Base class to provide a rounded Double between the provided minimum and maximum values.
 */
public abstract class BoundedValue implements Provider {
    /**
     * Stays 0.0 until setValue or refresh runs, even when 0 lies outside the bounds.
     */
    private double value;
    private double min;
    private double max;

    public Object get() { return this.refresh(); }

    public BoundedValue(Double min, Double max) {
        this.min = min;
        this.max = max;
    }

    public Double getMin() { return this.min; }

    public Double getMax() { return this.max; }

    public Double getCurrent() { return this.value; }

    /**
     * Clamps to min and max: with bounds 0 to 10, setting 12 stores 10.
     */
    public void setValue(double value) {
        if(value > this.max){
            this.value = max;
        } else if(value < this.min) {
            this.value = min;
        } else {
            this.value = value;
        }
    }

    /**
     * Update the cached value of this object by calling its compute() method.
     * @return The Value of this BoundedValue object according to compute()
     */
    public Double refresh() {
        // Not clamped here, so staying within bounds depends on compute. Example: 1.23456 is
        // stored as 1.235.
        this.value = Math.round(compute() * 1000D) / 1000D; // Round nearest thousandth.
        return value;
    }

    /**
     * Return a new value to use as the cached value of this object.
     * @return the new value
     */
    protected abstract Double compute();
}
