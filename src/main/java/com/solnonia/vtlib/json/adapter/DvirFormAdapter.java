/*
 * Serializes DvirForm, handling its equipment asset reference and its media by hand. The equipment
 * reference is swapped between the local id in the form and the asset's server id in JSON, through
 * AssetDbHelper in both directions. Incoming media is turned into a Media object by
 * MediaFileHelper, using the DatabaseHelper passed as formMediaProvider.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.base.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvirFormAdapter extends ExcludedFieldsAdapterFactory<DvirForm> {

    private final AssetDbHelper provider;
    /**
     * Passed to MediaFileHelper.getPictureMedia when media is built from JSON.
     */
    private final DatabaseHelper formMediaProvider;
    private final MediaFileHelper mediaFactory;

    public DvirFormAdapter(AssetDbHelper provider,
                           DatabaseHelper formMediaProvider,
                           MediaFileHelper mediaFactory) {
        super(DvirForm.class);

        this.provider = provider;
        this.formMediaProvider = formMediaProvider;
        this.mediaFactory = mediaFactory;

        // Both names are read in applyExtraFields, but getExtraFields writes only "equipmentId".
        excludeFields("media", "equipmentId");
    }

    @Override
    protected DvirForm applyExtraFields(DvirForm dvirForm, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "equipmentId":
                    // The value must be numeric, or getAsLong throws.
                    final long serverId = entry.getValue().getAsLong();
                    final IAsset asset = provider.findByServerId(serverId);
                    if (asset != null) {
                        // An unknown server id leaves the form's equipment id unchanged.
                        dvirForm.setEquipmentId(asset.getLocalId());
                    }
                    break;
                case "media":
                    List<Media> media = new ArrayList<>();
                    // "media" is read here as a single JSON object, not an array, with a numeric
                    // "id" and a string "filename". It becomes a one-item list that replaces the
                    // form's media.
                    JsonObject mediaObject = fields.get("media").getAsJsonObject();
                    long serverMediaId = mediaObject.get("id").getAsLong();
                    String name = mediaObject.get("filename").getAsString();
                    final Media mediaItem = mediaFactory.getPictureMedia(formMediaProvider,
                                                                         serverMediaId,
                                                                         name);
                    media.add(mediaItem);
                    dvirForm.setMedia(media);

                    break;
            }
        }
        return dvirForm;
    }

    @Override
    protected Map<String, JsonElement> getExtraFields(DvirForm object, List<String> fields) {
        final Map<String, JsonElement> map = new HashMap<>();
        for (String field : fields) {
            switch (field) {
                case "equipmentId":
                    // A null equipment id, or one with no stored asset, omits "equipmentId".
                    if (object.getEquipmentId() != null) {
                        final IAsset asset = provider.findById(object.getEquipmentId());
                        if (asset != null) {
                            map.put(field, new JsonPrimitive(asset.getServerId()));
                        }
                    }
                    break;
            }
        }
        return map;
    }
}
