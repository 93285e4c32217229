/*
 * Shows the ticket at the given list index as a TicketCard, passing the session's role and a click
 * handler that sends OpenTicket with the ticket's id.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Ticket

@Composable
fun LazyItemScope.TicketItemContent(
    items: List<Ticket>,
    repository: CrmRepository,
    state: AppState,
    send: (AppIntent) -> Unit,
    index: Int,
) {
        val ticket = items[index]
        // Keyed on send and ticket, the lambda is rebuilt only when either changes, so the card
        // keeps the same onClick across recompositions.
        val openTicket = remember(send, ticket) {
            { send(AppIntent.OpenTicket(ticket.id)) }
        }
        TicketCard(
            ticket = ticket,
            repository = repository,
            role = state.session?.role.orEmpty(),
            onClick = openTicket,
        )
}
