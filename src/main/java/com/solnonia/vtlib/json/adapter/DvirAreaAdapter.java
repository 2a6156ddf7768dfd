/*
 * Serializes DvirArea, handling only its form reference by hand. When writing, the area's form id
 * is looked up through DvirFormProvider. When reading, applyExtraFields sets the incoming number
 * on the area directly.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.base.DvirFormProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a DVIR area's form reference as that form's getServerId value.
 */
public class DvirAreaAdapter extends ExcludedFieldsAdapterFactory<DvirArea> {

    /**
     * Used only by getExtraFields, to resolve the area's form by its id.
     */
    private final DvirFormProvider dvirFormProvider;

    public DvirAreaAdapter(DvirFormProvider dvirFormProvider) {
        super(DvirArea.class);

        this.dvirFormProvider = dvirFormProvider;

        excludeFields("dvirFormId");
    }

    @Override
    protected DvirArea applyExtraFields(DvirArea dvirArea, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "dvirFormId":
                    // The value must be numeric; it is set as read, with no provider lookup.
                    dvirArea.setDvirFormId(entry.getValue().getAsLong());
                    break;
            }
        }
        return dvirArea;
    }

    @Override
    protected Map<String, JsonElement> getExtraFields(DvirArea object, List<String> fields) {
        final Map<String, JsonElement> map = new HashMap<>();
        for (String field : fields) {
            switch (field) {
                case "dvirFormId":
                    final DvirForm dvirForm = dvirFormProvider.findById(object.getDvirFormId());
                    // A missing form, or one whose getServerId is zero or less, leaves
                    // "dvirFormId" out.
                    if (dvirForm != null && dvirForm.getServerId() > 0) {
                        map.put(field, new JsonPrimitive(dvirForm.getServerId()));
                    }
                    break;
            }
        }
        return map;
    }
}
