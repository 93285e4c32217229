/*
 * Describes one input of an admin action, with its type, options, lookup and default.
 */
package com.dp.uberelevatorapp.domain

data class AdminField(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<AdminOption>,
    val lookup: String?,
    val default: Any?
)
