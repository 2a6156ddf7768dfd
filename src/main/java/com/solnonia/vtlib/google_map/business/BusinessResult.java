/*
 * Immutable record of one business-data result parsed from the server. It keeps all five values,
 * and equality, hashing and the text form all use every field, so two results match only when
 * every field matches.
 */
package com.solnonia.vtlib.google_map.business;

import kotlin.jvm.internal.Intrinsics;

public final class BusinessResult {

    private final int businessKey;
    private final int logicFlag;
    private final long businessValue;
    private final String vin;
    private final float id;

    public BusinessResult(int businessKey, int logicFlag, long businessValue, String vin, float id) {
        this.businessKey = businessKey;
        this.logicFlag = logicFlag;
        this.businessValue = businessValue;
        this.vin = vin;
        this.id = id;
    }

    public final long getBusinessValue() {
        return this.businessValue;
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        if (this != other) {
            if (other instanceof BusinessResult) {
                BusinessResult businessResult = (BusinessResult) other;
                // Float.compare is used for id instead of ==, so two NaN ids count as equal while
                // 0.0 and -0.0 do not, which stays consistent with floatToIntBits in hashCode.
                if ((this.businessKey == businessResult.businessKey ? 1 : 0) != 0 && (this.logicFlag == businessResult.logicFlag ? 1 : 0) != 0 && (this.businessValue == businessResult.businessValue ? 1 : 0) != 0 && Intrinsics.areEqual(this.vin, businessResult.vin) && Float.compare(this.id, businessResult.id) == 0) {
                    isEqual = true;
                }
            }
            return isEqual;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The long businessValue is folded to an int by XORing its high 32 bits into its low 32
        // bits; a null vin adds 0 to the hash.
        int result = ((((this.businessKey * 31) + this.logicFlag) * 31) + ((int) (this.businessValue ^ (this.businessValue >>> 32)))) * 31;
        String vin = this.vin;
        return (((vin != null ? vin.hashCode() : 0) + result) * 31) + Float.floatToIntBits(this.id);
    }

    @Override
    public String toString() {
        return "DataBusinessResult(businessKey=" + this.businessKey + ", logicFlag=" + this.logicFlag + ", businessValue=" + this.businessValue + ", vin=" + this.vin + ", id=" + this.id + ")";
    }
}
