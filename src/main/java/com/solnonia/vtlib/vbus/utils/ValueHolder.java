package com.solnonia.vtlib.vbus.utils;

/**
 * Class to hold values that need to be passed between actions.
 * @param <T> type of the held value
 */
public class ValueHolder<T> implements Provider<T> {
    /**
     * Set only in the constructor; nothing here changes it, so get always returns the initial
     * value.
     */
    private T value;

    public ValueHolder(T initialValue) {
        this.value = initialValue;
    }

    @Override
    public T get() {
        return getValue();
    }

    public T getValue() {
        return value;
    }
}
