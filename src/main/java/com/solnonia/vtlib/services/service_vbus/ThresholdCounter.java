/*
 * Debounces readings against a reference value: update counts runs of consecutive samples above
 * it, at or below it, and exactly zero, and each query is true once its run reaches the required
 * count.
 */
package com.solnonia.vtlib.services.service_vbus;

public class ThresholdCounter {

    private int risingCount;
    private int fallingCount;
    private double referenceValue;
    private int requiredCount;
    private int zeroCount;

    public ThresholdCounter(double ref, int required) {
        referenceValue = ref;
        requiredCount = required;
    }

    public void setReferenceValue(double value) {
        referenceValue = value;
    }

    public void update(double value) {
        // A value equal to the reference counts as falling, so rising needs strictly greater; with
        // required 2 and reference 4, readings 5 then 6 make hasRisen true.
        if (value > referenceValue) {
            fallingCount = 0;
            risingCount++;
        } else {
            fallingCount++;
            risingCount = 0;
        }

        if (value == 0) {
            zeroCount++;
        } else {
            zeroCount = 0;
        }
    }

    public boolean hasRisen() {
        return risingCount >= requiredCount;
    }

    public boolean hasFallen() {
        return fallingCount >= requiredCount;
    }

    public boolean isZero() {
        return zeroCount >= requiredCount;
    }

}
