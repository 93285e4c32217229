/*
 * Describes one promotion and decides whether it is still running, which screens show it, and
 * where its button leads for the user's role.
 */
package com.dp.uberelevatorapp.domain

import java.time.Instant

data class Promotion(
    val id: Long,
    val title: String,
    val body: String,
    val hasImage: Boolean,
    val placement: String,
    val kind: String,
    val buttonLabel: String,
    val destination: String,
    val revision: String,
    val endsAt: String = "",
) {
    /**
     * Changes when either id or revision changes, for example "7:b2".
     */
    val key: String get() = "$id:$revision"

    fun isCurrent(now: Instant = Instant.now()): Boolean {
        if (endsAt.isNotBlank()) {
            // An endsAt that cannot be parsed counts as ended, while a blank endsAt never expires.
            val beforeEnd = runCatching { now.isBefore(Instant.parse(endsAt)) }.getOrDefault(false)
            if (!beforeEnd) return false
        }
        return true
    }

    fun appearsOn(destination: Destination): Boolean = when (destination) {
        Destination.Home -> placement in listOf("home", "both")
        Destination.Plans -> placement in listOf("plans", "both")
        else -> false
    }

    /**
     * Non-customer roles go to Account for projects and plans, and unknown values also fall back
     * to Account.
     */
    fun target(role: String): Destination = when (destination) {
        "projects" -> if (role == "customer") Destination.Projects else Destination.Account
        "plans" -> if (role == "customer") Destination.Plans else Destination.Account
        "inbox" -> Destination.Inbox
        else -> Destination.Account
    }
}
