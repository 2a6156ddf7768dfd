package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the on-device MDT app's LMU event parcel (its API can't be had here): the LMU's
 * accumulator values, position and update time, as the app's CMF reader reads them.
 */
public class CmfLmuEvent implements Parcelable {
    private final int[] accums;
    private final byte accumCount;
    private final long updateTime;
    private final double latitude;
    private final double longitude;

    public CmfLmuEvent(int[] accums, long updateTime, double latitude, double longitude) {
        this.accums = accums;
        this.accumCount = (byte) accums.length;
        this.updateTime = updateTime;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected CmfLmuEvent(Parcel in) {
        accums = in.createIntArray();
        accumCount = in.readByte();
        updateTime = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public int[] getAccums() { return accums; }

    public byte getAccumCount() { return accumCount; }

    /** seconds since the epoch */
    public long getUpdateTime() { return updateTime; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(accums);
        dest.writeByte(accumCount);
        dest.writeLong(updateTime);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<CmfLmuEvent> CREATOR = new Creator<CmfLmuEvent>() {
        @Override
        public CmfLmuEvent createFromParcel(Parcel in) { return new CmfLmuEvent(in); }

        @Override
        public CmfLmuEvent[] newArray(int size) { return new CmfLmuEvent[size]; }
    };
}
