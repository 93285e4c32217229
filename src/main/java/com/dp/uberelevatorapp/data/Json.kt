package com.dp.uberelevatorapp.data

import org.json.JSONArray
import org.json.JSONObject

// A missing key and a JSON null both read as "".
fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

// Entries that are not JSON objects are skipped; a null array gives an empty list.
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject)
