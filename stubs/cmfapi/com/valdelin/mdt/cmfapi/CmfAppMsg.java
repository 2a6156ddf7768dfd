package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the on-device MDT app's application message parcel: raw message bytes.
 */
public class CmfAppMsg implements Parcelable {
    private final byte[] data;

    public CmfAppMsg(byte[] data) {
        this.data = data;
    }

    protected CmfAppMsg(Parcel in) {
        data = in.createByteArray();
    }

    public byte[] getData() { return data; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeByteArray(data); }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<CmfAppMsg> CREATOR = new Creator<CmfAppMsg>() {
        @Override
        public CmfAppMsg createFromParcel(Parcel in) { return new CmfAppMsg(in); }

        @Override
        public CmfAppMsg[] newArray(int size) { return new CmfAppMsg[size]; }
    };
}
