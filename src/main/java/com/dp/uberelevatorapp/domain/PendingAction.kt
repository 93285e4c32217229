/*
 * Queued action with its last error and target path, and a recovery hint for the user picked from
 * that path.
 */
package com.dp.uberelevatorapp.domain

data class PendingAction(
    val id: Long,
    val label: String,
    val error: String?,
    val path: String = "",
) {
    val recoveryHint: String
        get() = when {
            // Branches are checked top to bottom, so "tickets/5/status" gets the status hint,
            // while "tickets/5" matches none and gets the generic one.
            path == "tickets" -> "Your service request is saved. Retry after access is restored. If this is the wrong lift, dismiss this action and select a lift from Projects."
            path.endsWith("/status") -> "Open and refresh the ticket before retrying a status change."
            path.endsWith("/media") -> "Your attachment is saved. You can retry without recording or selecting it again."
            else -> "Your action is saved. Check the error above before retrying."
        }
}
