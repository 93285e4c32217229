/*
 * Turns a push message's string data into an update, or returns null when the message is not for
 * this user.
 */
package com.dp.uberelevatorapp.domain

data class PushUpdate(val id: String, val title: String, val body: String, val ticketId: Long?) {
    companion object {
        fun forUser(data: Map<String, String>, userId: Long, role: String): PushUpdate? {
            val target = data["user_id"]?.toLongOrNull() ?: return null
            if (target != userId) return null
            // Ticket comment and media events reach only employee or admin roles.
            if (data["event"] in setOf("ticket_comment", "ticket_media") && role !in setOf("employee", "admin")) return null
            val id = data["notification_id"]?.takeIf(String::isNotBlank) ?: return null
            // A missing title gets a default, and a ticket id of 0 or less becomes null.
            return PushUpdate(
                id,
                data["title"] ?: "Uber Elevator update",
                data["body"].orEmpty(),
                data["ticket_id"]?.toLongOrNull()?.takeIf { it > 0 },
            )
        }
    }
}
