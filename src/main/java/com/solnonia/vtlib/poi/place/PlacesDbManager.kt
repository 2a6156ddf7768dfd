/*
 * Keeps a local SQLite table of places in step with a server and answers radius searches over it.
 * On first use of the object, init puts the places.db bundled in the app assets into the database
 * path when none exists, or when the stored lastUpdatedTime is older than INITIAL_SYNC_TIME, and
 * builds an Anko helper that defines a places table and a one-row global table. syncWithServer
 * pages through place changes and then rating changes, writing each page in a transaction and
 * saving the page's last updatedAt in global so the next request resumes after it. The find
 * methods turn a radius in miles into a degree box plus ellipse and map the matching rows to Place
 * through PlaceRowMapper.
 */
package com.solnonia.vtlib.poi.place

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.util.DateTimeParser
import org.apache.commons.io.FileUtils
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.LongParser
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update
import java.io.File
import java.io.IOException

object PlacesDbManager {

    /**
     * Compared with the stored lastUpdatedTime in milliseconds; when the stored value is smaller,
     * init copies the asset database again.
     */
    private val INITIAL_SYNC_TIME = 1568012944000
    /**
     * Limits in radians that computeBoundingBox uses to detect a nearby pole and to wrap
     * longitudes back into range.
     */
    private val MIN_LATITUDE_RAD = Math.toRadians(-90.0)
    private val MAX_LATITUDE_RAD = Math.toRadians(90.0)
    private val MIN_LONGITUDE_RAD = Math.toRadians(-180.0)
    private val MAX_LONGITUDE_RAD = Math.toRadians(180.0)

    /**
     * Every read and write goes through this helper; it must be assigned before init calls
     * getGlobalLong, which uses it.
     */
    private val dbHelper: ManagedSQLiteOpenHelper

    init {
        val instance = VtApplication.getInstance()
        val databasePath = instance.getDatabasePath("places.db")

        // The copy runs before the helper exists, so the helper opens the bundled file rather than
        // a new empty one.
        if (!databasePath.exists()) {
            copyDatabaseFromAssets(instance, databasePath)
        }

        dbHelper = object : ManagedSQLiteOpenHelper(instance, "places.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                createTables(db)
            }

            // Any version change drops both tables and recreates them, which discards all synced
            // places and both sync timestamps.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                db.dropTable("places", true)
                db.dropTable("global", true)
                createTables(db)
            }

