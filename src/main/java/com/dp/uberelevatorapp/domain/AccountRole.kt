package com.dp.uberelevatorapp.domain

/**
 * An empty list, or one holding only unlisted roles, yields "guest".
 */
object AccountRole {
    // Highest-ranking role the account holds, in order of precedence.
    fun primary(roles: List<String>): String =
        listOf("admin", "employee", "customer", "guest").firstOrNull { it in roles } ?: "guest"
}
