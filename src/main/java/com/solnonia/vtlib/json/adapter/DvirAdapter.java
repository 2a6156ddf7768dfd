/*
 * Converts a DVIR between JSON and the model, handling the form links and the signature by hand
 * while the base factory handles the other members. On the way in, form server ids are resolved
 * through the form provider. The signature media id becomes a Media whose file sits in the
 * signature cache directory, named from the DVIR itself. On the way out, forms become an array of
 * server ids and the signature becomes an object with its id and file name. The names passed to
 * excludeFields are the keys that the two override switches act on.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.provider.base.InspectionMediaRepository;
import com.solnonia.vtlib.util.DvirManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvirAdapter extends ExcludedFieldsAdapterFactory<Dvir> {

    private DvirFormProvider formProvider;
    private final DvirManager fileNamer;
    private final InspectionMediaRepository mediaProvider;
    private final MediaFileHelper mediaHelper;

    public DvirAdapter(DvirManager fileNamer, DvirFormProvider formProvider, InspectionMediaRepository mediaProvider, MediaFileHelper mediaHelper) {
        super(Dvir.class);

        this.formProvider = formProvider;
        this.fileNamer = fileNamer;
        this.mediaProvider = mediaProvider;
        this.mediaHelper = mediaHelper;

        // The incoming key is signatureMediaId while the outgoing key is signature:
        // applyExtraFields has no signature case and getExtraFields has no signatureMediaId case.
        excludeFields("dvirFormIds", "signatureMediaId", "signature");
    }

    @Override protected Dvir applyExtraFields(Dvir model, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "dvirFormIds":
                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (JsonElement element : array) {
                        long dvirFormId = element.getAsLong();
                        // A form id with no local match is skipped, so the DVIR can end up with
                        // fewer forms than there are ids in the array.
                        DvirForm df = formProvider.findByServerId(dvirFormId);
                        if (df != null) model.addDvirForm(df);
                    }
                    break;
                case "signatureMediaId":
                    long sigId = entry.getValue().getAsLong();
                    // The name comes from the model as it stands when this entry is reached, plus
                    // ".png". getCachedMedia then places the file under the signature directory
                    // and keeps the path only if it stays inside that directory.
                    String filename = fileNamer.buildFileName(model) + ".png";
                    model.setSignature(mediaHelper.getCachedMedia(mediaProvider, sigId, filename));
                    break;
            }
        }
        return model;
    }

    @Override protected Map<String, JsonElement> getExtraFields(Dvir model, List<String> fieldsRequested) {
        Map<String, JsonElement> fields = new HashMap<>();

        for (String field : fieldsRequested) {
            switch (field) {
                case "dvirFormIds":
                    JsonArray array = new JsonArray();
                    for (DvirForm form : model.getDvirForms()) {
                        // Forms not yet on the server (serverId 0 or less) are dropped. The array
                        // is still sent when it ends up empty.
                        if (form.getServerId() > 0) {
                            array.add(form.getServerId());
                        }
                    }
                    fields.put(field, array);
                    break;
                case "signature":
                    Media sig = model.getSignature();
                    // A DVIR without a signature leaves the key out of the map entirely.
                    if (sig != null) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("id", sig.getServerId());
                        obj.addProperty("name", sig.getFileName());
                        obj.addProperty("filename", sig.getFileName());
                        fields.put(field, obj);
                    }
                    break;
            }
        }
        return fields;
    }
}
