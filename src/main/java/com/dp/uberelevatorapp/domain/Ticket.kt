/*
 * Ticket record carrying lift, scheduling, pricing and attached comments, media and history;
 * optional fields default to empty or zero.
 */
package com.dp.uberelevatorapp.domain

data class Ticket(
    val id: Long,
    val title: String,
    val description: String,
    val status: String,
    val type: String,
    val priority: String,
    val lift: Lift,
    val scheduledAt: String,
    val address: String,
    val phone: String,
    val version: Int,
    val comments: List<Comment> = emptyList(),
    val media: List<Media> = emptyList(),
    val history: List<History> = emptyList(),
    val staffRemark: String = "",
    val guestName: String = "",
    val guestPhone: String = "",
    val charge: Double = 0.0,
    val pointsDiscount: Double = 0.0,
    val subscriptionId: Long = 0,
    val serviceCompleted: Boolean = false,
    val assignee: String = "",
) {
    /**
     * Zero-pads the id to five digits, e.g. id 42 gives EL-00042; longer ids are not truncated.
     */
    val reference: String get() = "EL-" + id.toString().padStart(5, '0')
}
