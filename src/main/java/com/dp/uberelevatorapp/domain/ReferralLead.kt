/*
 * Holds one referred person with phone, status and points earned.
 */
package com.dp.uberelevatorapp.domain

data class ReferralLead(
    val name: String,
    val phone: String,
    val status: String,
    val points: Int,
)
