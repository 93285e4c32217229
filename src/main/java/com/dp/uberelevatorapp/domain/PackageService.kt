/*
 * Immutable record of one service package under a subscription, with its dates kept as raw
 * strings, its integer counts and the list of its jobs.
 */
package com.dp.uberelevatorapp.domain

data class PackageService(
    val id: Long,
    val subscriptionId: Long,
    val name: String,
    val description: String,
    val plan: String,
    val project: String,
    val lift: String,
    val status: String,
    val startDate: String,
    val endDate: String,
    val nextDue: String,
    val frequency: String,
    val included: Int,
    val completed: Int,
    val pending: Int,
    val scheduled: Int,
    val awaitingApproval: Int,
    val available: Int,
    val jobs: List<ServiceJob>,
)
