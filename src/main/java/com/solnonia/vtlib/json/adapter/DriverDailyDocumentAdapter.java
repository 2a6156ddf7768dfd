/*
 * Serializes DriverDailyDocument, a document tied to a driver daily, a vehicle asset and a list of
 * media items. applyExtraFields copies the incoming document into a Builder, applies each
 * hand-handled key to the builder and returns the built result. It returns null when the
 * referenced daily is not stored locally. getExtraFields writes the references back as server ids:
 * the asset through AssetDbHelper, the daily through DriverDailyCache, and each media item with
 * its server id and file name. Media read from JSON is produced by MediaFileHelper against the
 * DocumentMediaCache.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.base.DocumentMediaCache;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverDailyDocumentAdapter extends ExcludedFieldsAdapterFactory<DriverDailyDocument> {

    /**
     * Searched by server id when reading and by local id when writing.
     */
    private final DriverDailyCache driverDailyProvider;
    private final DocumentMediaCache mediaProvider;
    private final AssetDbHelper modelProvider;
    /**
     * Builds Media objects from a server media id and a file name.
     */
    private final MediaFileHelper mediaFactory;

    public DriverDailyDocumentAdapter(DriverDailyCache driverDailyProvider,
                                      DocumentMediaCache mediaProvider,
                                      AssetDbHelper modelProvider,
                                      MediaFileHelper mediaFactory) {
        super(DriverDailyDocument.class);

        this.driverDailyProvider = driverDailyProvider;
        this.mediaProvider = mediaProvider;
        this.modelProvider = modelProvider;
        this.mediaFactory = mediaFactory;

        // Each name here has a matching case in applyExtraFields and getExtraFields.
        excludeFields("assetId", "documentType", "driverDailyId", "media");
    }

    @Override
    protected DriverDailyDocument applyExtraFields(DriverDailyDocument driverDailyDocument,
                                              Map<String, JsonElement> fields) {
        // The builder starts from the document already filled for the other fields, so those
        // values carry into the built result.
        final DriverDailyDocument.Builder builder =
                new DriverDailyDocument.Builder(driverDailyDocument);

        String key;
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            key = entry.getKey();
            switch (key) {
                case "assetId":
                    // The server asset id is mapped to the local asset id; an unknown asset leaves
                    // the builder's vehicle asset id as copied.
                    final long assetServerId = entry.getValue().getAsLong();
                    final IAsset asset = modelProvider.findByServerId(assetServerId);
                    if (asset != null) {
                        builder.setVehicleAssetId(asset.getLocalId());
                    }
                    break;
                case "documentType":
                    // Tries the enum constant name first, then the label. If neither matches, the
                    // document type stays as copied.
                    DocumentType result =
                            EnumParser.enumValueOrDefault(DocumentType.class,
                                                          entry.getValue().getAsString(),
                                                          null);
                    if (result == null) {
                        result = DocumentType.fromLabel(entry.getValue().getAsString(), null);
                    }

                    if (result != null) {
                        builder.setDocumentType(result);
                    }
                    break;
                case "driverDailyId":
                    builder.setDriverDailyId(entry.getValue().getAsLong());

                    // When the daily is found, the server id set just above is overwritten with
                    // the daily's getLocalId value.
                    final long dailyServerId = entry.getValue().getAsLong();
                    // The cast assumes the cache's findByServerId returns driver dailies.
                    final IDriverDaily driverDaily =
                            (IDriverDaily) driverDailyProvider.findByServerId(dailyServerId);
                    // A document whose daily is not stored locally is dropped
                    if (driverDaily == null) {
                        // Returning here stops the loop, so keys not yet visited are never
                        // applied, and the caller gets null instead of a document.
                        return null;
                    } else {
                        builder.setDriverDailyId(driverDaily.getLocalId());
                    }
                    break;
                case "media":
                    final List<Media> media = new ArrayList<>();
                    // Each array element must be an object with a numeric "id" and a string
                    // "filename", or the getters throw.
                    final JsonArray mediaArray = fields.get("media").getAsJsonArray();
                    JsonObject mediaObj;
                    for (int i = 0; i < mediaArray.size(); i++) {
                        mediaObj = mediaArray.get(i).getAsJsonObject();
                        long serverId = mediaObj.get("id").getAsLong();
                        String name = mediaObj.get("filename").getAsString();
                        final Media mediaItem = mediaFactory.getPictureMedia(mediaProvider,
                                                                             serverId,
                                                                             name);
                        media.add(mediaItem);
                        // The same list is set on the builder after each item, so it ends up
                        // holding every item in array order.
                        builder.setMedia(media);
                    }
                    break;
            }
        }

        return builder.build();
    }

    @Override
    protected Map<String, JsonElement> getExtraFields(DriverDailyDocument object,
                                                     List<String> fields) {
        final Map<String, JsonElement> map = new HashMap<>();

        for (String field : fields) {
            switch (field) {
                case "assetId":
                    // Looks the asset up by the document's local vehicle asset id; an unknown one
                    // omits "assetId".
                    final IAsset asset = modelProvider.findById(object.getVehicleAssetId());
                    if (asset != null) {
                        map.put(field, new JsonPrimitive(asset.getServerId()));
                    }
                    break;
                case "documentType":
                    // Written as the enum constant name, which applyExtraFields matches on its first
                    // attempt.
                    map.put(field, new JsonPrimitive(object.getDocumentType()
                                                           .name()));
                    break;
                case "driverDailyId":
                    final IDriverDaily driverDaily =
                            (IDriverDaily) driverDailyProvider.findById(object.getDriverDailyId());
                    if (driverDaily != null) {
                        map.put(field, new JsonPrimitive(driverDaily.getServerId()));
                    }
                    break;
                case "media":
                    // "media" is always written; an empty media list gives an empty array.
                    map.put(field, mediaToJson(object.getMedia()));
                    break;
            }
        }
        return map;
    }

    /**
     * "name" and "filename" both carry the file name, and applyExtraFields reads only "filename". "id"
     * carries getServerId, which is read back as the server media id.
     */
    private JsonArray mediaToJson(List<Media> medias) {
        final JsonArray array = new JsonArray();
        for (Media media : medias) {
            JsonObject mediaObj = new JsonObject();
            mediaObj.addProperty("id", media.getServerId());
            mediaObj.addProperty("name", media.getFileName());
            mediaObj.addProperty("filename", media.getFileName());
            array.add(mediaObj);
        }
        return array;
    }
}
