/*
 * Decides, by role, which ticket media and activity are shown.
 */
package com.dp.uberelevatorapp.domain

object TicketVisibility {
    /**
     * Admins and employees see every non-voice type; others see only before and after.
     */
    fun photo(role: String, type: String): Boolean =
        if (role in setOf("admin", "employee")) type != "voice"
        else type in setOf("before", "after")

    fun activity(role: String, status: String): Boolean =
        role in setOf("admin", "employee") || status in setOf("In Process", "Work Done", "Hold")
}
