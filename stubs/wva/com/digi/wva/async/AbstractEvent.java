// Stand-in for the Digi WVA library's event base (see com.digi.wva.WVA).
package com.digi.wva.async;

public abstract class AbstractEvent<T> {

    public enum Type { SUBSCRIPTION, ALARM }

    private final Type type;
    private final T response;

    protected AbstractEvent(Type type, T response) {
        this.type = type;
        this.response = response;
    }

    public Type getType() {
        return type;
    }

    public T getResponse() {
        return response;
    }
}
