/*
 * Adapts a per-ticket key function into an index-based one; the index must fall inside items.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Ticket

class TicketItemKey(
    private val key: (Ticket) -> Any,
    private val items: List<Ticket>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
