/*
 * Draws one ticket of a lazy list as a TicketCard for the given role, wired so that a tap sends an
 * intent.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Ticket

class WorkTicketListItem(
    val items: List<Ticket>,
    val repo: CrmRepository,
    val role: String,
    val send: (AppIntent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ticket = items[index]
        TicketCard(
            ticket,
            repo,
            role,
            onClick = { send(AppIntent.OpenTicket(ticket.id)) }
        )
    }
}
