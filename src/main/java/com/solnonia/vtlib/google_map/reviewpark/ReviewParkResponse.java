/*
 * Top of the review reply, mapped by Gson from review_result, a list of ReviewResult counts, and
 * last_parking_info, the nested LastParkingInfo. ReviewParkRequester stores it once parsed. Either
 * part can be null when its key is absent, and equality compares both parts through their own
 * equals.
 */
package com.solnonia.vtlib.google_map.reviewpark;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public final class ReviewParkResponse {
    @SerializedName("review_result")
    private final List<ReviewResult> reviewResult;
    @SerializedName("last_parking_info")
    private final LastParkingInfo lastParkingInfo;

    public ReviewParkResponse(List<ReviewResult> reviewResult, LastParkingInfo lastParkingInfo) {
        this.reviewResult = reviewResult;
        this.lastParkingInfo = lastParkingInfo;
    }

    public ReviewParkResponse() {
        this(null, null);
    }

    public final List<ReviewResult> getReviewResult() {
        return reviewResult;
    }

    public final LastParkingInfo getLastParkingInfo() {
        return lastParkingInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReviewParkResponse)) {
            return false;
        }
        ReviewParkResponse other = (ReviewParkResponse) o;
        return Objects.equals(reviewResult, other.reviewResult) && Objects.equals(lastParkingInfo, other.lastParkingInfo);
    }

    @Override
    public int hashCode() {
        // Example: a null reviewResult with a LastParkingInfo hashing to 93 gives 0*31+93 = 93.
        int result = (reviewResult != null ? reviewResult.hashCode() : 0) * 31;
        return result + (lastParkingInfo != null ? lastParkingInfo.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ReviewParkResponse(review_result=" + reviewResult + ", lastParkingInfo=" + lastParkingInfo + ")";
    }
}
