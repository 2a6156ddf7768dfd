/*
 * Replaces the JSON-only create and save with one multipart POST that carries the document as JSON
 * plus any new image files. After the server answers, the ids of the uploaded media are matched by
 * file name and swapped in both directions. Parsed document lists drop null entries, and every
 * remaining media item is handed to MediaFileHelper for download.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.provider.base.DocumentMediaCache;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * DriverDailyDocumentApi provides remote CRUD operations for the DriverDailyDocument entity
 */
public class DriverDailyDocumentApi extends BaseApiRequest<DriverDailyDocument> {

    private final DocumentMediaCache documentMediaCache;
    private final MediaFileHelper mediaFileHelper;

    public DriverDailyDocumentApi(String path, ApiClient okHttpHelper, Gson gson, DocumentMediaCache documentMediaCache, MediaFileHelper mediaFileHelper) {
        super(okHttpHelper, path, new GsonConverter<>(DriverDailyDocument.class, gson));

        this.documentMediaCache = documentMediaCache;
        this.mediaFileHelper = mediaFileHelper;
    }

    @Override
    public ApiResult<DriverDailyDocument> createModel(Account account, DriverDailyDocument model) {
        // Create and save share one path, and the method is chosen from the model's server id
        // rather than from which entry point was called.
        return saveDocument(account, model);
    }

    @Override
    public ApiResult<DriverDailyDocument> saveModel(Account account, DriverDailyDocument model, Map<String, String> parameters) {
        // The parameters argument is ignored; saveDocument builds its own.
        return saveDocument(account, model);
    }

    private ApiResult<DriverDailyDocument> saveDocument(Account account, DriverDailyDocument model) {
        // The model is serialized as a one-element list and sent as the "json" form part, which
        // has no file name.
        RequestBody documentBody = getParser().serialize(Collections.singletonList(model));

        MultipartBody.Builder builder =
            new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", null, documentBody);

        Map<String, Media> mediaToSend = new HashMap<>();

        for (Media media : model.getMedia()) {
            // Only media whose getServerId is 0 are attached, and only if the file exists; the
            // rest are skipped without error.
            if (media.getServerId() == 0L) {
                File dataFile = new File(media.getPath());

                if (dataFile.exists()) {
                    RequestBody fileBody =
                        RequestBody.create(ApiClient.MEDIA_TYPE_JPEG, dataFile);

                    // The form field name and the file name are both the media's file name. Two
                    // media with the same name would add two parts, but only the later one is kept
                    // in mediaToSend.
                    builder.addFormDataPart(media.getFileName(), media.getFileName(), fileBody);
                    mediaToSend.put(media.getFileName(), media);
                }
            }
        }

        Map<String, String> parameters = new HashMap<>();
        // The request is always a POST; _method asks for PUT when the model's getServerId is
        // non-zero.
        parameters.put("_method", model.getServerId() == 0 ? "POST" : "PUT");

        // The multipart body is sent through newPostCall together with the _method parameter.
        Call saveCall = getOkHttpHelper().newPostCall(account, getPath(), builder.build(), parameters);
        ApiResult<DriverDailyDocument> result = parseModel(getOkHttpHelper().executeLogged(saveCall), account);
        DriverDailyDocument savedDocument = result.getData();

        // If parsing yields no document, no media ids are updated, and the result is returned as
        // it is.
        if (savedDocument != null) updateMediaIds(mediaToSend, savedDocument);
        return result;
    }

    /**
     * Pairs returned media with sent media by file key. The local media takes the server's
     * getServerId and is saved to the cache; the returned media takes the local getLocalId.
     * Unmatched returned media are left unchanged.
     */
    private void updateMediaIds(Map<String, Media> mediaToSend, DriverDailyDocument savedDocument) {
        for (Media savedMedia : savedDocument.getMedia()) {
            Media media = mediaToSend.get(savedMedia.getFileName());

            if (media != null) {
                media.setServerId(savedMedia.getServerId());
                savedMedia.setLocalId(media.getLocalId());

                // Only matched local media are persisted to the cache, once they hold the server
                // id.
                documentMediaCache.save(media);
            }
        }
    }

    @Override
    protected void onParsed(List<DriverDailyDocument> data, Account account) {
        // Nulls are removed first so that the media loop below never dereferences a null document.
        for (Iterator<DriverDailyDocument> iterator = data.iterator(); iterator.hasNext();) {
            DriverDailyDocument document = iterator.next();
            if (document == null) iterator.remove();
        }

        for (DriverDailyDocument document : data) {
            for (Media media : document.getMedia()) {
                // downloadMedia is called for every media item of every document, in list order.
                mediaFileHelper.downloadMedia(media, account);
            }
        }
    }
}
