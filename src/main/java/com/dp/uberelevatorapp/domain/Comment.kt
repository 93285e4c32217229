/*
 * Holds one comment's author, text and date as plain strings.
 */
package com.dp.uberelevatorapp.domain

data class Comment(val author: String, val text: String, val date: String)
