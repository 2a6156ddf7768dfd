/*
 * Checks that a request is a file transfer end and turns its fus code into a FUP_STATUS once, in
 * the constructor. getUpdateStatus returns that stored value.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Reads the tracker's file transfer end request: its fus field tells how the file was taken.
 */
public class FileUpdateEventHandler {

    public enum FUP_STATUS {
        FILE_OK("0"), FILE_CRC_ERROR("1"), FILE_SIZE_ERROR("2"), FILE_WRITE_ERROR("3"), FILE_UNKNOWN("?");

        final String mVal;

        FUP_STATUS(String val) {
            mVal = val;
        }

        static FUP_STATUS fromString(String s) {
            for (FUP_STATUS f : values()) {
                // Matching is exact, with no trimming. A missing fus (null) or an unknown code
                // gives FILE_UNKNOWN.
                if (f.mVal.equals(s)) {
                    return f;
                }
            }
            return FILE_UNKNOWN;
        }
    }

    private final FUP_STATUS mStatus;

    public FileUpdateEventHandler(BaseRequest req) {
        // A request of any other type is rejected with an exception instead of being read as
        // FILE_UNKNOWN.
        if (!BaseRequest.Type.FT_END.value().equals(req.mType)) {
            throw new IllegalArgumentException("Not a file transfer end: " + req.mType);
        }
        mStatus = FUP_STATUS.fromString(req.getValue(BaseRequest.Key.fus));
    }

    public FUP_STATUS getUpdateStatus() {
        return mStatus;
    }
}
