/*
 * Holds one history entry's status, note and date as strings.
 */
package com.dp.uberelevatorapp.domain

data class History(val status: String, val note: String, val date: String)
