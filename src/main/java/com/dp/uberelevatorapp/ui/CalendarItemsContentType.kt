/*
 * Turns a ticket list and a per-ticket content-type selector into a lookup by list index.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Ticket

private val CalendarItemsContentType: (List<Ticket>, (Ticket) -> Any?) -> (Int) -> Any? = { items: List<Ticket>, contentType: (Ticket) -> Any? ->
    { i: Int ->
        contentType(items[i])
    }
}
