/*
 * Immutable holder for one place record as Gson reads it from JSON, with each field bound to its
 * JSON key by SerializedName. The nested address, location and amenities objects are read into
 * their own types. The mask constructor supplies per-field defaults, and the no-argument
 * constructor calls it with every bit set. Equality, hashing and the text form cover all ten
 * fields.
 */
package com.solnonia.vtlib.poi.place;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public final class PlaceResult {
   @SerializedName("id")
   private final long id;
   @SerializedName("tid")
   private final int tid;
   @SerializedName("sid")
   private final int sid;
   @SerializedName("title")
   private final String title;
   @SerializedName("published")
   private final boolean published;
   @SerializedName("created_at")
   private final Date createdAt;
   @SerializedName("updated_at")
   private final Date updatedAt;
   @SerializedName("address")
   private final Address2 address;
   @SerializedName("location")
   private final Location2 location;
   @SerializedName("amenities")
   private final Amenities amenities;

   public PlaceResult(long id, int tid, int sid, String title, boolean published, Date createdAt, Date updatedAt, Address2 address, Location2 location, Amenities amenities) {
      this.id = id;
      this.tid = tid;
      this.sid = sid;
      this.title = title;
      this.published = published;
      this.createdAt = createdAt;
      this.updatedAt = updatedAt;
      this.address = address;
      this.location = location;
      this.amenities = amenities;
   }

   public long getId() {
      return this.id;
   }

   public int getTid() {
      return this.tid;
   }

   public int getSid() {
      return this.sid;
   }

   public String getTitle() {
      return this.title;
   }

   public boolean getPublished() {
      return this.published;
   }

   public Date getUpdatedAt() {
      return this.updatedAt;
   }

   public Address2 getAddress() {
      return this.address;
   }

   public Location2 getLocation() {
      return this.location;
   }

   public Amenities getAmenities() {
      return this.amenities;
   }

   // Every parameter whose bit is set in mask takes its default value.
   public PlaceResult(long id, int tid, int sid, String title, boolean published, Date createdAt, Date updatedAt, Address2 address, Location2 location, Amenities amenities, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
      // Bits run in parameter order, from 1 for id to 512 for amenities. Only published defaults
      // to true; every other field defaults to zero or null. For example, mask 24 (8 + 16) keeps
      // id, tid and sid but sets title to null and published to true.
      this((mask & 1) != 0 ? 0L : id,
            (mask & 2) != 0 ? 0 : tid,
            (mask & 4) != 0 ? 0 : sid,
            (mask & 8) != 0 ? null : title,
            (mask & 16) != 0 ? true : published,
            (mask & 32) != 0 ? null : createdAt,
            (mask & 64) != 0 ? null : updatedAt,
            (mask & 128) != 0 ? null : address,
            (mask & 256) != 0 ? null : location,
            (mask & 512) != 0 ? null : amenities);
   }

   /**
    * Mask 1023 sets all ten bits, so the arguments passed here are ignored. The result has zero
    * ids, null objects and published true, even though false is passed. Gson can build instances
    * through this constructor, so a key missing from the JSON leaves that field at these defaults.
    */
   public PlaceResult() {
      this(0L, 0, 0, null, false, null, null, null, null, null, 1023, null);
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if(this != other) {
         if(other instanceof PlaceResult) {
            PlaceResult place = (PlaceResult)other;
            // Intrinsics.areEqual is a null-safe equals, so two records with the same null fields
            // compare equal.
            if(this.id == place.id && this.tid == place.tid && this.sid == place.sid && Intrinsics.areEqual(this.title, place.title) && this.published == place.published && Intrinsics.areEqual(this.createdAt, place.createdAt) && Intrinsics.areEqual(this.updatedAt, place.updatedAt) && Intrinsics.areEqual(this.address, place.address) && Intrinsics.areEqual(this.location, place.location) && Intrinsics.areEqual(this.amenities, place.amenities)) {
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
      // Combines the fields with the usual multiplier 31 in field order. The long id is folded
      // into an int by XOR of its high and low 32 bits, published counts as 1 or 0, and a null
      // field counts as 0. This must stay in step with equals, which compares the same fields.
      int result = (((int)(this.id ^ this.id >>> 32) * 31 + this.tid) * 31 + this.sid) * 31;
      result = (result + (this.title != null ? this.title.hashCode() : 0)) * 31;
      result = (result + (this.published ? 1 : 0)) * 31;
      result = (result + (this.createdAt != null ? this.createdAt.hashCode() : 0)) * 31;
      result = (result + (this.updatedAt != null ? this.updatedAt.hashCode() : 0)) * 31;
      result = (result + (this.address != null ? this.address.hashCode() : 0)) * 31;
      result = (result + (this.location != null ? this.location.hashCode() : 0)) * 31;
      return result + (this.amenities != null ? this.amenities.hashCode() : 0);
   }

   @Override
   public String toString() {
      return "PlaceResult(id=" + this.id + ", tid=" + this.tid + ", sid=" + this.sid + ", title=" + this.title + ", published=" + this.published + ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt + ", address=" + this.address + ", location=" + this.location + ", amenities=" + this.amenities + ")";
   }
}
