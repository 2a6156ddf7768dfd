/*
 * Converts WorkOrder models to and from JSON through ExcludedFieldsAdapterFactory, with the
 * jobSiteId field handled by hand. The constructor marks jobSiteId as excluded, and the two
 * overrides then supply that field in each direction. When writing, the local job site id is
 * looked up through JobSiteDao and replaced by that site's server id. When reading, the number is
 * copied onto the model unchanged.
 */
package com.solnonia.vtlib.remote.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.adapters.WorkOrderItemDbAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a work order's job site as its server id. A received job site id stays the server's; WorkOrderRequest
 * maps it to the local job site once parsed.
 */
public class WorkOrderAdapter extends ExcludedFieldsAdapterFactory<WorkOrder> {

    private final JobSiteDao jobSiteDao;
    private final WorkOrderDbAdapter workOrderDbAdapter;
    private final WorkOrderItemDbAdapter workOrderItemDbAdapter;
    private final MediaFileHelper mediaFileHelper;

    public WorkOrderAdapter(JobSiteDao jobSiteDao, WorkOrderDbAdapter workOrderDbAdapter,
                            WorkOrderItemDbAdapter workOrderItemDbAdapter, MediaFileHelper mediaFileHelper) {
        super(WorkOrder.class);
        this.jobSiteDao = jobSiteDao;
        this.workOrderDbAdapter = workOrderDbAdapter;
        this.workOrderItemDbAdapter = workOrderItemDbAdapter;
        this.mediaFileHelper = mediaFileHelper;

        // Excluding jobSiteId leaves its JSON value to applyExtraFields and getExtraFields below.
        excludeFields("jobSiteId");
    }

    /**
     * A missing or JSON-null jobSiteId leaves the model's current value untouched. Any other value
     * is read with getAsLong, which throws when the element is not a number.
     */
    @Override protected WorkOrder applyExtraFields(WorkOrder model, Map<String, JsonElement> fields) {
        JsonElement jobSiteId = fields.get("jobSiteId");
        if (jobSiteId != null && !jobSiteId.isJsonNull()) {
            model.setJobSiteId(jobSiteId.getAsLong());
        }
        return model;
    }

    /**
     * jobSiteId is added only when it is among the requested fields. For example, a work order
     * with local job site 7 whose site has server id 1234 is sent as jobSiteId 1234.
     */
    @Override protected Map<String, JsonElement> getExtraFields(WorkOrder model, List<String> fieldsRequested) {
        Map<String, JsonElement> fields = new HashMap<>();
        if (fieldsRequested.contains("jobSiteId")) {
            JobSite jobSite = (JobSite) jobSiteDao.findById(model.getJobSiteId());
            // When no job site has the local id, the key is left out of the map rather than sent
            // as null.
            if (jobSite != null) {
                fields.put("jobSiteId", new JsonPrimitive(jobSite.getServerId()));
            }
        }
        return fields;
    }
}
