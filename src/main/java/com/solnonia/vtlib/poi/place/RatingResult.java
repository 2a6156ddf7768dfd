/*
 * Gson-mapped rating entry holding an id, a numeric rating and its update time, with value
 * equality over all three fields.
 */
package com.solnonia.vtlib.poi.place;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public final class RatingResult {
   @SerializedName("id")
   private final long id;
   @SerializedName("rating")
   private final double rating;
   @SerializedName("updated_at")
   private final Date updatedAt;

   public RatingResult(long id, double rating, Date updatedAt) {
      this.id = id;
      this.rating = rating;
      this.updatedAt = updatedAt;
   }

   public long getId() {
      return this.id;
   }

   public double getRating() {
      return this.rating;
   }

   public Date getUpdatedAt() {
      return this.updatedAt;
   }

   // Every parameter whose bit is set in mask takes its default value.
   public RatingResult(long id, double rating, Date updatedAt, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
      // Bits 1, 2 and 4 reset id, rating and updatedAt to 0, 0.0 and null. The no-argument
      // constructor passes mask 7, which resets all three.
      this((mask & 1) != 0 ? 0L : id, (mask & 2) != 0 ? 0.0D : rating, (mask & 4) != 0 ? null : updatedAt);
   }

   public RatingResult() {
      this(0L, 0.0D, null, 7, null);
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if(this != other) {
         if(other instanceof RatingResult) {
            RatingResult rating = (RatingResult)other;
            // Double.compare is used instead of ==, so two NaN ratings count as equal while 0.0
            // and -0.0 do not. hashCode matches this by hashing the bit pattern from
            // doubleToLongBits.
            if(this.id == rating.id && Double.compare(this.rating, rating.rating) == 0 && Intrinsics.areEqual(this.updatedAt, rating.updatedAt)) {
               return true;
            }
         }

         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public int hashCode() {
      long id = this.id;
      long ratingBits = Double.doubleToLongBits(this.rating);
      Date updatedAt = this.updatedAt;
      int updatedAtHash;
      if(updatedAt != null) {
         updatedAtHash = updatedAt.hashCode();
      } else {
         updatedAtHash = 0;
      }

      // The id and the rating bits are both 64-bit values. Each is folded to an int by XOR of its
      // high and low halves before the combination with multiplier 31.
      return ((int)(id ^ id >>> 32) * 31 + (int)(ratingBits >>> 32 ^ ratingBits)) * 31 + updatedAtHash;
   }

   @Override
   public String toString() {
      return "RatingResult(id=" + this.id + ", rating=" + this.rating + ", updatedAt=" + this.updatedAt + ")";
   }
}
