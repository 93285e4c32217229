/*
 * Renders the work list. A customer gets tabs that switch between their service requests and their
 * included-care packages; every other role, including a missing session, sees only the ticket
 * list. The current tab is not held here: taps send SelectWorkTab, and the tab shown comes back
 * through state.workServices. The search query is saved with rememberSaveable, and tickets are
 * filtered again on each recomposition. TicketCard and PackageCareCard draw single entries:
 * TicketCard may load a photo thumbnail through the repository, and PackageCareCard sends
 * OpenTicket when a job row is tapped.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.PackageService
import com.dp.uberelevatorapp.domain.Ticket
import com.dp.uberelevatorapp.domain.TicketVisibility
import com.dp.uberelevatorapp.domain.WorkVisibility

/**
 * These slot lambdas are top-level values, so the same instances are passed to the text field and
 * list on every recomposition.
 */
internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        "Search lift, project or ticket",
        fontSize = 13.sp
    )
}

internal val searchIcon: @Composable () -> Unit = {
    ServiceGlyph(ServiceSymbol.Search)
}

/**
 * Footer shown at the end of the included-care list.
 */
internal val approvalNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Completed work is counted after office approval.",
        color = ServiceStyle.Muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

internal val includedCareHeading: @Composable LazyItemScope.() -> Unit = {
    ServiceHeading(
        "Your included care",
        "Remaining includes both scheduled and unscheduled visits."
    )
}

/**
 * Shown when the customer has no package services in the current view.
 */
internal val emptyPackagesState: @Composable LazyItemScope.() -> Unit = {
    ServiceEmpty(
        "No packages in this view",
        "Choose another filter or contact the office to arrange coverage.",
        ServiceSymbol.Plan
    )
}

@Composable
fun WorkScreen(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    // With no session the role is empty, so customer is false and the ticket list is shown.
    val role = state.session?.role.orEmpty()
    val customer = role == "customer"
    // Saved across recreation; it is trimmed and compared ignoring case, so " a-12 " matches lift
    // code "A-12B".
    var query by rememberSaveable { mutableStateOf("") }
    // Matches the reference, title, lift code, project or wing, ignoring case.
    val tickets = state.tickets.filter { ticket ->
        listOf(ticket.reference, ticket.title, ticket.lift.code, ticket.lift.project, ticket.lift.wing)
            .any { it.contains(query.trim(), true) }
    }
    val services = state.packageServices
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Index 1 is "Included care", so selecting it sends true and selecting "Requests" sends
        // false.
        if (customer) item {
            ServiceTabs(listOf("Requests", "Included care"), if (state.workServices) 1 else 0, { onIntent(AppIntent.SelectWorkTab(it == 1)) })
        }
        // The package view needs both a customer role and workServices; for other roles the flag
        // is ignored and tickets are shown.
        if (customer && state.workServices) {
            item(content = includedCareHeading)
            // The placeholder is added alongside the list and footer, which still run with zero
            // services.
            if (services.isEmpty()) item(content = emptyPackagesState)
            // Rows are built by index into services, with key and content type taken from helper
            // objects built over the same list.
            items(
                services.size,
                key = PackageServiceListKey({ (it as PackageService).id }, services),
                contentType = PackageServiceListContentType(PackageServiceListNullType(), services),
            ) { index ->
                PackageServiceListItem(services, onIntent)(this, index)
            }
            item(content = approvalNote)
        } else {
            // The count is of the filtered tickets, so it drops as the query narrows the list.
            item { ServiceHeading(if (customer) "Your requests" else "Your work", "${tickets.size} tickets") }
            item {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = searchPlaceholder,
                    leadingIcon = searchIcon,
                    shape = RoundedCornerShape(50),
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedContainerColor = Color.White,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            }
            // A blank query means no tickets exist at all; otherwise the search itself found
            // nothing, and the search symbol is shown.
            if (tickets.isEmpty()) item {
                if (query.isBlank()) ServiceEmpty("No tickets yet", "New service requests will appear here.")
                else ServiceEmpty("No matching tickets", "Try another lift, project or ticket number.", ServiceSymbol.Search)
            }
            // Ticket rows are built by index into the filtered list and receive the repository and
            // role.
            items(
                tickets.size,
                key = WorkTicketListKey({ (it as Ticket).id }, tickets),
                contentType = WorkTicketListContentType(WorkTicketListNullType(), tickets),
            ) { index ->
                WorkTicketListItem(tickets, repository, role, onIntent)(this, index)
            }
        }
    }
}

/**
 * Without a repository, or with no photo the role may see, the card has no thumbnail; role
 * defaults to empty for TicketVisibility checks.
 */
