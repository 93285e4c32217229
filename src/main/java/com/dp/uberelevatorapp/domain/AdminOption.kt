/*
 * A selectable value paired with the text shown for it.
 */
package com.dp.uberelevatorapp.domain

data class AdminOption(val value: String, val label: String)
