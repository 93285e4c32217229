/*
 * Holds one admin entry: id, display title and summary, labelled details, raw JSON values,
 * available actions, and optional version, update time and image.
 */
package com.dp.uberelevatorapp.domain

import org.json.JSONObject

data class AdminRecord(
    val id: Long,
    val title: String,
    val summary: String,
    val details: List<Pair<String, String>>,
    val values: JSONObject,
    val actions: List<AdminAction>,
    val version: Int?,
    val updatedAt: String?,
    val image: String? = null
)
