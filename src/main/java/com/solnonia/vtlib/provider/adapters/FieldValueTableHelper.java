/*
 * Stores a model's extra fields as name/value rows in a child table, each row linked to its parent
 * through a key column named by the caller. Rows can be replaced for an existing parent by its
 * local id, inserted in the same batch as a new parent through a back-reference, or read back into
 * a map.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.model.IFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldValueTableHelper {

    /**
     * Deletes every field row for the parent, then inserts one row per map entry. The delete must
     * come first, or it would also remove the new rows. The parent key is fields.getLocalId(),
     * so the parent row must already exist.
     */
    public static void addReplaceOperations(
            List<ContentProviderOperation> ops, ContentResolver resolver, Uri contentUri, String keyColumn, IFields fields
    ) {
        ops.add(
                ContentProviderOperation.newDelete(contentUri)
                        .withSelection(keyColumn + "=?", new String[] { Long.toString(fields.getLocalId()) })
                        .build()
        );
        for (Map.Entry<String, String> entry : fields.getFieldMap().entrySet()) {
            ops.add(
                    ContentProviderOperation.newInsert(contentUri)
                            .withValue("name", entry.getKey())
                            .withValue("value", entry.getValue())
                            .withValue(keyColumn, fields.getLocalId())
                            .build()
            );
        }
    }

    /**
     * Reads every name/value row for the parent into a map. An empty result gives an empty map,
     * since isAfterLast is already true after moveToFirst; a repeated name keeps the value read
     * last, and SQL NULL values map to null.
     */
    public static Map<String, String> queryFieldMap(ContentResolver resolver, Uri fieldUri, String parentKeyColumn, long parentRowId) {
        // query
        Cursor c =
            resolver.query(
                fieldUri,
                new String[] { "name", "value" },
                parentKeyColumn + "=?",
                new String[] { String.valueOf(parentRowId) },
                null
            );

        // read
        Map<String, String> fieldMap = new HashMap<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String name = c.getString(0);
            String value = c.isNull(1) ? null : c.getString(1);
            fieldMap.put(name, value);
        }

        c.close();
        return fieldMap;
    }

    public static void addInsertOperations(
        List<ContentProviderOperation> ops,
        ContentResolver resolver,
        Uri contentUri,
        String keyColumn,
        IFields fields,
        int position) {
        for (Map.Entry<String, String> entry : fields.getFieldMap().entrySet()) {
            ContentValues v = new ContentValues();
            v.put("name", entry.getKey());
            // A null field value is written as an explicit SQL NULL.
            if (entry.getValue() == null)
                v.putNull("value");
            else
                v.put("value", entry.getValue());

            // withValueBackReference fills keyColumn, when the batch is applied, with the id from
            // the result at position, so position must index the parent insert queued earlier in
            // ops.
            ContentProviderOperation op =
                ContentProviderOperation.newInsert(contentUri).withValues(v).withValueBackReference(keyColumn, position).build();
            ops.add(op);
        }
    }
}
