/*
 * Holds a keyed, named item with a rank and a comparator that orders higher ranks first. Equality
 * uses key and name together.
 */
package com.solnonia.vtlib.util;

import java.util.Comparator;

public class RankedItem {
    public long key;
    public String name;
    public String description;
    public int rank;

    /**
     * Higher rank sorts first. Equal ranks give 0.
     */
    public static final Comparator<RankedItem> BY_RANK_DESC = (thisItem, thatItem) -> Integer.compare(thatItem.rank, thisItem.rank);

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) return false;
        RankedItem other = (RankedItem) otherObject;
        return other.key == this.key && other.name.equals(this.name);
    }

    @Override
    public int hashCode() {
        // Hashing only the name stays consistent with equals, because equal items have equal
        // names; name must be non-null here and in equals.
        return this.name.hashCode();
    }
}
