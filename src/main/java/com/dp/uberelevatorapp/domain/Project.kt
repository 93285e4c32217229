/*
 * Groups a named, addressed project with the lifts it contains.
 */
package com.dp.uberelevatorapp.domain

data class Project(
    val id: Long,
    val name: String,
    val address: String,
    val lifts: List<Lift>,
)
