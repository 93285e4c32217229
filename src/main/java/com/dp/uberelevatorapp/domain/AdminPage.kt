/*
 * Holds one page of an admin listing: its records with paging counts, available actions, filters
 * and an optional performance table.
 */
package com.dp.uberelevatorapp.domain

/**
 * Filters and performance default to empty, so callers without them pass only the first seven
 * fields.
 */
data class AdminPage(
    val title: String,
    val records: List<AdminRecord>,
    val total: Int,
    val page: Int,
    val lastPage: Int,
    val create: AdminAction?,
    val extraActions: List<AdminAction>,
    val filters: List<AdminFilter> = emptyList(),
    /** Optional secondary table of performance records. */
    val performance: List<AdminRecord> = emptyList(),
    val performanceTotal: Int = 0
)
