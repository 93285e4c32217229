package com.dp.uberelevatorapp.domain

object OutboxOrder {
    // The "tickets/<number>" prefix of a path, or null if the path is not about a single ticket.
    private fun ticketPath(path: String): String? =
        Regex("^tickets/[0-9]+(?:/|$)").find(path)?.value?.trimEnd('/')

    // An action waits while an older pending action targets the same ticket.
    fun isBlocked(id: Long, path: String, pending: List<PendingAction>): Boolean {
        // Paths not under a single ticket, such as "tickets" itself, never block.
        val ticket = ticketPath(path) ?: return false
        // Lower id means older. "tickets/12/media" waits on "tickets/12/status", but not on
        // "tickets/120".
        return pending.any { it.id < id && ticketPath(it.path) == ticket }
    }
}
