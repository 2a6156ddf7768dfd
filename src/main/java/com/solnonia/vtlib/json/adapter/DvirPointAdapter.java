/*
 * Converts DVIR inspection points to and from JSON for the three hand-written fields named in the
 * constructor. Incoming values are copied onto the point: the area id as given, the repaired flag
 * as one of two statuses, and each media object as a picture Media built by MediaFileHelper.
 * Outgoing values go the other way. The area is looked up by its local id so its server id can be
 * sent, and each media item is listed with its server id and file name. After its own cases,
 * applyExtraFields passes the model to the base class.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.base.DvirAreaProvider;
import com.solnonia.vtlib.provider.base.DvirMediaRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a DVIR point to and from JSON, writing its area reference, repaired flag and media list by
 * hand. The server id travels in the serverId fields.
 */
public class DvirPointAdapter extends ExcludedFieldsAdapterFactory<DvirPoint> {

    private final DvirAreaProvider areaProvider;
    private final DvirMediaRepository mediaProvider;
    private final MediaFileHelper mediaHelper;

    public DvirPointAdapter(DvirAreaProvider areaProvider, DvirMediaRepository mediaProvider, MediaFileHelper mediaHelper) {
        super(DvirPoint.class);

        this.areaProvider = areaProvider;
        this.mediaProvider = mediaProvider;
        this.mediaHelper = mediaHelper;

        // Each name listed here gets its own case in applyExtraFields and getExtraFields below.
        excludeFields("dvirAreaId", "repaired", "media");
    }

    @Override protected DvirPoint applyExtraFields(DvirPoint model, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "dvirAreaId":
                    // The number is stored as received, with no lookup. getExtraFields, by
                    // contrast, treats the model's area id as a local id and sends the area's
                    // server id.
                    model.setDvirAreaId(entry.getValue().getAsLong());
                    break;
                case "repaired":
                    // Only true gives REPAIRS_MADE and false gives REPAIRS_NOT_NEEDED, so no other
                    // status can come from JSON.
                    model.setRepairedStatus(entry.getValue().getAsBoolean() ? DvirPoint.RepairedStatus.REPAIRS_MADE : DvirPoint.RepairedStatus.REPAIRS_NOT_NEEDED);
                    break;
                case "media":
                    List<Media> medias = new ArrayList<>();
                    JsonArray mediaJson = fields.get("media").getAsJsonArray();
                    for (int i = 0; i < mediaJson.size(); i++) {
                        JsonObject obj = mediaJson.get(i).getAsJsonObject();
                        // The media "id" is the server media id, which createMedia stores in
                        // serverId.
                        long serverId = obj.get("id").getAsLong();
                        String filename = obj.get("filename").getAsString();
                        // Each object must carry both "id" and "filename". getPictureMedia places
                        // the file in the public pictures directory and fills localId when a local
                        // record has the same server id.
                        Media pictureMedia = mediaHelper.getPictureMedia(mediaProvider, serverId, filename);
                        medias.add(pictureMedia);
                    }
                    // The new list replaces whatever media the point held before.
                    model.setMedia(medias);
                    break;
            }
        }
        return super.applyExtraFields(model, fields);
    }

    @Override protected Map<String, JsonElement> getExtraFields(DvirPoint model, List<String> fieldsRequested) {
        Map<String, JsonElement> fields = new HashMap<>();

        for (String field : fieldsRequested) {
            JsonElement je = null;
            switch (field) {
                case "dvirAreaId":
                    DvirArea dvirArea = areaProvider.findById(model.getDvirAreaId());
                    // An area with no server id yet (serverId 0 or less) is left out instead of
                    // being sent as 0.
                    if (dvirArea != null && dvirArea.getServerId() > 0) {
                        je = new JsonPrimitive(dvirArea.getServerId());
                    }
                    break;
                case "repaired":
                    if (model.getRepairedStatus() != null) {
                        // Every non-null status other than REPAIRS_MADE, including
                        // REPAIRS_NOT_NEEDED, is sent as false. A null status leaves the key out.
                        boolean repaired = model.getRepairedStatus().equals(DvirPoint.RepairedStatus.REPAIRS_MADE);
                        je = new JsonPrimitive(repaired);
                    }
                    break;
                case "media":
                    JsonArray array = new JsonArray();
                    for (Media media :  model.getMedia()) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("id", media.getServerId());
                        // Both "name" and "filename" carry the media name, but applyExtraFields reads
                        // back only "filename".
                        obj.addProperty("name", media.getFileName());
                        obj.addProperty("filename", media.getFileName());
                        array.add(obj);
                    }
                    // Unlike the other two cases, the array is put straight into the map, and it
                    // is sent even when the point has no media.
                    fields.put(field, array);
                    break;
            }
            if (je != null) {
                fields.put(field, je);
            }
        }
        return fields;
    }
}
