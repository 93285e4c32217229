/*
 * Prices a booking by subtracting redeemed points from the gross and rounding to cents.
 */
package com.dp.uberelevatorapp.domain

data class BookingQuote(
    val gross: Double,
    val pointValue: Double,
    val maxPoints: Int,
    val balance: Int,
) {
    fun amount(points: Int): Double = Math.rint((gross - points * pointValue) * 100.0) / 100.0
}
