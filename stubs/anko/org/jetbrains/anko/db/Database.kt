// Stand-in for Anko SQLite (org.jetbrains.anko:anko-sqlite, not served on Maven Central):
// the helper, table, insert/update/delete/select and parser calls the app makes, on Android's SQLiteDatabase.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {

    /**
     * Unlike Anko, which counts nested use calls and closes the database when the outermost one
     * returns, this stub hands over the writable database and never closes it.
     */
    @Synchronized
    fun <T> use(f: (SQLiteDatabase) -> T): T = f(writableDatabase)
}

class SqlType(private val text: String) {
    operator fun plus(modifier: SqlType) = SqlType("$text ${modifier.text}")
    override fun toString() = text
}

val INTEGER = SqlType("INTEGER")
val REAL = SqlType("REAL")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val NOT_NULL = SqlType("NOT NULL")
val UNIQUE = SqlType("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val exists = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $exists`$tableName`(" + columns.joinToString(", ") { "`${it.first}` ${it.second}" } + ");")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean) {
    execSQL("DROP TABLE " + (if (ifExists) "IF EXISTS " else "") + "`$tableName`;")
}

fun SQLiteDatabase.transaction(code: (SQLiteDatabase) -> Unit) {
    beginTransaction()
    try {
        code(this)
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.delete(tableName: String, whereClause: String): Int = delete(tableName, whereClause, null)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

/** Turns each `{name}` of the clause into a `?` bound to the named value. */
private fun bindNamed(select: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val values = args.toMap()
    val bound = ArrayList<String>()
    // Anko writes each named value into the SQL text itself, quoting strings; this stub binds each
    // one as a ? argument in its toString form instead.
    val sql = Regex("\\{([^}]+)\\}").replace(select) {
        bound.add(values.getValue(it.groupValues[1]).toString())
        "?"
    }
    return sql to bound.toTypedArray()
}

class SelectQueryBuilder(
    private val db: SQLiteDatabase, private val tableName: String, private val columns: Array<out String>
) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (sql, bound) = bindNamed(select, args)
        selection = sql
        selectionArgs = bound
        return this
    }

    fun <T> exec(f: (Cursor) -> T): T = db.query(tableName, columns, selection, selectionArgs, null, null, null).use(f)
}

class UpdateQueryBuilder(
    private val db: SQLiteDatabase, private val tableName: String, private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null

    fun whereArgs(select: String): UpdateQueryBuilder {
        selection = select
        return this
    }

    fun exec(): Int = db.update(tableName, values.toContentValues(), selection, null)
}

private fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val values = ContentValues()
    for ((key, value) in this) {
        when (value) {
            null -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Float -> values.put(key, value)
            is Double -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            else -> values.put(key, value.toString())
        }
    }
    return values
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

val LongParser = object : RowParser<Long> {
    override fun parseRow(columns: Array<Any?>): Long = (columns[0] as Number).toLong()
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_BLOB -> getBlob(it)
        else -> getString(it)
    }
}

fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? {
    if (count > 1) throw IllegalStateException("parseOpt accepts only cursors with getCount() <= 1")
    return if (moveToFirst()) parser.parseRow(readRow()) else null
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    while (moveToNext()) list.add(parser.parseRow(readRow()))
    return list
}
