/*
 * One review count entry, mapped from ident and count; only count has a getter, while ident still
 * counts in equality and hashing.
 */
package com.solnonia.vtlib.google_map.reviewpark;

import com.google.gson.annotations.SerializedName;

public final class ReviewResult {
    @SerializedName("ident")
    private final long ident;
    @SerializedName("count")
    private final int count;

    public ReviewResult(long ident, int count) {
        this.ident = ident;
        this.count = count;
    }

    public ReviewResult() {
        // A missing ident reads as -1 and a missing count as 0.
        this(-1L, 0);
    }

    public final int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReviewResult)) {
            return false;
        }
        ReviewResult other = (ReviewResult) o;
        return ident == other.ident && count == other.count;
    }

    @Override
    public int hashCode() {
        // Example: ident 2 and count 4 give 4 + 2*31 = 66.
        return count + (int) (ident ^ ident >>> 32) * 31;
    }

    @Override
    public String toString() {
        return "ReviewResult(ident=" + ident + ", count=" + count + ")";
    }
}
