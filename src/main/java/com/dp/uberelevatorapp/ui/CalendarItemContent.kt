package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Ticket

// Item content of the calendar list: a ticket card that opens the ticket on click.
internal fun CalendarItemContent(items: List<Ticket>, send : (AppIntent) -> Unit): @Composable LazyItemScope.(Int) -> Unit {
    // The index must lie within items, which this lambda captures.
    return { i: Int ->
        val ticket = items[i]
        // Only the ticket id goes into the intent sent on click.
        TicketCard(ticket) { send(AppIntent.OpenTicket(ticket.id)) }
    }
}
