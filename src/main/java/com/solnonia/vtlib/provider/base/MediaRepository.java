/*
 * Maps Media rows to and from a content provider table whose URI and columns are given by the
 * constructor's caller or a subclass. Each row holds a file path and model_reference_id, the local
 * id of the record the media belongs to. Reads go through cursorToMedia. Writes either go directly
 * through the resolver or are queued as batch operations by syncMedia and addMediaOperation, which
 * can take the owner's id from an earlier insert in the batch. deleteById also removes the file on
 * disk.
 */
package com.solnonia.vtlib.provider.base;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.provider.adapters.BaseRepository;

import java.util.List;
import java.util.Set;

public class MediaRepository extends BaseRepository<Media> {

    public MediaRepository(Context context, Uri uri, Set<String> columns) {
        super(context, uri, columns);
    }

    @Override
    public Media fromCursor(Cursor cursor) {
        return cursorToMedia(cursor);
    }

    public Media cursorToMedia(Cursor c) {
        Media media = new Media();
        fillBaseFields(c, media);

        media.setPath(c.getString(c.getColumnIndex("absolute_path")));
        media.setModelReferenceId(c.getLong(c.getColumnIndex("model_reference_id")));

        return media;
    }

    @Override
    public ContentValues toContentValues(Media model) {
        return mediaToValues(model);
    }

    public ContentValues mediaToValues(Media media) {
        ContentValues v = toBaseValues(media);
        v.put("absolute_path", media.getPath());
        v.put("model_reference_id", media.getModelReferenceId());
        return v;
    }

    @Override
    public int deleteById(long id) {
        // The row is read first to get its path, and the file is deleted before the row.
        Media media = findById(id);
        if (media != null)
            MediaUtils.deleteFile(media.getPath());
        return super.deleteById(id);
    }

    public List<Media> findAllByReference(long reference) {
        Cursor c = getResolver().query(getUri(),
                null, "model_reference_id = ?", new String[] {String.valueOf(reference)}, null);
        return readList(c);
    }

    public Media findByReference(long reference) {
        Cursor c = getResolver().query(getUri(),
                null, "model_reference_id = ?", new String[] {String.valueOf(reference)}, null);
        return readOne(c);
    }

    // Inserts or updates the given media and deletes stored media of the reference that is no longer listed.
    public void syncMedia(List<ContentProviderOperation> operations, List<Media> media, long reference, int backRef) {
        // A snapshot of the reference's current media, keyed by local id; entries still in the map
        // after the loop get delete operations.
        List<Media> allMedia = findAllByReference(reference);
        LongSparseArray<Media> mediaById = new LongSparseArray<>(allMedia.size());
        for (Media m : allMedia) mediaById.put(m.getLocalId(), m);

        if (media != null) {
            for (Media m : media) {
                // The reference is set before the insert-or-update choice, so a reference of 0
                // (owner not yet inserted) is what turns on the back reference below.
                m.setModelReferenceId(reference);

                // Media that has a server id but no local id is matched to its stored row by
                // server id, so it is updated instead of inserted twice.
                if (m.getLocalId() == 0 && m.getServerId() > 0) {
                    Media existing = findByServerId(m.getServerId());
                    if (existing != null) m.setLocalId(existing.getLocalId());
                }

                if (m.getLocalId() > 0) {
                    // The default update matches version_num against the media's current version
                    // when the table has that column.
                    addUpdateOperation(operations, m);
                    // Removing the id from the map keeps that row from being deleted below.
                    mediaById.delete(m.getLocalId());
                } else {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getUri())
                            .withValues(mediaToValues(m));
                    if (m.getModelReferenceId() == 0) {
                        // Example: a new point inserted at batch index 5 leaves reference 0, so
                        // this media's model_reference_id takes the id produced by operation 5.
                        builder.withValueBackReference("model_reference_id", backRef);
                    }
                    operations.add(builder.build());
                }
            }
        }
        for (int i = 0; i < mediaById.size(); i++) {
            long key = mediaById.keyAt(i);
            // These batch deletes remove only the rows; unlike deleteById they do not delete files
            // on disk.
            operations.add(BaseRepository.deleteOperation(getUri(), key));
        }
    }

    /**
     * Applies the same per-item insert-or-update rule as syncMedia to one media item, without
     * deleting any other media of the reference.
     */
    public void addMediaOperation(List<ContentProviderOperation> operations, Media media, long reference, int backRef) {
        media.setModelReferenceId(reference);
        if (media.getLocalId() == 0 && media.getServerId() > 0) {
            Media existing = findByServerId(media.getServerId());
            if (existing != null) media.setLocalId(existing.getLocalId());
        }
        if (media.getLocalId() > 0) {
            addUpdateOperation(operations, media);
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getUri())
                    .withValues(mediaToValues(media));
            if (media.getModelReferenceId() == 0) {
                builder.withValueBackReference("model_reference_id", backRef);
            }
            operations.add(builder.build());
        }
    }
}
