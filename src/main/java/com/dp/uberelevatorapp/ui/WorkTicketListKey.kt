/*
 * Maps a list index to the key that the key function gives for that ticket.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Ticket

class WorkTicketListKey(private val key: (Any?) -> Any, private val items: List<Ticket>):
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
