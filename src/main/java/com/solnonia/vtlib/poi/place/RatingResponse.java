/*
 * Gson-mapped page of rating results: results holds the RatingResult entries, and moreAvailable is
 * read from the "more_available" key. Equality, hashing and the text form use both fields.
 */
package com.solnonia.vtlib.poi.place;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class RatingResponse {
   @SerializedName("more_available")
   private final boolean moreAvailable;
   @SerializedName("results")
   private final List<RatingResult> results;

   public RatingResponse(boolean moreAvailable, List<RatingResult> results) {
      this.moreAvailable = moreAvailable;
      this.results = results;
   }

   public boolean getMoreAvailable() {
      return this.moreAvailable;
   }

   public List<RatingResult> getResults() {
      return this.results;
   }

   // Every parameter whose bit is set in mask takes its default value.
   public RatingResponse(boolean moreAvailable, List results, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
      // Bit 1 resets moreAvailable to false and bit 2 resets results to null. The no-argument
      // constructor passes 3, so both defaults apply.
      this((mask & 1) != 0 ? false : moreAvailable, (mask & 2) != 0 ? null : results);
   }

   public RatingResponse() {
      this(false, null, 3, null);
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if(this != other) {
         if(other instanceof RatingResponse) {
            RatingResponse response = (RatingResponse)other;
            if(this.moreAvailable == response.moreAvailable && Intrinsics.areEqual(this.results, response.results)) {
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
      // A null list hashes as 0, so a default response hashes to 0 * 31 + 0 = 0.
      int moreAvailableHash = this.moreAvailable ? 1 : 0;
      List results = this.results;
      int resultsHash;
      if(results != null) {
         resultsHash = results.hashCode();
      } else {
         resultsHash = 0;
      }

      return moreAvailableHash * 31 + resultsHash;
   }

   @Override
   public String toString() {
      return "RatingResponse(moreAvailable=" + this.moreAvailable + ", results=" + this.results + ")";
   }
}
