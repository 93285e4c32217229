/*
 * Adapts a per-item content-type function into an index lookup over a fixed ticket list.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Ticket

class WorkTicketListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Ticket>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
