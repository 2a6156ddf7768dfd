/*
 * Gson-filled pair of a review count and an ident, with value equality and hashing over both
 * fields.
 */
package com.solnonia.vtlib.poi.review;

import com.google.gson.annotations.SerializedName;

public final class ReviewsData {
   /**
    * No constructor assigns these fields, so they stay 0 until Gson sets them from the "count" and
    * "ident" keys.
    */
   @SerializedName("count")
   private int count;
   @SerializedName("ident")
   private long ident;

   public final int getCount() {
      return this.count;
   }

   public final long getIdent() {
      return this.ident;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if(this != other) {
         if(other instanceof ReviewsData) {
            ReviewsData data = (ReviewsData)other;
            if(this.count == data.count && this.ident == data.ident) {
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
      int count = this.count;
      long ident = this.ident;
      // For example, count 2 and ident 5 give 2 * 31 + 5 = 67. The ident is first folded from 64
      // to 32 bits by XOR of its two halves.
      return count * 31 + (int)(ident ^ ident >>> 32);
   }

   @Override
   public String toString() {
      return "ReviewsData(count=" + this.count + ", ident=" + this.ident + ")";
   }
}
