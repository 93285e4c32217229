/*
 * Gives the next statuses a role may choose from a current status, and which targets need a note.
 */
package com.dp.uberelevatorapp.domain

object Workflow {
    fun actions(role: String, status: String): List<String> = when {
        role == "customer" && status == "Closed" -> listOf("Reopened")
        // Runs after the customer-Closed case, so every other non-employee role gets nothing.
        role != "employee" -> emptyList()
        status == "Assigned" || status == "Hold" -> listOf("In Process")
        status == "In Process" -> listOf("Hold", "Work Done")
        else -> emptyList()
    }

    fun requiresNote(status: String): Boolean = status in listOf("Hold", "Work Done", "Reopened")
}
