/*
 * Builds the home feed for non-admin roles as one lazy column: a greeting, a hero card whose
 * action depends on clientHome, a promotion slider, ticket counts, role-based shortcuts and the
 * three most recent tickets. Every tap becomes an AppIntent handed to onIntent, so the screen
 * keeps no state of its own beyond scroll position. What it shows comes entirely from AppState and
 * the role in its session. The repository is only passed on to the slider and the ticket rows.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.WorkVisibility

/**
 * Home for every role but admin; clientHome is true for customers and guests, false for employees.
 */
@Composable
fun Home(state: AppState, clientHome: Boolean, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    // A missing session yields an empty role, and the role decides which shortcuts appear.
    val role = state.session?.role.orEmpty()
    // These are the first three tickets in the order AppState holds them; with fewer tickets the
    // list is shorter or empty, never an error.
    val recent = state.tickets.take(3)
    // Home and Account are dropped from the destinations the role may see, so only other screens
    // become shortcuts.
    val shortcuts = WorkVisibility.destinations(role).filter { it != Destination.Home && it != Destination.Account }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item {
            // Only the part of the name before the first space is shown; a one-word name is kept
            // whole, and no session gives just "Hello, ".
            Text("Hello, ${state.session?.name?.substringBefore(' ').orEmpty()}", color = ServiceStyle.Muted, fontSize = 14.sp)
        }
        item {
            // Customers and guests are sent to compose a new ticket; employees are sent to their
            // work list.
            if (clientHome) {
                PhotoHero(
                    "Lift care",
                    "Something not right with a lift?",
                    "Tell us which lift needs attention and the office will send the right technician.",
                    "Request service",
                ) { onIntent(AppIntent.ComposeTicket()) }
            } else {
                PhotoHero(
                    "Field work",
                    "Your visits, in one place.",
                    "Open each ticket for the lift, the address and the customer's contact.",
                    "Open my work",
                ) { onIntent(AppIntent.Navigate(Destination.Work)) }
            }
        }
        item { PromotionSlider(state, onIntent, repository) }
        item {
            // The buckets overlap: Open counts every ticket not Closed, so Work Done tickets
            // appear in both Open and Awaiting approval; statuses Open, Work Done and Closed give
            // 2, 1 and 1.
            ServiceStats(
                listOf(
                    "${state.tickets.count { it.status != "Closed" }}" to "Open",
                    "${state.tickets.count { it.status == "Work Done" }}" to "Awaiting approval",
                    "${state.tickets.count { it.status == "Closed" }}" to "Closed",
                ),
            )
        }
        item {
            // The row scrolls sideways so any number of shortcuts fits, and New request always
            // comes first whatever the role.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                HomeShortcut("New request", ServiceSymbol.Plus) { onIntent(AppIntent.ComposeTicket()) }
                shortcuts.forEach { destination ->
                    HomeShortcut(
                        if (destination == Destination.Admin) "Modules" else destination.name,
                        when (destination) {
                            // Destinations without their own symbol fall back to the grid glyph.
                            Destination.Work -> ServiceSymbol.Work
                            Destination.Calendar -> ServiceSymbol.Calendar
                            Destination.Projects -> ServiceSymbol.Lift
                            Destination.Plans -> ServiceSymbol.Plan
                            else -> ServiceSymbol.Grid
                        },
                    ) { onIntent(AppIntent.Navigate(destination)) }
                }
            }
        }
        item {
            ServiceHeading(
                if (clientHome) "Recent requests" else "Recent visits",
                "Follow each ticket from request to completion.",
                "View all",
            ) { onIntent(AppIntent.Navigate(Destination.Work)) }
        }
        // The placeholder appears only when there are no tickets; with an empty list the items
        // call below adds no rows.
        if (recent.isEmpty()) item {
            ServiceEmpty("Nothing here yet", "New tickets will appear here.")
        }
        // Keys come from ticket ids so rows keep their identity when the list changes; the content
        // type lambda gives null for every row.
        items(
            recent.size,
            key = TicketItemKey({ it.id }, recent),
            contentType = TicketContentType({ null }, recent),
        ) { index ->
            TicketItemContent(recent, repository, state, onIntent, index)
        }
    }
}

/**
 * Draws a fixed 112 dp wide tappable tile with the glyph above its label, used for every shortcut
 * in the row above.
 */
@Composable
private fun HomeShortcut(label: String, symbol: ServiceSymbol, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.width(112.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ServiceGlyph(symbol)
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}
