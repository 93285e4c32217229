/*
 * Holds one invoice's amount, balance and status; currency defaults to INR.
 */
package com.dp.uberelevatorapp.domain

data class Invoice(
    val id: Long,
    val number: String,
    val description: String,
    val amount: Double,
    val balance: Double,
    val status: String,
    val currency: String = "INR",
    val dueDate: String = "",
)
