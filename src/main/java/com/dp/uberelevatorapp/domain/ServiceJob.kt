/*
 * Service job record with a display label derived from its status.
 */
package com.dp.uberelevatorapp.domain

data class ServiceJob(
    val id: Long,
    val reference: String,
    val status: String,
    val dueDate: String,
    val completed: Boolean,
) {
    val label: String
        get() = when {
            // Precedes plain Closed, so uncompleted closed jobs read Cancelled.
            status == "Closed" && !completed -> "Cancelled"
            status == "Work Done" -> "Awaiting approval"
            status == "Closed" -> "Completed"
            else -> status
        }
}
