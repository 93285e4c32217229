/*
 * Immutable plan record; the last three text fields have defaults, so callers may leave them out.
 */
package com.dp.uberelevatorapp.domain

data class Plan(
    val id: Long,
    val name: String,
    val lift: String,
    val nextDue: String,
    val expiry: String,
    val visits: Int,
    val included: Int,
    val status: String,
    val project: String = "",
    val frequency: String = "",
    val coverage: String = "",
)
