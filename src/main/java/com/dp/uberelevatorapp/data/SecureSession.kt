/*
 * Stores the server's auth response as one JSON string in the "session" preferences. The token,
 * the user Session and the raw object are all parsed from that string on each read. updateUser
 * merges newer user and realtime data into the stored copy, and clear drops everything.
 */
package com.dp.uberelevatorapp.data

import android.content.Context
import com.dp.uberelevatorapp.domain.AccountRole
import com.dp.uberelevatorapp.domain.Session
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the whole auth response ({"token", "user", "realtime"}) in private preferences.
 */
class SecureSession(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun save(json: JSONObject) = preferences.edit().putString("auth", json.toString()).apply()

    // Takes an auth/me-shaped body and replaces the stored "user", and "realtime" when present.
    fun updateUser(json: JSONObject) {
        // Does nothing when no auth response has been saved yet.
        val stored = raw() ?: return
        json.optJSONObject("user")?.let { stored.put("user", it) }
        json.optJSONObject("realtime")?.let { stored.put("realtime", it) }
        save(stored)
    }

    fun user(): Session? {
        // Returns null when nothing is stored or when there is no user object. getLong throws when
        // the user has no numeric id.
        val user = raw()?.optJSONObject("user") ?: return null
        // Missing roles become an empty list before they are passed to AccountRole.primary.
        val roles = user.optJSONArray("roles") ?: JSONArray()
        return Session(
            user.getLong("id"), user.text("name"), AccountRole.primary(List(roles.length(), roles::optString)),
            user.text("email"), user.text("phone"),
        )
    }

    fun raw(): JSONObject? = preferences.getString("auth", null)?.let { JSONObject(it) }

    /**
     * An empty or null token reads as null, so callers never get an empty string.
     */
    fun token(): String? = raw()?.text("token")?.ifEmpty { null }

    fun clear() = preferences.edit().clear().apply()
}
