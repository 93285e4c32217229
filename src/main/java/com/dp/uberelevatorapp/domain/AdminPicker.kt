package com.dp.uberelevatorapp.domain

/** Open picker for a field: its search query, options, pagination and loading state. */
data class AdminPicker(
    val field: AdminField,
    val query: String = "",
    val options: List<AdminOption> = emptyList(),
    val page: Int = 1,
    val lastPage: Int = 1,
    val loading: Boolean = false
)
