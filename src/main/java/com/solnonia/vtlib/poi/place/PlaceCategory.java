/*
 * Maps a pair of numeric ids, a category id and an optional subtype id, to one enum constant. A
 * static initializer builds a two-level SparseArray, keyed first by category id and then by
 * subtype id, and PlaceCategoryLookup.find reads it. When the exact subtype is absent, find falls
 * back to the category's entry stored under subtype -1. Constants made with the one-argument
 * constructor are stored under that -1 key.
 */
package com.solnonia.vtlib.poi.place;

import android.util.SparseArray;

public enum PlaceCategory {
   ws(1),
   loves(2, 1),
   pilot(2, 2),
   wilco(2, 3),
   petro(2, 4),
   ta(2, 5),
   truckstops(2, 6),
   ambest(2, 7),
   flyingj(2, 8),
   restarea(3),
   walmarts(4),
   clearance(5),
   catscales(6),
   parkinkg(8),
   fuel(9),
   hotels(10),
   washes(11),
   speedco(12, 0),
   thermoking(12, 1),
   volvo(12, 2),
   freightliner(12, 3),
   kenworth(12, 4),
   repairshops(13, 1),
   peterbit(12, 5),
   utility(12, 6),
   carrier(12, 7),
   mack(12, 8),
   international(12, 9),
   Tires(14),
   gats(15),
   kwikTrip(2, 9);

   public static final PlaceCategory.PlaceCategoryLookup lookup;
   /**
    * Built once when the enum class loads. The outer key is categoryId, and each inner SparseArray
    * maps subtypeId to its constant.
    */
   private static final SparseArray<SparseArray<PlaceCategory>> index;
   private final int categoryId;
   private final int subtypeId;

   static {
      PlaceCategory[] categories = values();
      lookup = new PlaceCategory.PlaceCategoryLookup(null);
      // Must be assigned before the loop, because the loop reaches this map through lookup's
      // getIndex, which returns this field.
      index = new SparseArray<>();

      // Group the categories by category id, then by subtype id.
      for(int position = 0; position < categories.length; ++position) {
         PlaceCategory category = categories[position];
         SparseArray existing = (SparseArray)PlaceCategory.PlaceCategoryLookup.getIndex(lookup).get(category.categoryId);
         SparseArray subtypes = existing;
         if(existing == null) {
            subtypes = new SparseArray();
            PlaceCategory.PlaceCategoryLookup.getIndex(lookup).put(category.categoryId, subtypes);
         }

         // A later constant with the same category and subtype pair would replace an earlier one
         // here, so each pair must stay unique. For example, loves is stored at index[2][1] and
         // wilco at index[2][3].
         subtypes.put(category.subtypeId, category);
      }

   }

   private PlaceCategory(int categoryId, int subtypeId) {
      this.categoryId = categoryId;
      this.subtypeId = subtypeId;
   }

   public static final SparseArray getIndex() {
      return index;
   }

   private PlaceCategory(int categoryId) {
      this(categoryId, -1);
   }

   public static final class PlaceCategoryLookup {
      private PlaceCategoryLookup() {
      }

      public PlaceCategoryLookup(kotlin.jvm.internal.DefaultConstructorMarker marker) {
         this();
      }

      public static final SparseArray getIndex(PlaceCategory.PlaceCategoryLookup categoryLookup) {
         return categoryLookup.getIndexMap();
      }

      private final SparseArray<SparseArray<PlaceCategory>> getIndexMap() {
         return PlaceCategory.getIndex();
      }

      // Falls back to the category's entry without a subtype (-1) when the subtype is not known.
      public final PlaceCategory find(int categoryId, int subtypeId) {
         // For example, find(1, 7) finds no subtype 7 under category 1 and returns ws through the
         // -1 entry, and find(2, 3) returns wilco. find(13, 5) returns null because category 13
         // holds only subtype 1, and an unknown category id also gives null.
         PlaceCategory result = null;
         SparseArray subtypes = (SparseArray)this.getIndexMap().get(categoryId);
         if(subtypes != null) {
            PlaceCategory exact = (PlaceCategory)subtypes.get(subtypeId);
            result = exact;
            if(exact == null) {
               result = (PlaceCategory)subtypes.get(-1);
            }
         }

         return result;
      }
   }
}
