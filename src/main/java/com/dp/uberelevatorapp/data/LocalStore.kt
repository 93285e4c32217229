/*
 * Keeps a SQLite database with two tables, both keyed by user id: a cache of response bodies per
 * request path, and an outbox of queued write requests. Every read and write takes the user id, so
 * one account's rows are never returned for another. An outbox row moves to failed through fail,
 * back to queued through retry, and leaves through remove. operations returns only unfailed rows
 * for sending, while pending returns every row for display.
 */
package com.dp.uberelevatorapp.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dp.uberelevatorapp.domain.PendingAction

/**
 * One outbox row ready to send: its id, request path, HTTP method and body text.
 */
data class QueuedOperation(val id: Long, val path: String, val method: String, val body: String)

/**
 * Per-user response cache and outbox. Outbox ids only grow, so a lower id is an older action.
 */
class LocalStore(context: Context) {
    private val helper = object : SQLiteOpenHelper(context, "local-store.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // The composite primary key lets each user and path hold exactly one cached body.
            db.execSQL("CREATE TABLE cache (user_id INTEGER NOT NULL, path TEXT NOT NULL, body TEXT NOT NULL, PRIMARY KEY (user_id, path))")
            db.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, path TEXT NOT NULL, method TEXT NOT NULL, body TEXT NOT NULL, label TEXT NOT NULL, error TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    /**
     * Read on every call; SQLiteOpenHelper opens the database once and hands back the same open
     * instance afterwards.
     */
    private val db get() = helper.writableDatabase

    /**
     * INSERT OR REPLACE overwrites the earlier body for the same user and path instead of failing
     * on the primary key.
     */
    fun cache(user: Long, path: String, body: String) =
        db.execSQL("INSERT OR REPLACE INTO cache (user_id, path, body) VALUES (?, ?, ?)", arrayOf<Any>(user, path, body))

    fun cached(user: Long, path: String): String? =
        db.rawQuery("SELECT body FROM cache WHERE user_id = ? AND path = ?", arrayOf(user.toString(), path)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun clearCache(user: Long) = db.execSQL("DELETE FROM cache WHERE user_id = ?", arrayOf<Any>(user))

    /**
     * Returns the new row id. insertOrThrow raises SQLException on failure instead of returning
     * -1.
     */
    fun enqueue(user: Long, path: String, method: String, body: String, label: String): Long =
        db.insertOrThrow("outbox", null, ContentValues().apply {
            put("user_id", user); put("path", path); put("method", method); put("body", body); put("label", label)
        })

    // Queued and failed actions, oldest first; failed ones carry their error.
    fun pending(user: Long): List<PendingAction> =
        db.rawQuery("SELECT id, label, error, path FROM outbox WHERE user_id = ? ORDER BY id", arrayOf(user.toString())).use {
            // A null error column maps to a null error, which marks the action as still queued
            // rather than failed.
            buildList { while (it.moveToNext()) add(PendingAction(it.getLong(0), it.getString(1), if (it.isNull(2)) null else it.getString(2), it.getString(3))) }
        }

    // Actions still to send (not failed), oldest first.
    fun operations(user: Long): List<QueuedOperation> =
        db.rawQuery("SELECT id, path, method, body FROM outbox WHERE user_id = ? AND error IS NULL ORDER BY id", arrayOf(user.toString())).use {
            buildList { while (it.moveToNext()) add(QueuedOperation(it.getLong(0), it.getString(1), it.getString(2), it.getString(3))) }
        }

    fun remove(user: Long, id: Long) = db.execSQL("DELETE FROM outbox WHERE user_id = ? AND id = ?", arrayOf<Any>(user, id))

    fun fail(user: Long, id: Long, message: String) =
        db.execSQL("UPDATE outbox SET error = ? WHERE user_id = ? AND id = ?", arrayOf<Any>(message, user, id))

    fun retry(user: Long, id: Long) = db.execSQL("UPDATE outbox SET error = NULL WHERE user_id = ? AND id = ?", arrayOf<Any>(user, id))

    /**
     * Removes the user's cached bodies and every outbox row, queued or failed alike.
     */
    fun clear(user: Long) {
        clearCache(user)
        db.execSQL("DELETE FROM outbox WHERE user_id = ?", arrayOf<Any>(user))
    }
}
