/*
 * A filter identified by key and label, offering a list of options.
 */
package com.dp.uberelevatorapp.domain

data class AdminFilter(val key: String, val label: String, val options: List<AdminOption>)