            private fun createTables(db: SQLiteDatabase) {
                db.createTable(
                    "places", true,
                    "ident" to INTEGER + PRIMARY_KEY + UNIQUE + NOT_NULL,
                    "address" to TEXT,
                    "city" to TEXT,
                    "state" to TEXT,
                    "country" to TEXT,
                    "highway" to TEXT,
                    "exit" to TEXT,
                    "latitude" to REAL,
                    "longitude" to REAL,
                    "rating" to REAL,
                    "zip" to TEXT,
                    "title" to TEXT,
                    "tid" to INTEGER,
                    "sid" to INTEGER,
                    "overNightParking" to INTEGER
                )

                db.createTable(
                    "global", true,
                    "lastUpdatedTime" to INTEGER,
                    "lastRatingUpdatedTime" to INTEGER
                )

                // global gets one row with both times 0; putGlobalValue and getGlobalLong work on
                // this single row.
                db.insert(
                    "global",
                    "lastUpdatedTime" to 0,
                    "lastRatingUpdatedTime" to 0
                )
            }
        }

        // The bundled database is newer than the local one: copy it again
        if (INITIAL_SYNC_TIME > getGlobalLong("lastUpdatedTime")) {
            // getGlobalLong also yields 0 when global is empty or the read throws, so those cases
            // lead to this copy as well.
            copyDatabaseFromAssets(instance, databasePath)
        }
    }

    /**
     * Returns true when the asset was copied and false after logging an IOException; init does not
     * look at the result.
     */
    private fun copyDatabaseFromAssets(context: Context, databasePath: File): Boolean {
        return try {
            FileUtils.copyInputStreamToFile(context.assets.open("places.db"), databasePath)
            true
        } catch (e: IOException) {
            Log.e("PlacesDbManager", "Failed copy places.db to database path", e)
            false
        }
    }

    /**
     * Reads colName from global; no row gives null from parseOpt, which maps to 0, and any
     * throwable is logged and also gives 0, so callers cannot tell a stored 0 from a failure.
     */
    private fun getGlobalLong(colName: String): Long {
        try {
            return dbHelper.use { db: SQLiteDatabase ->
                db.select(
                    "global",
                    colName
                ).exec { it.parseOpt(LongParser) }
            } as Long? ?: 0L
        } catch (t: Throwable) {
            Log.e("PlacesDbManager", "Failed get global value: $colName", t)
        }

        return 0
    }

    /**
     * The update has no where clause, so it writes key in every row of global.
     */
    private fun putGlobalValue(db: SQLiteDatabase, key: String, value: Any) {
        db.update("global", key to value).exec()
    }

    /**
     * Runs the place sync and then the rating sync, blocking on network calls; returns without
     * doing anything when there is no app component, foreground session or account.
     */
    fun syncWithServer() {
        val instance = VtApplication.getInstance()
        val sessionManager = instance.appComponent?.sessionManager ?: return
        val session = sessionManager.getForegroundSession() ?: return
        val account = session.account ?: return

        val apiClient = instance.appComponent.apiClient
        val gson = instance.appComponent.gson

        var errorMessage = "sync database places failed"
        try {
            // sync places
            do {
                val params = HashMap<String, String>()
                // The timestamp is read again on every pass, so the value saved by the previous
                // page's transaction becomes this page's updated_at.
                params["updated_at"] =
                    DateTimeParser.DATE_TIME_UTC_MILLIS.print(getGlobalLong("lastUpdatedTime"))

                val response = apiClient.executeLogged(
                    apiClient.newGzipGetCall(
                        account,
                        instance.getString(R.string.api_update_places),
                        params
                    )
                )

                val placeResponse = response.use {
                    // body()!! throws when the response has no body, and that throwable ends the
                    // sync in the catch below.
                    gson.fromJson(it.body()!!.charStream(), PlaceResponse::class.java)
                }

                if (!placeResponse.results.isNullOrEmpty()) {
                    dbHelper.use {
                        // The transaction commits the page's deletes, inserts and timestamp
                        // together; an exception inside rolls them back, so lastUpdatedTime is
                        // never saved without its rows.
                        it.transaction { db ->
                            for (place in placeResponse.results!!) {
                                // Unpublished results are removed by id instead of being stored.
                                if (!place.published) {
                                    deletePlaceByIdent(db, place.id)
                                } else {
                                    insertPlace(db, place)
                                }
                            }

                            // Only the last result's updatedAt moves the cursor; when it is null,
                            // lastUpdatedTime stays as it was.
                            placeResponse.results!!.last().updatedAt?.let { updatedAt ->
                                putGlobalValue(
                                    db,
                                    "lastUpdatedTime",
                                    updatedAt.time
                                )
                            }
                        }
                    }
                }
            } while (placeResponse.isMoreAvailable)

            // Switched before the rating loop so the log names the phase that threw; any throwable
            // stops both loops, while pages committed earlier stay in the database.
            errorMessage = "sync database rating failed"

            // sync ratings
            do {
                val params = HashMap<String, String>()
                params["updated_at"] =
                    DateTimeParser.DATE_TIME_UTC_MILLIS.print(getGlobalLong("lastRatingUpdatedTime"))

                val response = apiClient.executeLogged(
                    apiClient.newGzipGetCall(
                        account,
                        instance.getString(R.string.api_update_places_rating),
                        params
                    )
                )

                val ratingResponse = response.use {
                    gson.fromJson(it.body()!!.charStream(), RatingResponse::class.java)
                }

                if (!ratingResponse.results.isNullOrEmpty()) {
                    dbHelper.use {
                        it.transaction { db ->
                            for (rating in ratingResponse.results!!) {
                                // updateRating changes only rows already present; a rating for an
                                // ident not in places changes nothing.
                                updateRating(db, rating)
                            }

                            ratingResponse.results!!.last().updatedAt?.let { ratingUpdatedAt ->
                                putGlobalValue(
                                    db,
                                    "lastRatingUpdatedTime",
                                    ratingUpdatedAt.time
                                )
                            }
                        }
                    }
                }
            } while (ratingResponse.moreAvailable)
        } catch (t: Throwable) {
            Log.e("PlacesDbManager", errorMessage, t)
        }
    }

    /**
     * Keeps rows whose tid is 9 or 2 inside the radius.
     */
    fun findServicePlacesNear(latitude: Double, longitude: Double, radiusMiles: Double): List<Place> {
        return queryPlacesNear(
            latitude, longitude, radiusMiles,
            "tid = 9 or tid = 2"
        )
    }

    /**
     * tid 4 counts only when overNightParking is 1, the value insertPlace writes from
     * amenities.overnightParking.
     */
    fun findParkingPlacesNear(latitude: Double, longitude: Double, radiusMiles: Double): List<Place> {
        return queryPlacesNear(
            latitude, longitude, radiusMiles,
            "tid = 2 or tid = 3 " +
                    "or (tid = 4 and overNightParking = 1) " +
                    "or tid = 8"
        )
    }

    fun findWeighStationsNear(latitude: Double, longitude: Double, radiusMiles: Double): List<Place> {
        return queryPlacesNear(
            latitude, longitude, radiusMiles,
            "tid = 1"
        )
    }

    /**
     * categoryFilter is pasted into the SQL inside parentheses so its or terms stay grouped after
     * the spatial test; null leaves only the spatial test.
     */
    private fun queryPlacesNear(
        latitude: Double,
        longitude: Double,
        radiusMiles: Double,
        categoryFilter: String?
    ): List<Place> {
        // One mile is 1.609344 km, so 10 miles give 16093.44 meters.
        val radiusMeters = 1.609344 * radiusMiles * 1000
        val box = computeBoundingBox(latitude, longitude, radiusMeters)
        val minLat = box[0]
        val maxLat = box[1]
        val minLong = box[2]
        val maxLong = box[3]

        // ea and eb are half the box width and height in degrees, used as semi-axes of an ellipse
        // around the point; the box clause narrows rows and the ellipse clause drops the corners.
        // At 45° and 10 miles, eb ≈ 0.1446 and ea ≈ 0.2044, so a place 0.1° north and 0.1° east
        // gives 0.01/0.0209 + 0.01/0.0418 ≈ 0.72 and is kept.
        val ea = (maxLong - minLong) / 2
        val eb = (maxLat - minLat) / 2

        return dbHelper.use {
            it.select(
                "places",
                "ident", "address", "city",
                "state", "country", "highway",
                "exit", "latitude", "longitude",
                "rating", "zip", "title",
                "tid", "sid", "overNightParking"
            )
                .whereArgs(
                    "latitude >= {minLat} " +
                            "and latitude <= {maxLat} " +
                            "and longitude >= {minLon} " +
                            "and longitude <= {maxLon} " +
                            "and ((latitude - {latitude}) * (latitude - {latitude}) / {ellipseB} " +
                            "+ (longitude - {longitude}) * (longitude - {longitude}) / {ellipseA} <= 1) " +
                            (if (categoryFilter != null) {
                                "and ($categoryFilter)"
                            } else ""),
                    "minLat" to minLat,
                    "maxLat" to maxLat,
                    "minLon" to minLong,
                    "maxLon" to maxLong,
                    "latitude" to latitude,
                    "ellipseB" to eb * eb,
                    "longitude" to longitude,
                    "ellipseA" to ea * ea
                )
                .exec { result ->
                    result.parseList(PlaceRowMapper())
                }
        } as List<Place>
    }

    /**
     * Returns [minLat, maxLat, minLong, maxLong] in degrees; distance must be in meters to match
     * radius.
     */
    private fun computeBoundingBox(latitude: Double, longitude: Double, distance: Double): List<Double> {
        val radius = 6378137

        // Arc length divided by radius gives the angle at the centre, e.g. 16093.44 / 6378137 ≈
        // 0.002523 rad ≈ 0.1446°.
        val angularDistance = distance / radius

        val latitudeRad = Math.toRadians(latitude)

        val longitudeRad = Math.toRadians(longitude)

        var minLatRad = latitudeRad - angularDistance
        var maxLatRad = latitudeRad + angularDistance

        var minLongRad: Double
        var maxLongRad: Double

        // Taken only when the latitude span stays strictly between the two poles.
        if (minLatRad > MIN_LATITUDE_RAD && maxLatRad < MAX_LATITUDE_RAD) {
            // The longitude half-width grows as latitude rises; at 45°, asin(sin(0.002523) /
            // 0.7071) ≈ 0.003568 rad ≈ 0.2044°.
            val deltaLongRad = Math.asin(Math.sin(angularDistance) / Math.cos(latitudeRad))

            minLongRad = longitudeRad - deltaLongRad
            if (minLongRad < MIN_LONGITUDE_RAD) {
                // Wraps past the antimeridian, e.g. -179.9° minus 0.2044° gives -180.1044°, which
                // becomes 179.8956°.
                minLongRad += 2 * Math.PI
            }

            maxLongRad = longitudeRad + deltaLongRad
            if (maxLongRad > MAX_LONGITUDE_RAD) {
                maxLongRad -= 2 * Math.PI
            }

        } else {
            // a pole is within the distance
            minLatRad = Math.max(minLatRad, MIN_LATITUDE_RAD)
            maxLatRad = Math.min(maxLatRad, MAX_LATITUDE_RAD)
            // With a pole inside the distance, every longitude is in range, so the box spans the
            // full -180° to 180°.
            minLongRad = MIN_LONGITUDE_RAD
            maxLongRad = MAX_LONGITUDE_RAD
        }

        return listOf(
            Math.toDegrees(minLatRad),
            Math.toDegrees(maxLatRad),
            Math.toDegrees(minLongRad),
            Math.toDegrees(maxLongRad)
        )
    }

    /**
     * Builds a row from PlaceResult and upserts it by ident; when address, location or amenities
     * is null those columns are left out, and since REPLACE removes the old row first, they end up
     * null.
     */
    private fun insertPlace(db: SQLiteDatabase, place: PlaceResult) {
        val data = ContentValues()
        data.put("ident", place.id)
        place.address?.let {
            data.put("address", it.address)
            data.put("city", it.city)
            data.put("state", it.state)
            data.put("country", it.country)
            data.put("highway", it.highway)
            data.put("exit", it.exit)
            data.put("zip", it.zipCode)
        }
        place.location?.let {
            data.put("latitude", it.latitude)
            data.put("longitude", it.longitude)
        }
        data.put("title", place.title)
        data.put("tid", place.tid)
        data.put("sid", place.sid)
        place.amenities?.let {
            // Written as text "1" or "0", but the INTEGER column's affinity stores it as an
            // integer, so PlaceRowMapper reads a Long.
            data.put("overNightParking", if (it.overnightParking) "1" else "0")
        }
        // When ident conflicts, SQLite's REPLACE deletes the old row before inserting, so the
        // stored rating is carried over; the rating sync does not send it again.
        db.rawQuery("select rating from places where ident = ?", arrayOf(place.id.toString())).use {
            if (it.moveToFirst() && !it.isNull(0)) data.put("rating", it.getDouble(0))
        }
        db.insertWithOnConflict(
            "places",
            null,
            data,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun deletePlaceByIdent(db: SQLiteDatabase, ident: Long) {
        // ident is a Long, so the interpolated condition is a plain numeric comparison.
        db.delete("places", "ident = $ident")
    }

    private fun updateRating(db: SQLiteDatabase, rating: RatingResult) {
        // Sets only the rating column of the row whose ident matches; the condition carries its
        // value inline, with no bound arguments.
        db.update("places", "rating" to rating.rating)
            .whereArgs("ident = ${rating.id}")
            .exec()
    }

    /**
     * Maps a selected row by position, so the indexes must follow the column order of the select
     * in queryPlacesNear.
     */
    private class PlaceRowMapper : RowParser<Place> {

        override fun parseRow(row: Array<Any?>): Place = toPlace(row)

        fun toPlace(row: Array<Any?>): Place {
            // ident is the non-null primary key, so this cast is hard; the other columns may be
            // null and fall back to null, 0.0, 0 or false.
            val id = row[0] as Long
            val address = row[1] as? String
            val city = row[2] as? String
            val state = row[3] as? String
            val country = row[4] as? String
            val highway = row[5] as? String
            val exit = row[6] as? String
            val latitude = row[7] as? Double ?: 0.0
            val longitude = row[8] as? Double ?: 0.0
            val rate = row[9] as? Double ?: 0.0
            val zipCode = row[10] as? String
            val title = row[11] as? String
            val categoryId = (row[12] as? Long)?.toInt() ?: 0
            val subCategoryId = (row[13] as? Long)?.toInt() ?: 0
            // A null or any value other than 1 reads as false.
            val overNightParking = (row[14] as? Long) == 1L
            return Place(
                id, address, city, state, country, highway, exit, latitude, longitude, rate,
                zipCode, title, categoryId, subCategoryId, overNightParking
            )
        }

    }

}
