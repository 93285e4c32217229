/*
 * Tries the labels in argument order, matching detail labels case-insensitively and skipping blank
 * or "—" values; returns "" if nothing matches.
 */
package com.dp.uberelevatorapp.domain

fun AdminRecord.detail(vararg labels: String): String = labels.firstNotNullOfOrNull { label ->
    details.firstOrNull { it.first.equals(label, ignoreCase = true) }?.second?.takeIf { it.isNotBlank() && it != "—" }
} ?: ""
