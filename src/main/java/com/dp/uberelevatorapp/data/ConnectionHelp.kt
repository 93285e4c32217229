/*
 * Turns a failed connection into a user-facing message. The wording depends on the error type and
 * on whether isLocalServer finds that the base URL points at a local-network host.
 */
package com.dp.uberelevatorapp.data

import java.net.SocketTimeoutException
import java.net.URI
import java.util.Locale
import javax.net.ssl.SSLException

internal object ConnectionHelp {
    // True for localhost / .local names and for IPv4 hosts in the loopback,
    // RFC 1918 private and link-local ranges.
    fun isLocalServer(baseUrl: String): Boolean {
        val host = runCatching { URI(baseUrl).host }.getOrNull()?.lowercase(Locale.ROOT) ?: return false
        if (host == "localhost" || host == "[::1]" || host.endsWith(".local")) return true
        // Any non-numeric label returns false from the whole function, so "crm.example" is not
        // local.
        val parts = host.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        return parts[0] == 10 ||
            parts[0] == 127 ||
            (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 172 && parts[1] in 16..31) ||
            (parts[0] == 169 && parts[1] == 254)
    }

    fun message(error: Throwable, baseUrl: String): String = when {
        error is SSLException ->
            "A secure connection could not be established. Contact your service team."

        isLocalServer(baseUrl) ->
            "Cannot reach the office server (${runCatching { URI(baseUrl).authority }.getOrNull() ?: ""}). " +
                "Connect to the same Wi-Fi as the office computer and allow local network access in app settings. " +
                "Your saved actions are kept."

        error is SocketTimeoutException ->
            "The server took too long to respond. Please try again. Your saved actions are kept."

        else ->
            "Unable to reach the server. Check your connection and try again. Your saved actions are kept."
    }
}
