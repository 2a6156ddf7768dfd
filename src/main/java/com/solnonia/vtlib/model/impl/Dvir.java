/*
 * Model of a driver vehicle inspection report: account and user, start and end time, inspection
 * and inspector types, location, odometer, signature media, status and the forms filled in.
 * Setters return this so a report can be assembled in one chain. A new report starts NOT_STARTED
 * with an empty form list. isCertified reports whether status has reached CERTIFIED.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Dvir extends Model {
    private static final String TAG = "Dvir";
    /**
     * Gson writes and reads this under the JSON key "accountId".
     */
    @SerializedName(value = "accountId")
    private long accountServerId;
    private String certifyMessage;
    private DateTime endTime;
    private DvirCondition equipmentCondition;
    private String generalComments;
    private InspectionType inspectionType;
    private InspectorType inspectorType;
    private String location;
    private double odometerKm;

    /**
     * Written as "signature"; when reading, Gson also accepts "signatureMediaId" as the key for
     * this field.
     */
    @SerializedName(alternate = {
            "signatureMediaId"
    }, value = "signature")
    private Media signature;
    private DateTime startTime;
    private DvirStatus status;

    @SerializedName(value = "userId")
    private long userServerId;
    /**
     * Both flags false keep dvirForms out of JSON only when Gson is built with
     * excludeFieldsWithoutExposeAnnotation; without that setting the annotation is ignored.
     */
    @Expose(deserialize = false, serialize = false)
    private List<DvirForm> dvirForms;

    /**
     * Starting with an empty list lets addDvirForm work before any setter is called.
     */
    public Dvir() {
        dvirForms = new ArrayList<DvirForm>();
        status = DvirStatus.NOT_STARTED;
    }

    public long getAccountServerId() {
        return accountServerId;
    }

    public Dvir setAccountServerId(long accountServerId) {
        this.accountServerId = accountServerId;
        return this;
    }

    public String getGeneralComments() {
        return generalComments;
    }

    public Dvir setGeneralComments(String generalComments) {
        this.generalComments = generalComments;
        return this;
    }

    public String getCertifyMessage() {
        return certifyMessage;
    }

    public Dvir setCertifyMessage(String certifyMessage) {
        this.certifyMessage = certifyMessage;
        return this;
    }

    public DvirCondition getEquipmentCondition() {
        return equipmentCondition;
    }

    public Dvir setEquipmentCondition(DvirCondition equipmentCondition) {
        this.equipmentCondition = equipmentCondition;
        return this;
    }

    /**
     * Returns the live list, so changes made through it affect this report.
     */
    public List<DvirForm> getDvirForms() {
        return dvirForms;
    }

    public Dvir setDvirForms(List<DvirForm> dvirForms) {
        this.dvirForms = dvirForms;
        return this;
    }

    /**
     * Appends to whichever list is current, including one handed to setDvirForms; after
     * setDvirForms(null) this throws NullPointerException.
     */
    public Dvir addDvirForm(DvirForm dvirForm) {
        dvirForms.add(dvirForm);
        return this;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public Dvir setEndTime(DateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public Dvir setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
        return this;
    }

    public InspectorType getInspectorType() {
        return inspectorType;
    }

    public Dvir setInspectorType(InspectorType inspectorType) {
        this.inspectorType = inspectorType;
        return this;
    }

    public double getOdometerKm() {
        return odometerKm;
    }

    /**
     * Stored as given; no unit conversion is applied.
     */
    public Dvir setOdometerKm(double odometer) {
        odometerKm = odometer;
        return this;
    }

    public Media getSignature() {
        return signature;
    }

    public Dvir setSignature(Media signature) {
        this.signature = signature;
        return this;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public Dvir setStartTime(DateTime startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public Dvir setLocation(String location) {
        this.location = location;
        return this;
    }

    public DvirStatus getStatus() {
        return status;
    }

    public Dvir setStatus(DvirStatus dvirStatus) {
        status = dvirStatus;
        return this;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public Dvir setUserServerId(long userId) {
        userServerId = userId;
        return this;
    }

    /**
     * Compares by identity with CERTIFIED, so every other status, including null, gives false.
     */
    public boolean isCertified() {
        return status == DvirStatus.CERTIFIED;
    }
}
