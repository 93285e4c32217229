/*
 * Classifies package jobs and picks navigation destinations per role.
 */
package com.dp.uberelevatorapp.domain

object WorkVisibility {
    /**
     * A positive subscriptionId marks a package job; the default 0 does not.
     */
    fun isPackageJob(ticket: Ticket): Boolean = ticket.subscriptionId > 0

    /**
     * Unknown roles fall back to Home, Work and Account only.
     */
    fun destinations(role: String): List<Destination> = when (role) {
        "admin" -> listOf(Destination.Home, Destination.Work, Destination.Admin, Destination.Account)
        "employee" -> listOf(Destination.Home, Destination.Work, Destination.Calendar, Destination.Account)
        "customer" -> listOf(Destination.Home, Destination.Work, Destination.Projects, Destination.Plans, Destination.Account)
        else -> listOf(Destination.Home, Destination.Work, Destination.Account)
    }
}
