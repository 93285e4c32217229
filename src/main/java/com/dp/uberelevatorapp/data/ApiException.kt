/*
 * Carries the HTTP status code alongside the user-facing error message.
 */
package com.dp.uberelevatorapp.data

class ApiException(val status: Int, message: String) : Exception(message)
