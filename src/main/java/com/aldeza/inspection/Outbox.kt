/*
 * Keeps a per-scope SQLite outbox of inspection captures and one saved board JSON per scope.
 * enqueue stores a capture as PENDING, and the CaptureStore callbacks move it to METADATA_SYNCED,
 * CONFIRMED or FAILED. pending returns the rows not yet CONFIRMED or CLEANED, oldest first.
 * cleanup takes CONFIRMED rows, checks their files against the server, deletes them and marks the
 * row CLEANED, while the other readers build trip, activity and count views from the same table.
 */
package com.aldeza.inspection

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Outbox(context: Context) : SQLiteOpenHelper(context, "fleet-outbox.db", null, 1), CaptureStore {
    private val contextFiles = context.filesDir
    override fun onCreate(db: SQLiteDatabase) {
        // The key (scope, id) allows one row per capture id in each scope; media is a JSON array
        // of {id, path, size, sha256} objects that pending and cleanup read back.
        db.execSQL("CREATE TABLE captures(scope TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,media TEXT NOT NULL,state TEXT NOT NULL,server_id TEXT,error TEXT,PRIMARY KEY(scope,id))")
        db.execSQL("CREATE TABLE configuration(scope TEXT PRIMARY KEY,board TEXT NOT NULL)")
    }

    /**
     * Any call throws IllegalStateException, so opening a database at another schema version fails
     * without touching its rows.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int): Nothing =
        error("Unsupported database upgrade; preserve local originals")

    @SuppressLint("Recycle")
    fun enqueue(item: QueuedCapture) {
        val media = JSONArray()
        item.media.forEach {
            media.put(
                JSONObject().put("id", it.id).put("path", it.path)
                    .put("size", it.size).put("sha256", it.sha256),
            )
        }
        val values = ContentValues().apply {
            put("scope", item.scope.key)
            put("id", item.id)
            put("payload", item.payload)
            put("media", media.toString())
            put("state", "PENDING")
        }
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.rawQuery(
                "SELECT payload FROM captures WHERE scope=? AND id=?",
                arrayOf(item.scope.key, item.id),
            ).use { rows ->
                if (rows.moveToFirst()) {
                    // An identical payload is a no-op that keeps the row's current state; a
                    // different payload under the same key throws, skipping
                    // setTransactionSuccessful so nothing is committed.
                    check(rows.getString(0) == item.payload) {
                        "This draft was already saved; use its existing sync record"
                    }
                } else {
                    db.insertOrThrow("captures", null, values)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @SuppressLint("Recycle")
    override fun pending(scope: Scope): List<QueuedCapture> {
        val result = mutableListOf<QueuedCapture>()
        // Returns PENDING, METADATA_SYNCED and FAILED rows, so failed captures come back for retry
        // in insertion order.
        readableDatabase.rawQuery(
            "SELECT id,payload,media FROM captures WHERE scope=? AND state NOT IN (?,?) ORDER BY rowid",
            arrayOf(scope.key, "CONFIRMED", "CLEANED"),
        ).use { rows ->
            while (rows.moveToNext()) {
                val array = JSONArray(rows.getString(2))
                result.add(
                    QueuedCapture(rows.getString(0), scope, rows.getString(1), List(array.length()) { i ->
                        val value = array.getJSONObject(i)
                        LocalMedia(
                            value.getString("id"),
                            value.getString("path"),
                            value.getLong("size"),
                            value.getString("sha256"),
                        )
                    }),
                )
            }
        }
        return result
    }

    /**
     * Throws unless exactly one row matched, so a callback for an unknown (scope, id) is not
     * silently dropped.
     */
    private fun update(scope: Scope, id: String, values: ContentValues) {
        check(
            writableDatabase.update(
                "captures", values, "scope=? AND id=?", arrayOf(scope.key, id),
            ) == 1,
        ) { "Local receipt could not be saved" }
    }

    override fun metadataReceived(scope: Scope, id: String, serverId: String) = update(
        scope,
        id,
        ContentValues().apply {
            put("state", "METADATA_SYNCED")
            put("server_id", serverId)
            // Clearing error stops an earlier FAILED message from showing in activity after a
            // later success.
            putNull("error")
        },
    )

    override fun confirmed(scope: Scope, id: String) = update(
        scope, id, ContentValues().apply {
            put("state", "CONFIRMED")
            putNull("error")
        },
    )

    override fun failed(scope: Scope, id: String, message: String) = update(
        scope, id, ContentValues().apply {
            put("state", "FAILED")
            // A 1500-character message is stored as its first 1000 characters.
            put("error", message.take(1000))
        },
    )

    /**
     * Returns null when no board was saved for this scope; saveBoard's CONFLICT_REPLACE keeps at
     * most one board per scope.
     */
    fun board(scope: Scope): JSONObject? = readableDatabase.rawQuery(
        "SELECT board FROM configuration WHERE scope=?",
        arrayOf(scope.key),
    ).use {
        if (it.moveToFirst()) JSONObject(it.getString(0)) else null
    }

    fun saveBoard(scope: Scope, board: JSONObject) {
        writableDatabase.insertWithOnConflict(
            "configuration",
            null,
            ContentValues().apply {
                put("scope", scope.key)
                put("board", board.toString())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns how many media entries were handled, counting files already gone; cancelled is
     * polled only between rows, so a row that has started either finishes or throws.
     */
    fun cleanup(
        scope: Scope,
        api: FleetApi,
        cancelled: () -> Boolean = { false },
    ): Int {
        var removed = 0
        readableDatabase.rawQuery(
            "SELECT id,server_id,media FROM captures WHERE scope=? AND state=?",
            arrayOf(scope.key, "CONFIRMED"),
        ).use { rows ->
            while (rows.moveToNext()) {
                if (cancelled()) break
                val array = JSONArray(rows.getString(2))
                if (array.length() == 0) continue
                // server_id comes from metadataReceived; a local item missing from the server list
                // reaches verifiedForRemoval as null.
                val stored = api.media(rows.getString(1)).associateBy { it.id }
                repeat(array.length()) { i ->
                    val value = array.getJSONObject(i)
                    // One mismatch throws and ends the whole run: this row and later rows stay
                    // CONFIRMED with their files kept, and earlier rows stay CLEANED.
                    verifiedForRemoval(
                        LocalMedia(value.getString("id"), value.getString("path"), value.getLong("size"), value.getString("sha256")),
                        stored[value.getString("id")],
                    ) || throw IllegalStateException("Server evidence no longer matches; originals retained")
                }
                val confirmation = api.confirm(rows.getString(1))
                check(confirmation.id == rows.getString(1) &&
                    confirmation.clientId == rows.getString(0) &&
                    confirmation.safeToDelete) { "Server has not confirmed these originals" }
                // The trailing separator keeps a sibling folder from matching, e.g. root
                // .../evidence/c1/7/ rejects .../evidence/c1/70/a.jpg; canonicalPath resolves ..
                // segments and symlinks before the comparison.
                val root = File(contextFiles, "evidence/${scope.company}/${scope.driver}").canonicalPath + File.separator
                repeat(array.length()) { i ->
                    val file = File(array.getJSONObject(i).getString("path"))
                    check(file.canonicalPath.startsWith(root)) { "Media is outside this account" }
                    // A missing file still counts, so a row partly deleted on an earlier run can
                    // finish; a failed delete throws before CLEANED is written.
                    if (file.exists()) check(file.delete()) { "Could not remove verified local media" }
                    removed++
                }
                update(scope, rows.getString(0), ContentValues().apply {
                    put("state", "CLEANED")
                    put("media", "[]")
                })
            }
        }
        return removed
    }

    /**
     * Returns trip payloads that no trip_end anywhere in the scope points at, in insertion order:
     * trips a and b plus an end for a yields only b.
     */
    fun trips(scope: Scope): List<JSONObject> {
        val starts = mutableListOf<JSONObject>()
        val ended = linkedSetOf<String>()
        readableDatabase.rawQuery(
            "SELECT payload FROM captures WHERE scope=? ORDER BY rowid",
            arrayOf(scope.key),
        ).use {
            while (it.moveToNext()) {
                JSONObject(it.getString(0)).let { row ->
                    if (row.optString("kind") == "trip") starts.add(row)
                    if (row.optString("kind") == "trip_end") ended.add(row.optString("trip_client_id"))
                }
            }
        }
        return starts.filterNot { it.optString("client_id") in ended }
    }

    /**
     * Returns the newest 20 rows first, each payload with local_state and sync_error added;
     * sync_error is empty when error is null.
     */
    @SuppressLint("Recycle")
    fun activityRows(scope: Scope): List<JSONObject> =
        readableDatabase.rawQuery(
            "SELECT payload,state,error FROM captures WHERE scope=? ORDER BY rowid DESC LIMIT 20",
            arrayOf(scope.key),
        ).use {
            buildList {
                while (it.moveToNext()) {
                    add(
                        JSONObject(it.getString(0))
                            .put("local_state", it.getString(1))
                            .put("sync_error", if (it.isNull(2)) "" else it.getString(2)),
                    )
                }
            }
        }

    /**
     * States with no rows are absent from the map rather than 0.
     */
    @SuppressLint("Recycle")
    fun counts(scope: Scope): Map<String, Int> =
        readableDatabase.rawQuery(
            "SELECT state,count(*) FROM captures WHERE scope=? GROUP BY state",
            arrayOf(scope.key),
        ).use {
            buildMap {
                while (it.moveToNext()) put(it.getString(0), it.getInt(1))
            }
        }

    /**
     * Renders the same newest 20 rows as text, one STATE or STATE: error line each; an empty scope
     * gives an empty string.
     */
    @SuppressLint("Recycle")
    fun activity(scope: Scope): String = readableDatabase.rawQuery(
        "SELECT state,error FROM captures WHERE scope=? ORDER BY rowid DESC LIMIT 20",
        arrayOf(scope.key),
    ).use {
        buildString {
            while (it.moveToNext()) append(it.getString(0) + (if (it.isNull(1)) "" else ": ${it.getString(1)}")).append('\n')
        }
    }
}
