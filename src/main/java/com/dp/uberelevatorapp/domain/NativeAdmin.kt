/*
 * Turns org.json objects into admin model values: adminPage builds its records, create, extra
 * actions, filters and performance rows, each record builds its actions, and each action builds
 * its fields with their options. Every list reads through objects(), so a missing array gives an
 * empty list and non-object entries are dropped.
 */
package com.dp.uberelevatorapp.domain

import org.json.JSONArray
import org.json.JSONObject

// Entries that are not JSON objects are skipped.
fun JSONArray.objects() = (0 until length()).mapNotNull(::optJSONObject)
/**
 * Missing value or label keys come back as empty strings from optString.
 */
fun JSONObject.options() = optJSONArray("options")?.objects()?.map { AdminOption(it.optString("value"), it.optString("label")) } ?: emptyList()
/**
 * Field key, label and type use getString, so a field lacking any of them throws JSONException for
 * the whole parse; lookup becomes null when blank or the literal text "null", and default keeps
 * its raw JSON value unless it is JSON null.
 */
fun JSONObject.adminAction() = AdminAction(optString("key"), optString("label"), optJSONArray("fields")?.objects()?.map { AdminField(it.getString("key"), it.getString("label"), it.getString("type"), it.optBoolean("required"), it.options(), it.optString("lookup").takeIf(String::isNotBlank)?.takeUnless { value -> value == "null" }, it.opt("default").takeUnless { value -> value == JSONObject.NULL }) } ?: emptyList(), optBoolean("confirm"))
/**
 * Only id is required; version is null when absent or JSON null, while updated_at and image turn
 * null on blank or "null" text.
 */
fun JSONObject.adminRecord() = AdminRecord(getLong("id"), optString("title"), optString("summary"), optJSONArray("details")?.objects()?.map { it.optString("label") to it.optString("value") } ?: emptyList(), optJSONObject("values") ?: JSONObject(), optJSONArray("actions")?.objects()?.map { it.adminAction() } ?: emptyList(), if (isNull("version")) null else optInt("version"), optString("updated_at").takeUnless { it == "null" || it.isBlank() }, optString("image").takeUnless { it == "null" || it.isBlank() })
/**
 * Missing page and last_page default to 1, while total and performance_total default to 0.
 */
fun JSONObject.adminPage() = AdminPage(optString("title"), optJSONArray("data")?.objects()?.map { it.adminRecord() } ?: emptyList(), optInt("total"), optInt("page", 1), optInt("last_page", 1), optJSONObject("create")?.adminAction(), optJSONArray("extra_actions")?.objects()?.map { it.adminAction() } ?: emptyList(), optJSONArray("filters")?.objects()?.map { AdminFilter(it.getString("key"), it.getString("label"), it.options()) } ?: emptyList(), optJSONArray("performance")?.objects()?.map { it.adminRecord() } ?: emptyList(), optInt("performance_total"))
