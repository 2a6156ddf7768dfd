/*
 * Maps asset rows of the content provider to IAsset objects and back, and queries assets for
 * lookups, visibility lists and paging. fromCursor rebuilds an Asset from one row, then runs extra
 * queries for its visibility sets, custom fields and form ids. toContentValues and the two
 * operation builders go the other way and append batch operations, including the link rows for
 * fields, visibility sets and forms. The finder methods build selections that leave out rows whose
 * rest_state is DELETING, and some also leave out rows with deleted_at set.
 */
package com.solnonia.vtlib.provider.adapters

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.solnonia.model.IAsset
import com.solnonia.model.IAssetGroup
import com.solnonia.model.impl.AssetType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.IftaState
import com.solnonia.model.impl.RegulationMode
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.model.impl.Asset
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.util.EnumParser
import com.solnonia.vtlib.util.ObjectSerializer
import org.joda.time.DateTime

/**
 * Repository for assets, bound to the Asset2 content URI and column set that BaseRepository uses
 * for its generic queries.
 */
class AssetDbHelper(context: Context) : BaseRepository<IAsset>(
    context,
    VtContract.Asset2.CONTENT_URI, VtContract.Asset2.COLUMNS
) {

    /**
     * Each call queries the provider three more times for the row's visibility sets, fields and
     * forms, so reading N assets makes 3N extra queries.
     */
    override fun fromCursor(c: Cursor): IAsset {
        val item = Asset()
        super.fillBaseFields(c, item)

        // The group is stored as a serialized blob and read back by deserializing it and casting
        // to IAssetGroup.
        item.setAssetGroup(ObjectSerializer.deserializeObject(
            c.getBlob(c.getColumnIndex("asset_group"))
        ) as IAssetGroup?)

        item.setAssetImageId(c.getLong(c.getColumnIndex("image")))

        // A NULL column leaves assetType as the Asset default, while any non-null text goes
        // through enumValueOrDefault with Vehicle as the fallback.
        if (!c.isNull(c.getColumnIndex("asset_type"))) {
            val assetType =
                EnumParser.enumValueOrDefault(
                    AssetType::class.java,
                    c.getString(c.getColumnIndex("asset_type")), AssetType.Vehicle
                )
            item.assetType = assetType
        }

        item.setExternalId(c.getString(c.getColumnIndex("external_id")))

        item.setExternalUrl(c.getString(c.getColumnIndex("external_url")))

        val gpsSourceString = c.getString(c.getColumnIndex("gps_source"))
        // This column has no null check, so a NULL value is passed to enumValueOrDefault together
        // with EITHER_DEVICE as the fallback.
        val gpsSource = EnumParser.enumValueOrDefault(GpsSource::class.java, gpsSourceString, GpsSource.EITHER_DEVICE)
        item.setGpsSource(gpsSource)

        if (!c.isNull(c.getColumnIndex("deleted_at"))) {
            // deleted_at holds epoch milliseconds, which the Joda DateTime(long) constructor takes
            // directly.
            val deletedAt = c.getLong(c.getColumnIndex("deleted_at"))
            item.setDeletedAt(DateTime(deletedAt))
        }

        if (!c.isNull(c.getColumnIndex("home_terminal_id"))) {
            item.setHomeTerminalId(c.getLong(c.getColumnIndex("home_terminal_id")))
        }

        item.setImageUrl(c.getString(c.getColumnIndex("image_url")))

        item.setName(c.getString(c.getColumnIndex("name")))

        if (!c.isNull(c.getColumnIndex("license_plate"))) {
            item.setLicensePlate(c.getString(c.getColumnIndex("license_plate")))
        }

        if (!c.isNull(c.getColumnIndex("license_plate_state"))) {
            // The state name must match an IftaState constant exactly, or valueOf throws. The
            // catch swallows that, so an unknown value such as a lower-case name leaves the state
            // unset.
            try {
                val iftaStateString = c.getString(c.getColumnIndex("license_plate_state"))
                item.setIftaState(IftaState.valueOf(iftaStateString))

            } catch (_: IllegalArgumentException) {
            }
        }

        val regulationModeString = c.getString(c.getColumnIndex("regulation_mode"))
        // As with gps_source, there is no null check here, and AOBRD is the fallback passed in.
        val regulationMode =
            EnumParser.enumValueOrDefault(RegulationMode::class.java, regulationModeString, RegulationMode.AOBRD)
        item.setRegulationMode(regulationMode)

        if (!c.isNull(c.getColumnIndex("use_manual_engine_hours"))) {
            // Flags are stored as integers and only 1 counts as true, so 0 or 2 both give false. A
            // NULL column leaves the Asset default.
            item.setUseManualEngineHours(c.getInt(c.getColumnIndex("use_manual_engine_hours")) == 1)
        }

        if (!c.isNull(c.getColumnIndex("use_gps_odometer"))) {
            item.setUseGpsOdometer(c.getInt(c.getColumnIndex("use_gps_odometer")) == 1)
        }

        item.setVideoUrl(c.getString(c.getColumnIndex("video_url")))

        item.setVin(c.getString(c.getColumnIndex("vin")))

        item.setPortType(c.getString(c.getColumnIndex("portType")))

        // item.localId keys this lookup and the field and form lookups below.
        item.setVisibilitySetIds(getVisibilitySetIds(item.localId))

        if (!c.isNull(c.getColumnIndex("odometer_offset_km"))) {
            item.setOdometerOffsetKm(c.getDouble(c.getColumnIndex("odometer_offset_km")))
        }

        val fields = FieldValueTableHelper.queryFieldMap(resolver, VtContract.Asset2.FIELD_URI, "asset_id", item.localId)
        item.setFields(fields)

        item.addFormIds(getFormIds(item.localId))

        return item
    }

    /**
     * The mapping is not symmetric: last_report and last_fact are written here but not read back
     * in fromCursor.
     */
    override fun toContentValues(asset: IAsset): ContentValues {
        val v = toBaseValues(asset)

        v.put("asset_group", ObjectSerializer.serializeObject(asset.group))

        v.put("image", asset.assetImageId)

        // Enums are stored by their constant name, which is the form fromCursor parses back. A
        // null enum becomes SQL NULL.
        if (asset.assetType == null) {
            v.putNull("asset_type")

        } else {
            v.put("asset_type", asset.assetType!!.name)
        }

        if (asset.regulationModeValue == null) {
            v.putNull("regulation_mode")

        } else {
            v.put("regulation_mode", asset.regulationModeValue!!.name)
        }

        if (asset.gpsSourceType == null) {
            v.putNull("gps_source")

        } else {
            v.put("gps_source", asset.gpsSourceType!!.name)
        }

        putValue(v, "deleted_at", asset.deletedAt)

        putValue(v, "external_id", asset.externalId)

        putValue(v, "external_url", asset.externalUrl)

        putValue(v, "home_terminal_id", asset.homeTerminalId)

        putValue(v, "image_url", asset.imageUrl)

        // The cast requires the concrete Asset class; any other IAsset implementation throws
        // ClassCastException here.
        putValue(v, "last_report", (asset as Asset).lastReport)

        v.put("last_fact", ObjectSerializer.serializeObject(asset.lastFact))

        putValue(v, "license_plate", asset.plate)

        // The IFTA state is written to license_plate_state, the same column fromCursor parses with
        // IftaState.valueOf.
        putValue(v, "license_plate_state", asset.iftaStateValue)

        putValue(v, "name", asset.name)

        putValue(v, "use_gps_odometer", asset.isUseGpsOdometer)

        putValue(v, "use_manual_engine_hours", asset.isUseManualEngineHours)

        putValue(v, "video_url", asset.videoUrl)

        putValue(v, "vin", asset.vin)

        // A null or empty port type goes through putValue, while a non-empty one is put directly.
        if (TextUtils.isEmpty(asset.portType)) {
            putValue(v, "portType", asset.portType)
        } else {
            v.put("portType", asset.portType)
        }

        putValue(v, "odometer_offset_km", asset.odometerOffsetKm)

        return v
    }

    /**
     * Link rows are replaced wholesale: first all rows for the asset are deleted, then one row per
     * current id is inserted. With an empty id list the asset ends up with no links of that kind.
     * The delete must come before the inserts in ops, or the new rows would be removed too.
     */
    public override fun addUpdateOperation(ops: MutableList<ContentProviderOperation>, o: IAsset, checkVersion: Boolean, incrementVersion: Boolean) {
        super.addUpdateOperation(ops, o, checkVersion, incrementVersion)

        // Field values are replaced through FieldValueTableHelper before the visibility and form
        // links are rewritten.
        FieldValueTableHelper.addReplaceOperations(ops, resolver, VtContract.Asset2.FIELD_URI, "asset_id", o)

        val delOp = ContentProviderOperation
            .newDelete(VtContract.Asset2.VISIBILITY_SET_URI)
            .withSelection("asset_id=?", arrayOf(o.localId.toString()))
            .build()

        ops.add(delOp)

        for (setId in o.visibilitySetIds) {
            val insOp = ContentProviderOperation
                .newInsert(VtContract.Asset2.VISIBILITY_SET_URI)
                .withValue("asset_id", o.localId)
                .withValue("visibility_set_id", setId)
                .build()

            ops.add(insOp)
        }

        val deleteFormsOp = ContentProviderOperation
            .newDelete(VtContract.Asset2.FORM_URI)
            .withSelection("asset_id=?", arrayOf(o.localId.toString()))
            .build()

        ops.add(deleteFormsOp)

        for (fid in o.formIds) {
            val insertFormOp = ContentProviderOperation
                .newInsert(VtContract.Asset2.FORM_URI)
                .withValue("asset_id", o.localId)
                .withValue("form_id", fid)
                .build()

            ops.add(insertFormOp)
        }
    }

    /**
     * The new asset has no local id yet, so the link rows take asset_id from the result of the
     * asset insert through a back reference.
     */
    public override fun addInsertOperation(ops: MutableList<ContentProviderOperation>, o: IAsset) {
        super.addInsertOperation(ops, o)

        // Index of the asset insert, used as back reference for the asset id
        val assetRefIndex = ops.size - 1

        // The index assumes super appended exactly one operation, the asset insert, at the end.
        // For example, if ops held 3 entries before the call, the insert sits at index 3 and every
        // link row refers to result 3.
        FieldValueTableHelper.addInsertOperations(
            ops,
            resolver, VtContract.Asset2.FIELD_URI, "asset_id", o, assetRefIndex
        )

        for (setId in o.visibilitySetIds) {
            val insOp = ContentProviderOperation
                .newInsert(VtContract.Asset2.VISIBILITY_SET_URI)
                .withValueBackReference("asset_id", assetRefIndex)
                .withValue("visibility_set_id", setId)
                .build()

            ops.add(insOp)
        }

        for (fid in o.formIds) {

            val insertFormOp = ContentProviderOperation
                .newInsert(VtContract.Asset2.FORM_URI)
                .withValueBackReference("asset_id", assetRefIndex)
                .withValue("form_id", fid)
                .build()

            ops.add(insertFormOp)
        }
    }

    /**
     * The MAC address is matched against the custom field named __eld_mac_address. The argument is
     * uppercased, so it only matches stored values in upper case.
     */
    fun findByMacAddress(macAddress: String): IAsset? {
        return readOne(
            resolver.query(
                VtContract.Asset2.JOIN_URI, null,
                "SELECT a.* FROM asset a INNER JOIN asset_field f on a._id=f.asset_id " +
                        "WHERE f.name=? and f.value=? and a.rest_state!=?",
                arrayOf("__eld_mac_address", macAddress.uppercase(), RestState.DELETING.name), null
            )
        )
    }

    /**
     * Returns one page of Vehicle and Trailer assets that are not deleted and belong to any of the
     * given sets. DISTINCT collapses the duplicate rows an asset gets when it is in several sets.
     * Paging rides on the sort clause, so limit 20 and offset 40 give rows 41 to 60 in
     * case-insensitive name order.
     */
    fun findPage(limit: Int, offset: Int, visibilitySetIds: LongArray): List<IAsset> {

        // The ids are joined into the IN list as literals, so the array [3, 7] becomes "in (3,7)".
        val sql = "SELECT DISTINCT a.* FROM asset a INNER JOIN asset_visibility_set v on " +
                "a._id=v.asset_id WHERE v.visibility_set_id in (" + TextUtils.join(",", visibilitySetIds.toList()) + ") " +
                "AND a.asset_type in (?,?) AND a.deleted_at is null AND a.rest_state!=?"

        val args = arrayOf<String>(AssetType.Vehicle.name, AssetType.Trailer.name, RestState.DELETING.name)

        return readList(
            resolver.query(
                VtContract.Asset2.JOIN_VISIBILITY_SETS_URI,
                null,
                sql,
                args,
                "name COLLATE NOCASE ASC LIMIT $limit OFFSET $offset"
            )
        )
    }

    /**
     * The ids are inlined into the IN clause, and rows that are deleted or DELETING are filtered
     * out. Ids with no matching row are simply absent from the result.
     */
    fun findByIds(assetIds: List<Long>): List<IAsset> {
        val whereList = ArrayList<String>()

        whereList.add("_id in (${TextUtils.join(",", assetIds)})")
        whereList.add("deleted_at IS NULL")
        whereList.add("rest_state !=?")

        return readList(
            resolver.query(
                uri,
                null,
                TextUtils.join(" and ", whereList),
                arrayOf(RestState.DELETING.name),
                null
            )
        )
    }

    /**
     * Same filter as findByIds, but it matches on the server-side id column.
     */
    fun findByServerIds(assetServerIds: List<Long>): List<IAsset> {
        val whereList = ArrayList<String>()

        whereList.add("server_id in (${TextUtils.join(",", assetServerIds)})")
        whereList.add("deleted_at IS NULL")
        whereList.add("rest_state !=?")

        return readList(
            resolver.query(
                uri,
                null,
                TextUtils.join(" and ", whereList),
                arrayOf(RestState.DELETING.name),
                null
            )
        )
    }

    /**
     * Uses the same filter as findVisible but counts distinct asset ids instead of loading rows.
     * It returns 0 when the query gives no cursor or no row.
     */
    fun countVisible(visibilitySetIds: LongArray): Int {
        val sql = "SELECT count(DISTINCT a._id) as count FROM asset a INNER JOIN asset_visibility_set v on a._id=v.asset_id WHERE v.visibility_set_id in (" + TextUtils.join(",", visibilitySetIds.toList()) + ") AND a.asset_type in (?,?) AND a.deleted_at is null AND a.rest_state!=?"
        val args = arrayOf<String>(AssetType.Vehicle.name, AssetType.Trailer.name, RestState.DELETING.name)
        var count = 0

        val cursor = resolver.query(VtContract.Asset2.JOIN_VISIBILITY_SETS_URI, null, sql, args, null)
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0)
            cursor.close()
        }

        return count
    }

    /**
     * Returns every visible Vehicle and Trailer ordered by name ignoring case, with no paging.
     */
    fun findVisible(visibilitySetIds: LongArray): List<IAsset> {
        val sql = "SELECT DISTINCT a.* FROM asset a INNER JOIN asset_visibility_set v on a._id=v.asset_id WHERE v.visibility_set_id in (" + TextUtils.join(",", visibilitySetIds.toList()) + ") AND a.asset_type in (?,?) AND a.deleted_at is null AND a.rest_state!=?"

        val args = ArrayList<String>()
        args.add(AssetType.Vehicle.name)
        args.add(AssetType.Trailer.name)
        args.add(RestState.DELETING.name)

        return readList(
            resolver.query(
                VtContract.Asset2.JOIN_VISIBILITY_SETS_URI,
                null,
                sql,
                args.toTypedArray(),
                "name COLLATE NOCASE ASC"
            )
        )
    }

    /**
     * Needs an exact name match and excludes only DELETING rows, so an asset with deleted_at set
     * can still be returned.
     */
    fun findByName(assetName: String): IAsset? {
        return readOne(
            resolver.query(
                uri,
                null,
                "rest_state!=? AND name==?",
                arrayOf(RestState.DELETING.name, assetName), null
            )
        )
    }

    /**
     * Uses the same rules as findByName, but matches on the VIN.
     */
    fun findByVin(vin: String): IAsset? {
        return readOne(
            resolver.query(
                uri,
                null,
                "rest_state!=? AND vin==?",
                arrayOf(RestState.DELETING.name, vin), null
            )
        )
    }

    /**
     * The ids come back in ascending order, and a null cursor gives an empty list.
     */
    private fun getFormIds(assetId: Long): List<Long> {
        val formIds: ArrayList<Long>
        val cursor = resolver.query(VtContract.Asset2.FORM_URI, arrayOf("form_id"), "asset_id=?", arrayOf(assetId.toString()), "form_id ASC")

        if (cursor == null) {
            formIds = ArrayList(0)

        } else {
            formIds = ArrayList()
            cursor.moveToFirst()

            // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop does
            // not run.
            while (!cursor.isAfterLast) {

                formIds.add(cursor.getLong(0))

                cursor.moveToNext()
            }
            cursor.close()
        }

        return formIds
    }

    /**
     * The array is sized from cursor.count and filled in row order. A null cursor or no rows gives
     * an empty array.
     */
    private fun getVisibilitySetIds(assetId: Long): LongArray {
        val setIds: LongArray
        val cursor =
            resolver.query(VtContract.Asset2.VISIBILITY_SET_URI, arrayOf("visibility_set_id"), "asset_id=?", arrayOf(assetId.toString()), null)

        if (cursor == null) {
            setIds = LongArray(0)

        } else {

            setIds = LongArray(cursor.count)

            cursor.moveToFirst()

            var i = 0
            while (!cursor.isAfterLast) {

                setIds[i] = cursor.getLong(0)

                cursor.moveToNext()

                i++
            }

            cursor.close()
        }

        return setIds
    }


}
