/*
 * Holds editing state: an action, an optional record, and current JSON values.
 */
package com.dp.uberelevatorapp.domain

import org.json.JSONObject

data class AdminEditor(
    val action: AdminAction,
    val record: AdminRecord?,
    val values: JSONObject,
    val requestId: String,
    val section: String? = null
)
