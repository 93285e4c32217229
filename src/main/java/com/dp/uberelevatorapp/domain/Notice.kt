/*
 * Plain record of one notice: title, body, read flag and image flag.
 */
package com.dp.uberelevatorapp.domain

data class Notice(
    val id: Long,
    val title: String,
    val body: String,
    val read: Boolean,
    val hasImage: Boolean = false,
)
