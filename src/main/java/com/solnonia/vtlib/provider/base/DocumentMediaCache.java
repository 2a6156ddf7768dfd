/*
 * Adapts the shared media repository to driver daily document media: it reads a document's media
 * by the document's local id and appends that media's write operations to a caller's batch.
 */
package com.solnonia.vtlib.provider.base;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

/**
 * Media rows of driver daily documents, keyed by the document's local id.
 */
public class DocumentMediaCache extends MediaRepository {

    public DocumentMediaCache(Context context) {
        super(context, VtContract.MediaDriverDailyDocument.CONTENT_URI, VtContract.MediaDriverDailyDocument.COLUMNS);
    }

    public List<Media> getMediaForDocument(long documentId) {
        return findAllByReference(documentId);
    }

    /**
     * backRef is passed on unchanged to syncMedia, as DvirFormProvider passes its form operation's
     * batch index.
     */
    public void addMediaOperations(List<ContentProviderOperation> operations, List<Media> media, long documentId, int backRef) {
        syncMedia(operations, media, documentId, backRef);
    }
}
