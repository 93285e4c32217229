/*
 * User id, name and role, with email and phone defaulting blank.
 */
package com.dp.uberelevatorapp.domain

data class Session(val userId: Long, val name: String, val role: String, val email: String = "", val phone: String = "")
