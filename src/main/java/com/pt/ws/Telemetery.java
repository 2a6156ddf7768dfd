/*
 * One telemetry sample: a device MAC, serial, position, heading, odometer, timestamp text, type
 * and two version strings held in public final fields. TelemeteryMgt fills one and serializes it
 * to JSON with Gson. Equality and hash codes depend on id alone, and a copy constructor re-keys an
 * existing sample under a new id.
 */
package com.pt.ws;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

public class Telemetery implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public final Long id;
    /**
     * TelemeteryMgt stores the MAC here upper-cased with colons removed, e.g. "AABBCC".
     */
    public final String bdMAC;
    public final String serial;
    public final BigDecimal latitude;
    public final BigDecimal longitude;
    public final Long heading;
    public final Long odometer;
    public final String extra;
    public final String createdOn;
    public final String type;
    public final String mvi;
    public final String bvi;

    /**
     * Builds a placeholder sample: zero id, position and counters, empty strings, type PERIODIC
     * and "?,0" for both version strings.
     */
    public Telemetery()
    {
        super();
        // Current time in milliseconds; Timestamp.toString renders it as yyyy-mm-dd
        // hh:mm:ss.fffffffff text for createdOn.
        Timestamp now = new Timestamp(Calendar.getInstance().getTime().getTime());
        
        id = 0L;
        bdMAC = "";
        serial = "";
        latitude = new BigDecimal(0);
        longitude = new BigDecimal(0);
        heading = 0L;
        odometer = 0L;
        extra = "";
        createdOn = now.toString();
        type = "PERIODIC";
        mvi = "?,0";
        bvi = "?,0";
    }
    
    /**
     * The diagSn argument fills serial, and createdOn comes before extra in the parameter list,
     * the reverse of their field order, so callers must keep this order.
     */
    public Telemetery(Long id,
                      String bdMAC,
                      String diagSn,
                      BigDecimal latitude,
                      BigDecimal longitude,
                      Long heading,
                      Long odometer,
                      String createdOn,
                      String extra,
                      String type,
                      String mvi,
                      String bvi)
    {
        super();
        this.id = id;
        this.bdMAC = bdMAC;
        this.serial = diagSn;
        this.latitude = latitude;
        this.longitude = longitude;
        this.heading = heading;
        this.odometer = odometer;
        this.extra = extra;
        this.createdOn = createdOn;
        this.type = type;
        this.mvi = mvi;
        this.bvi = bvi;
    }

    /**
     * Copies every field except id from other by reference, giving the same sample under a new id.
     */
    public Telemetery(Long id, Telemetery other)
    {
        super();
        this.id = id;
        this.bdMAC = other.bdMAC;
        this.serial = other.serial;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.heading = other.heading;
        this.odometer = other.odometer;
        this.extra = other.extra;
        this.createdOn = other.createdOn;
        this.type = other.type;
        this.mvi = other.mvi;
        this.bvi = other.bvi;
    }
    
    /**
     * Derived from id only, so records equal under equals always share a hash code; a null id
     * hashes to 0.
     */
    @Override
    public int hashCode()
    {
        return (id == null) ? 0 : id.hashCode();
    }

    /**
     * Two records with the same id are equal even if every other field differs, and two null-id
     * records are equal too; instanceof also admits subclasses.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Telemetery))
            return false;
        Telemetery other = (Telemetery) obj;
        if (id == null)
        {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
