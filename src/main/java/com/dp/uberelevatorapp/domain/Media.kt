/*
 * Refers to one media item by numeric id and type string.
 */
package com.dp.uberelevatorapp.domain

data class Media(val id: Long, val type: String)
