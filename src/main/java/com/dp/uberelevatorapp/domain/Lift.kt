/*
 * Identifies a lift by id, code and project; other fields default.
 */
package com.dp.uberelevatorapp.domain

data class Lift(val id: Long, val code: String, val project: String, val wing: String = "", val qrToken: String = "")
