/*
 * Converts zone rows (description, radius, title, units, center and shape) to and from Zone. The
 * center and shape geometries are stored as WKB blobs, written and read with the JTS WKBWriter and
 * WKBReader. Units are stored as the enum name and read back with meters as the fallback.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

public class ZoneDbAdapter extends BaseRepository {

	public ZoneDbAdapter(Context context) {
        super(context, VtContract.Zone2.CONTENT_URI, VtContract.Zone2.COLUMNS);
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((Zone) model);
    }

    public IModel modelFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    // Geometry <-> WKB conversion via the bundled geometry library
    private static byte[] serializeGeometry(org.locationtech.jts.geom.Geometry geom) {
        // A null geometry gives a null blob, which ContentValues stores as SQL NULL.
        if (geom != null) {
            org.locationtech.jts.io.WKBWriter wk = new org.locationtech.jts.io.WKBWriter();

            return wk.write(geom);
        }

        return null;
    }

    private static org.locationtech.jts.geom.Geometry parseGeometry(byte[] wkb) {
        // A null blob or one that fails to parse gives null; the parse error is logged, not
        // thrown, so the zone still loads without that geometry.
        if (wkb != null) {
            org.locationtech.jts.io.WKBReader reader = new org.locationtech.jts.io.WKBReader();

            try {
                return reader.read(wkb);
            } catch (org.locationtech.jts.io.ParseException e) {
                Log.e("ZoneDbAdapter", "Error parsing geometer wkb.", e);
                return null;
            }
        }

        return null;
    }

    public Zone fromCursor(Cursor c) {
        Zone z = new Zone();

        fillBaseFields(c, z);

        z.setDescription(c.getString(c.getColumnIndex("description")));
        z.setRadius(c.getDouble(c.getColumnIndex("radius")));
        z.setTitle(c.getString(c.getColumnIndex("title")));

        // Zone.Units.meters is the fallback for a units value the parser cannot map.
        z.setUnits(EnumParser.enumValueOrDefault(
        		Zone.Units.class, 
        		c.getString(c.getColumnIndex("units")), 
        		Zone.Units.meters));
        
        // center_wkt and shape_wkt hold the WKB bytes written by serializeGeometry.
        z.setCenter(parseGeometry(c.getBlob(c.getColumnIndex("center_wkt"))));
        z.setShape(parseGeometry(c.getBlob(c.getColumnIndex("shape_wkt"))));

        return z;
    }

    public ContentValues toValues(Zone z) {
        ContentValues values = toBaseValues(z);

        values.put("radius", z.getRadius());
        values.put("title", z.getTitle());
        // getUnits() must be non-null; name() gives the form that fromCursor parses back.
        values.put("units", z.getUnits().name());
        values.put("center_wkt", serializeGeometry(z.getCenter()));
        values.put("shape_wkt", serializeGeometry(z.getShape()));
        // rest_state is written as the enum name; if toBaseValues already put this key, this later
        // put replaces it.
        values.put("rest_state", z.getRestStateValue().name());

        return values;
    }

}
