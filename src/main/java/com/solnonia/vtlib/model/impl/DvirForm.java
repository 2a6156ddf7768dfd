/*
 * Inspection form made of areas and attached media, linked to an account, a user, an optional
 * piece of equipment and a template id. A flag marks whether the form is itself a template. Both
 * lists start empty, add methods append to the current list, and set methods replace the list
 * reference.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

public class DvirForm extends Model {
    /**
     * Gson writes and reads this under the JSON key "accountId".
     */
    @SerializedName("accountId")
    private long accountServerId;
    private List<DvirArea> areas;
    private String descript;
    /**
     * Boxed so a form can have no equipment (null); accountServerId and userServerId are
     * primitives and default to 0.
     */
    private Long equipmentId;
    private List<Media> media;
    private String name;
    private long templateId;
    private boolean isTemplate;
    @SerializedName(value = "userId")
    private long userServerId;

    public DvirForm() {
        areas = new ArrayList();
        media = new ArrayList();
    }

    public long getAccountServerId() {
        return accountServerId;
    }

    /**
     * The Long is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public DvirForm setAccountServerId(Long accountServerId) {
        this.accountServerId = accountServerId.longValue();
        return this;
    }

    /**
     * Appends into whichever list is current; after setAreas the caller's list is the one that
     * grows.
     */
    public DvirForm addAreas(List<DvirArea> areas) {
        this.areas.addAll(areas);
        return this;
    }

    public List<DvirArea> getAreas() {
        return areas;
    }

    public DvirForm setAreas(List<DvirArea> areas) {
        this.areas = areas;
        return this;
    }

    public Long getEquipmentId() {
        return equipmentId;
    }

    public DvirForm setEquipmentId(Long equipmentId) {
        this.equipmentId = equipmentId;
        return this;
    }

    public List<Media> getMedia() {
        return media;
    }

    public DvirForm setMedia(List<Media> media) {
        this.media = media;
        return this;
    }

    public String getName() {
        return name;
    }

    public DvirForm setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescript() {
        return descript;
    }

    public DvirForm setDescript(String descript) {
        this.descript = descript;
        return this;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public DvirForm setTemplate(boolean template) {
        isTemplate = template;
        return this;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public DvirForm setUserServerId(long userId) {
        userServerId = userId;
        return this;
    }

    public DvirForm setTemplateId(long templateId) {
        this.templateId = templateId;
        return this;
    }
}
