/*
 * Holds one telemetry event parsed from the key-value fields of a received request or status, with
 * one constructor per source reading the same fields. Numeric fields are parsed with
 * Integer.valueOf or new BigDecimal, so a non-numeric value makes the constructor throw
 * NumberFormatException. OBD2 and engine age default to 0 when their keys are absent.
 */
package com.pt.sdk;

import java.math.BigDecimal;

/**
 * Telemetry event read from a request or status frame
 */
public class TelemetryEvent {
    /** Sequence number of the events */
    public final Integer mSeq;
    /** Event Type */
    public final EventParam mEvent;
    /** Date time */
    public final DateTimeParam mDateTime;
    /** Geoloc param */
    public final GeolocParam mGeoloc;
    /** Odometer */
    public final BigDecimal mOdometer;
    /** Speed of the vehicle */
    public final BigDecimal mVelocity;
    /** Engine Hours */
    public final BigDecimal mEngineHours;
    /** RPM of the engine */
    public final Integer mRpm;
    /** Flag indicating if event live/logged event */
    public final Boolean mIsLive;

    /** On Board diagnostic trouble code */
    public final Integer mObd2;

    /** Mil on duration */
    public final Integer mEngineAge;


    /**
     * A request without LIVE_EVENT counts as live. When the key is present, only the string "1"
     * means live, so "0" or "true" both give false.
     */
    public TelemetryEvent(BaseRequest r) {
        mSeq = Integer.valueOf(r.getValue(BaseRequest.Key.SEQ));
        mEvent = EventParam.fromString(r.getValue(BaseRequest.Key.EVENT));
        mDateTime = new DateTimeParam(r);
        mGeoloc = new GeolocParam(r);
        mOdometer = new BigDecimal(r.getValue(BaseRequest.Key.ODO));
        mVelocity = new BigDecimal(r.getValue(BaseRequest.Key.VELO));
        mEngineHours = new BigDecimal(r.getValue(BaseRequest.Key.ENG_HOURS));
        // RPM must be a whole number, so "1200.5" throws NumberFormatException, while odometer,
        // speed and engine hours accept decimals through BigDecimal.
        mRpm = Integer.valueOf(r.getValue(BaseRequest.Key.RPM));
        mIsLive = r.containsKey(BaseRequest.Key.LIVE_EVENT) ?
                r.getValue(BaseRequest.Key.LIVE_EVENT).equals("1") : true;
        mObd2 = r.containsKey(BaseRequest.Key.OBD2) ?
                Integer.valueOf(r.getValue(BaseRequest.Key.OBD2)) : 0;
        mEngineAge = r.containsKey(BaseRequest.Key.ENGINE_AGE) ?
                Integer.valueOf(r.getValue(BaseRequest.Key.ENGINE_AGE)) : 0;
    }

    /**
     * Unlike the request form, LIVE_EVENT is read here with no default for an absent key; its
     * value is compared with "1" the same way.
     */
    public TelemetryEvent(BaseStatus s) {
        mSeq = Integer.valueOf(s.getValue(BaseStatus.Key.SEQ));
        mEvent = EventParam.fromString(s.getValue(BaseStatus.Key.EVENT));
        mDateTime = new DateTimeParam(s);
        mGeoloc = new GeolocParam(s);
        mOdometer = new BigDecimal(s.getValue(BaseStatus.Key.ODO));
        mVelocity = new BigDecimal(s.getValue(BaseStatus.Key.VELO));
        mEngineHours = new BigDecimal(s.getValue(BaseStatus.Key.ENG_HOURS));
        mRpm = Integer.valueOf(s.getValue(BaseStatus.Key.RPM));
        mIsLive = s.getValue(BaseStatus.Key.LIVE_EVENT).equals("1");
        mObd2 = s.containsKey(BaseStatus.Key.OBD2) ?
                Integer.valueOf(s.getValue(BaseStatus.Key.OBD2)) : 0;
        mEngineAge = s.containsKey(BaseStatus.Key.ENGINE_AGE) ?
                Integer.valueOf(s.getValue(BaseStatus.Key.ENGINE_AGE)) : 0;
    }
}
