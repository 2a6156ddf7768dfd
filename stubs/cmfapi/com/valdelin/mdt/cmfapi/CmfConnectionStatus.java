package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the on-device MDT app's connection status parcel: whether it is linked to the LMU.
 */
public class CmfConnectionStatus implements Parcelable {
    private final boolean connectedToLmu;

    public CmfConnectionStatus(boolean connectedToLmu) {
        this.connectedToLmu = connectedToLmu;
    }

    protected CmfConnectionStatus(Parcel in) {
        connectedToLmu = in.readByte() != 0;
    }

    public boolean isConnectedToLmu() { return connectedToLmu; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeByte((byte) (connectedToLmu ? 1 : 0)); }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<CmfConnectionStatus> CREATOR = new Creator<CmfConnectionStatus>() {
        @Override
        public CmfConnectionStatus createFromParcel(Parcel in) { return new CmfConnectionStatus(in); }

        @Override
        public CmfConnectionStatus[] newArray(int size) { return new CmfConnectionStatus[size]; }
    };
}
