/*
 * Adapts a per-ticket content type function into an index-based one; the index must fall inside
 * items.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Ticket

class TicketContentType(
    private val contentType: (Ticket) -> Any?,
    private val items: List<Ticket>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
