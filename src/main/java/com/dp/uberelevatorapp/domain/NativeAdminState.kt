/*
 * Holds one immutable snapshot of the native admin screen, so updates are made with the data class
 * copy.
 */
package com.dp.uberelevatorapp.domain

/**
 * Every property has a default, so NativeAdminState() starts with no page, selection, editor,
 * picker or error, both flags off and an empty filter map.
 */
data class NativeAdminState(
    val page: AdminPage? = null, val search: String = "", val from: String = "", val to: String = "",
    val loading: Boolean = false,
    val saving: Boolean = false,
    val selected: AdminRecord? = null,
    val editor: AdminEditor? = null,
    val picker: AdminPicker? = null,
    val error: String? = null,
    val message: String? = null,
    val preview: String? = null,
    val qrImage: String? = null,
    val expired: Boolean = false,
    val statusFilter: String = "",
    val filters: Map<String, String> = emptyMap(),
    val qrLabel: String = "",
)
