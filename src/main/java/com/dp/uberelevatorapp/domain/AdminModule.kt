/*
 * Describes an admin module by title, path and group; upgradeRequired defaults to false.
 */
package com.dp.uberelevatorapp.domain

data class AdminModule(val title: String, val path: String, val group: String, val description: String, val upgradeRequired: Boolean = false)
