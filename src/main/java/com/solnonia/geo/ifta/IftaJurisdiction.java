package com.solnonia.geo.ifta;

import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.IftaState;

/**
 * The IFTA state or province a position lies in, with its country.
 */
public final class IftaJurisdiction {

    private final Country country;
    private final IftaState state;

    public IftaJurisdiction(Country country, IftaState state) {
        this.country = country;
        this.state = state;
    }

    public Country getCountry() {
        return country;
    }

    public IftaState getState() {
        return state;
    }

    @Override
    public String toString() {
        return state.getCode();
    }
}
