/*
 * Holds one points-history entry: amount, description and date text.
 */
package com.dp.uberelevatorapp.domain

data class PointTransaction(
    val points: Int,
    val description: String,
    val date: String,
)
