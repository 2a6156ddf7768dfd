/*
 * Holds one asset's rapid acceleration, deceleration and turn values together with an account id,
 * an id and two date strings, all fixed at construction. Only the three rapid values and id have
 * getters; accountId, created and lastChangedDate are read only by equals, hashCode and toString.
 * Instances are built by AssetsRepository.parseAsset from server JSON and kept in that
 * repository's shared list.
 */
package com.solnonia.vtlib.vbus.assets;

public final class Asset2 {

    /**
     * Arguments are stored as given, with no range or null checks, so created and lastChangedDate
     * may be null.
     */
    public Asset2(double rapidAcceleration, double rapidDeceleration, double rapidTurn, int accountId, long id, String created, String lastChangedDate) {
        this.rapidAcceleration = rapidAcceleration;
        this.rapidDeceleration = rapidDeceleration;
        this.rapidTurn = rapidTurn;
        this.accountId = accountId;
        this.id = id;
        this.created = created;
        this.lastChangedDate = lastChangedDate;
    }

    public final double getRapidAcceleration() {
        return this.rapidAcceleration;
    }

    private final double rapidAcceleration;

    public final double getRapidDeceleration() {
        return this.rapidDeceleration;
    }

    private final double rapidDeceleration;

    public final double getRapidTurn() {
        return this.rapidTurn;
    }

    private final double rapidTurn;

    public final long getId() {
        return this.id;
    }

    private final int accountId;
    private final long id;
    private final String created;
    private final String lastChangedDate;

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Asset2)) {
                return false;
            } else {
                Asset2 asset = (Asset2) obj;

                // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from
                // -0.0, which matches the bit-based hash below; the two strings are compared
                // null-safely.
                return Double.compare(this.rapidAcceleration, asset.rapidAcceleration) == 0
                        && Double.compare(this.rapidDeceleration, asset.rapidDeceleration) == 0
                        && Double.compare(this.rapidTurn, asset.rapidTurn) == 0
                        && this.accountId == asset.accountId
                        && this.id == asset.id
                        && (this.created == null ? asset.created == null : this.created.equals(asset.created))
                        && (this.lastChangedDate == null ? asset.lastChangedDate == null : this.lastChangedDate.equals(asset.lastChangedDate));
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Each double is hashed as its bits with the high half XORed into the low half, the same
        // result as Double.hashCode; for 1.0 the bits 0x3FF0000000000000 give 0x3FF00000. The
        // fields are then combined in equals order with multiplier 31, and a null string adds 0.
        long accelerationBits = Double.doubleToLongBits(this.rapidAcceleration);
        int result = (int) (accelerationBits ^ accelerationBits >>> 32);
        long decelerationBits = Double.doubleToLongBits(this.rapidDeceleration);
        int decelerationHash = (int) (decelerationBits ^ decelerationBits >>> 32);
        long turnBits = Double.doubleToLongBits(this.rapidTurn);
        int turnHash = (int) (turnBits ^ turnBits >>> 32);
        result = ((result * 31 + decelerationHash) * 31 + turnHash) * 31 + this.accountId;
        long idValue = this.id;
        return ((result * 31 + (int) (idValue ^ idValue >>> 32)) * 31 + (this.created != null ? this.created.hashCode() : 0)) * 31
                + (this.lastChangedDate != null ? this.lastChangedDate.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints every field in constructor order, under the label Assets.
        return "Assets(rapidAcceleration=" + this.rapidAcceleration + ", rapidDeceleration=" + this.rapidDeceleration + ", rapidTurn=" + this.rapidTurn + ", accountId=" + this.accountId + ", id=" + this.id + ", created=" + this.created + ", lastChangedDate=" + this.lastChangedDate + ")";
    }
}
