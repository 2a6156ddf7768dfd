/*
 * Holds a document the driver files, with its media list, note, time, type, location, reference
 * number and fuel purchase values. Instances are made through the nested Builder: the no-argument
 * constructor builds from a fresh Builder, and Builder(document) reads a document's values back so
 * one can be changed and rebuilt. The private constructor also pushes the builder's local id,
 * version, server id, change date and rest state into the Model base class.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.joda.time.DateTime;

/**
 * A driver document with attached media and optional fuel purchase details.
 */
public class DriverDailyDocument extends Model {

  /**
   * A default-built document starts with an empty list. The builder and the document it builds
   * share the same list object rather than separate copies.
   */
  private List<Media> media;
  private String note;
  private DateTime dateTime;
  private DocumentType documentType;
  private String country;
  private String city;
  @Deprecated private long driverDailyId;
  /**
   * Sent as assetId; userServerId below is sent as userId.
   */
  @SerializedName("assetId") private long vehicleAssetId;
  private String referenceNumber;
  @SerializedName("userId") private long userServerId;

  private FuelType fuelType;
  private Double odometerKm;
  private IftaState state;
  private Double cost;
  private Double liters;

  /**
   * Defaults come from the Builder: version 1, server id 0, a change date at epoch millisecond 0,
   * RestState.NONE, an empty media list and an empty note.
   */
  public DriverDailyDocument() {
    this(new Builder());
  }

  /**
   * Copies each builder value apart from country, which the Builder does not carry. The builder's
   * odometer, totalCost and gallons fill odometerKm, cost and liters in that order.
   */
  private DriverDailyDocument(Builder builder) {
    setLocalId(builder.id);
    setVersionNum(builder.versionNum);
    setServerId(builder.serverId);
    setLastChangedDate(builder.lastChangedDate);
    setRestState(builder.restState);
    dateTime = builder.dateTime;
    driverDailyId = builder.driverDailyId;
    documentType = builder.documentType;
    media = builder.media;
    note = builder.note;
    referenceNumber = builder.referenceNumber;
    userServerId = builder.userServerId;
    vehicleAssetId = builder.vehicleAssetId;
    city = builder.city;
    fuelType = builder.fuelType;
    odometerKm = builder.odometer;
    state = builder.state;
    cost = builder.totalCost;
    liters = builder.gallons;
  }

  public DateTime getDateTime() {
    return dateTime;
  }

  public void setDateTime(DateTime dateTime) {
    this.dateTime = dateTime;
  }

  @Deprecated public long getDriverDailyId() {
    return driverDailyId;
  }

  @Deprecated public void setDriverDailyId(long id) {
    driverDailyId = id;
  }

  public DocumentType getDocumentType() {
    return documentType;
  }

  public void setDocumentType(DocumentType documentType) {
    this.documentType = documentType;
  }

  public List<Media> getMedia() {
    return media;
  }

  public void setMedia(List<Media> media) {
    this.media = media;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public String getReferenceNumber() {
    return referenceNumber;
  }

  public void setReferenceNumber(String referenceNumber) {
    this.referenceNumber = referenceNumber;
  }

  public long getUserServerId() {
    return userServerId;
  }

  public void setUserServerId(long userServerId) {
    this.userServerId = userServerId;
  }

  public long getVehicleAssetId() {
    return vehicleAssetId;
  }

  public void setVehicleAssetId(long vehicleAssetId) {
    this.vehicleAssetId = vehicleAssetId;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getCountry() {
    return country;
  }

  public FuelType getFuelType() {
    return fuelType;
  }

  public void setFuelType(FuelType fuelType) {
    this.fuelType = fuelType;
  }

  public Double getOdometerKm() {
    return odometerKm;
  }

  public void setOdometerKm(Double odometerKm) {
    this.odometerKm = odometerKm;
  }

  public IftaState getState() {
    return state;
  }

  public void setState(IftaState state) {
    this.state = state;
  }

  public Double getCost() {
    return cost;
  }

  public void setCost(Double cost) {
    this.cost = cost;
  }

  public Double getLiters() {
    return liters;
  }

  public void setLiters(Double liters) {
    this.liters = liters;
  }

  @Override
  public boolean isEqualTo(Object object) {
    if (!(object instanceof DriverDailyDocument)) {
      return true;
    }
    final DriverDailyDocument obj = (DriverDailyDocument) object;

    return !new EqualsBuilder()
        .append(dateTime, obj.getDateTime())
        .append(documentType, obj.getDocumentType())
        .append(media, obj.getMedia())
        .append(note, obj.getNote())
        .append(referenceNumber, obj.getReferenceNumber())
        .append(vehicleAssetId, obj.getVehicleAssetId())
        .append(city, obj.getCity())
        .append(country, obj.getCountry())
        .append(fuelType, obj.getFuelType())
        .append(odometerKm, obj.getOdometerKm())
        .append(state, obj.getState())
        .append(cost, obj.getCost())
        .append(liters, obj.getLiters())
        .isEquals();
  }

  /**
   * Only driverDailyId, documentType, media and vehicleAssetId have setters here. The other values
   * are filled in only by the copying constructor, so a Builder made with no arguments keeps their
   * defaults.
   */
  public static class Builder {
    private long id;
    private long versionNum = 1;
    private long serverId;
    private DateTime lastChangedDate = new DateTime(0);
    private RestState restState = RestState.NONE;
    private DateTime dateTime;
    private DocumentType documentType;
    private List<Media> media = new ArrayList<>();
    private String note = "";
    private String referenceNumber;
    private long vehicleAssetId;
    private String city;
    private FuelType fuelType;
    private Double odometer;
    private IftaState state;
    private Double totalCost;
    private Double gallons;
    @Deprecated private long driverDailyId;
    private long userServerId;

    public Builder() {
    }

    /**
     * Reads the base-class values through getters and the rest straight from the document's
     * private fields. The media list is taken by reference, so changes made to it through the new
     * document also show in the source document.
     */
    public Builder(final DriverDailyDocument document) {
      id = document.getLocalId();
      versionNum = document.getVersionNum();
      serverId = document.getServerId();
      lastChangedDate = document.getLastChangedDate();
      restState = document.getRestStateValue();
      dateTime = document.dateTime;
      driverDailyId = document.driverDailyId;
      documentType = document.documentType;
      media = document.media;
      note = document.note;
      referenceNumber = document.referenceNumber;
      userServerId = document.userServerId;
      vehicleAssetId = document.vehicleAssetId;
      city = document.city;
      fuelType = document.fuelType;
      odometer = document.odometerKm;
      state = document.state;
      totalCost = document.cost;
      gallons = document.liters;
    }

    @Deprecated
    public Builder setDriverDailyId(long driverDailyId) {
      this.driverDailyId = driverDailyId;
      return this;
    }

    public Builder setDocumentType(DocumentType documentType) {
      this.documentType = documentType;
      return this;
    }

    public Builder setMedia(List<Media> media) {
      this.media = media;
      return this;
    }

    public Builder setVehicleAssetId(long vehicleAssetId) {
      this.vehicleAssetId = vehicleAssetId;
      return this;
    }

    /**
     * Each call makes a new document from the builder's current values. Calling it twice leaves
     * both documents sharing one media list.
     */
    public DriverDailyDocument build() {
      return new DriverDailyDocument(this);
    }
  }
}