@Composable
fun TicketCard(ticket: Ticket, repository: CrmRepository? = null, role: String = "", onClick: () -> Unit) {
    // The first photo this role may see becomes the card's thumbnail.
    val photo = ticket.media.firstOrNull { TicketVisibility.photo(role, it.type) }
    Surface(onClick = onClick, shape = ServiceStyle.Shape, color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Package jobs get an "INCLUDED CARE" suffix after the reference.
                Text(
                    if (WorkVisibility.isPackageJob(ticket)) "${ticket.reference} · INCLUDED CARE" else ticket.reference,
                    Modifier.weight(1f),
                    color = ServiceStyle.Muted,
                    fontSize = 11.sp,
                    letterSpacing = 1.sp,
                )
                ServiceStatus(ticket.status)
            }
            Text(ticket.title, color = ServiceStyle.Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ServiceGlyph(ServiceSymbol.Lift, modifier = Modifier.size(16.dp))
                // Blank parts are dropped before joining, so code "L2", blank project and wing
                // "East" read "L2 · East".
                Text(
                    listOf(ticket.lift.code, ticket.lift.project, ticket.lift.wing).filter { it.isNotBlank() }.joinToString(" · "),
                    color = ServiceStyle.Muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ServiceGlyph(ServiceSymbol.Calendar, modifier = Modifier.size(16.dp))
                Text(serviceDate(ticket.scheduledAt), color = ServiceStyle.Muted, fontSize = 12.sp)
            }
            // Nothing is drawn while the remembered evidence value is null, so the card has no
            // image until a bitmap arrives.
            if (repository != null && photo != null) {
                rememberEvidence(repository, photo).value?.let { bitmap ->
                    Image(
                        bitmap.asImageBitmap(),
                        "${photo.type} photo",
                        Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}

/**
 * Shows one package's counts, progress and coverage dates, then its jobs as tappable rows that
 * send OpenTicket for that job.
 */
@Composable
fun PackageCareCard(service: PackageService, send: (AppIntent) -> Unit) {
    ServicePanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(service.plan.uppercase(), Modifier.weight(1f), color = ServiceStyle.Muted, fontSize = 10.sp, letterSpacing = 1.sp)
            ServiceStatus(service.status)
        }
        Text(service.name, color = ServiceStyle.Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        if (service.description.isNotBlank()) Text(service.description, color = ServiceStyle.Muted, fontSize = 13.sp, lineHeight = 20.sp)
        Text(listOf(service.project, service.lift).filter { it.isNotBlank() }.joinToString(" · "), color = ServiceStyle.Muted, fontSize = 12.sp)
        ServiceStats(listOf("${service.completed}" to "Completed", "${service.pending}" to "Remaining", "${service.included}" to "Included"))
        // Progress is completed over included, clamped to 0..1: 3 of 4 gives 0.75 and 5 of 4 gives
        // 1, while an included count of 0 gives 0 instead of dividing by zero.
        LinearProgressIndicator(
            progress = { if (service.included > 0) (service.completed.toFloat() / service.included).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = ServiceStyle.Accent,
            trackColor = ServiceStyle.Mist,
        )
        Text(
            "${service.scheduled} scheduled · ${service.awaitingApproval} awaiting approval · ${service.available} available",
            color = ServiceStyle.Muted,
            fontSize = 11.sp,
        )
        Text("Next visit ${serviceDate(service.nextDue)}", color = ServiceStyle.Ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // Only the first letter is capitalised, so "monthly" reads "Monthly visits".
        if (service.frequency.isNotBlank()) Text("${service.frequency.replaceFirstChar { it.uppercase() }} visits", color = ServiceStyle.Muted, fontSize = 12.sp)
        if (service.endDate.isNotBlank()) Text("Coverage ends ${serviceDate(service.endDate)}", color = ServiceStyle.Muted, fontSize = 12.sp)
        // Newest jobs first; each opens its ticket.
        service.jobs.sortedWith(PackageCareJobsByIdDescending()).forEach { job ->
            HorizontalDivider(color = ServiceStyle.Line)
            Row(
                Modifier.fillMaxWidth().clickable { send(AppIntent.OpenTicket(job.id)) },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Completed jobs show a check, and every other job shows a clock.
                ServiceGlyph(if (job.completed) ServiceSymbol.Check else ServiceSymbol.Clock, modifier = Modifier.size(18.dp))
                Column(Modifier.weight(1f)) {
                    Text(job.reference, color = ServiceStyle.Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(serviceDate(job.dueDate), color = ServiceStyle.Muted, fontSize = 11.sp)
                }
                Text(job.label, color = ServiceStyle.Muted, fontSize = 11.sp)
            }
        }
    }
}
