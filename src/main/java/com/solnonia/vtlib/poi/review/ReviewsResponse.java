/*
 * Gson target for the reviews request: its results list is filled from the "results" key and
 * handed on by the callback in ReviewsRepository.
 */
package com.solnonia.vtlib.poi.review;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ReviewsResponse {
   /**
    * No constructor sets this field, so it stays null when the JSON has no "results" key.
    */
   @SerializedName("results")
   private List<ReviewsData> results;

   public final List<ReviewsData> getResults() {
      return this.results;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if(this != other) {
         if(other instanceof ReviewsResponse) {
            ReviewsResponse response = (ReviewsResponse)other;
            if(Intrinsics.areEqual(this.results, response.results)) {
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
      // The hash is just the list's hash, or 0 for null, which matches equals because equals
      // compares only this list.
      List results = this.results;
      int resultsHash;
      if(results != null) {
         resultsHash = results.hashCode();
      } else {
         resultsHash = 0;
      }

      return resultsHash;
   }

   @Override
   public String toString() {
      return "ReviewsResponse(results=" + this.results + ")";
   }
}
