/*
 * Describes one admin action with its input fields and whether it needs confirmation.
 */
package com.dp.uberelevatorapp.domain

data class AdminAction(val key: String, val label: String, val fields: List<AdminField>, val confirm: Boolean)
