/*
 * Draws the admin home dashboard and a searchable list of admin modules. AdminHome gets a
 * NativeAdminViewModel tied to the current user and session token, and reads its state for the
 * headline metrics. It reads tickets and modules from the shared AppState, and every navigation
 * leaves through the send callback as an AppIntent. Metrics reload when AppState.adminRevision
 * changes, and an expired flag from the view model sends Logout. AdminModules filters the modules
 * with a saved query and groups them under headings.
 */
package com.dp.uberelevatorapp.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.NativeAdminIntent
import com.dp.uberelevatorapp.domain.NativeAdminState
import com.dp.uberelevatorapp.presentation.NativeAdminViewModel
import com.dp.uberelevatorapp.ui.theme.BrandColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Mixes two sources: metric figures come from the view model's page records, while tickets and
 * module availability come straight from AppState, so the two can refresh at different times.
 */
@Composable
fun AdminHome(state: AppState, send: (AppIntent) -> Unit, repo: CrmRepository) {
    val context = LocalContext.current
    // The key includes the user id and a hash of the token, so a new login gets a fresh view model
    // instead of reusing the old one. With no session and no token the key is "admin-home:null:0".
    val sessionKey = "admin-home:${state.session?.userId}:${repo.session.token()?.hashCode() ?: 0}"
    // The factory is remembered per repo and captures the context from first composition. It
    // passes the application context rather than the composition's context.
    val factory = remember(repo) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                NativeAdminViewModel(repo, "overview", "", context.applicationContext) as T
        }
    }
    // The same key returns the stored instance from the owner. A changed key makes the factory
    // build a new one.
    val viewModel: NativeAdminViewModel = viewModel(key = sessionKey, factory = factory)
    val overview by viewModel.state.collectAsStateWithLifecycle()
    // Reload the metrics whenever the app bumps the admin revision.
    var handledRevision by remember { mutableIntStateOf(state.adminRevision) }
    // The effect also runs on first composition. handledRevision starts at the current revision,
    // so that first run does nothing, and only later bumps dispatch Refresh.
    LaunchedEffect(state.adminRevision) {
        if (handledRevision != state.adminRevision) {
            handledRevision = state.adminRevision
            viewModel.dispatch(NativeAdminIntent.Refresh)
        }
    }
    // Keyed on the flag, so Logout is sent once each time expired turns true, not on every
    // recomposition.
    LaunchedEffect(overview.expired) {
        if (overview.expired) send(AppIntent.Logout)
    }

    // Open tickets: finished work awaiting review first, then urgent, then on hold.
    val attentionTickets = state.tickets
        .filter { it.status != "Closed" }
        .sortedBy { ticket ->
            when {
                // The first matching branch wins, so an urgent ticket in "Work Done" ranks 0.
                // sortedBy is stable, so ties keep their AppState order, and take(4) shows at most
                // four tickets.
                ticket.status == "Work Done" -> 0
                ticket.priority == "urgent" -> 1
                ticket.status == "Hold" -> 2
                else -> 3
            }
        }
        .take(4)

    // Optional items, such as the loading line, the error panel and the empty message, are added
    // only when their condition holds, so the list length varies.
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Greeting header
        item {
            // Shows only the text before the first space, or the whole name if it has none. A
            // missing session or name leaves "Hello, " with nothing after it.
            Text("Hello, ${state.session?.name?.substringBefore(' ').orEmpty()}", color = BrandColors.Muted, fontSize = 14.sp)
            Text("Today’s overview", modifier = Modifier.padding(top = 5.dp), fontSize = 31.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
            // The date is read at composition with the default clock and locale, so it can go
            // stale until the screen recomposes.
            Text(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM")), modifier = Modifier.padding(top = 5.dp), color = BrandColors.Muted, fontSize = 12.sp)
        }

        // Hero card with the open ticket count
        item {
            Surface(shape = adminShape, color = BrandColors.Ink) {
                Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("YOUR SERVICE DESK", color = Color.White.copy(.65f), fontSize = 11.sp, letterSpacing = 1.5.sp, modifier = Modifier.weight(1f))
                        ServiceGlyph(ServiceSymbol.Lift, Color.White, Modifier.size(32.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
                        // Shows "—" until a record titled "Open tickets" exists in the loaded
                        // page.
                        Text(overview.metric("Open tickets"), color = Color.White, fontSize = 58.sp, fontWeight = FontWeight.Bold, lineHeight = 64.sp)
                        Text("open tickets", color = Color.White.copy(.8f), fontSize = 16.sp, modifier = Modifier.padding(bottom = 10.dp))
                    }
                    // The add button appears only when the tickets module is among the modules
                    // this session can use.
                    if ("/admin/tickets" in state.adminModules.map { it.path }) 
                        Button(onClick = { send(AppIntent.OpenAdmin("/admin/tickets")) }, shape = RoundedCornerShape(12.dp)) { Text("+ Add ticket", color = BrandColors.Ink) }
                }
            }
        }

        // Loading and error can show together. Retry dispatches the same Refresh that a revision
        // bump triggers.
        if (overview.loading) item {
            Text("Loading live metrics…", color = BrandColors.Muted, fontSize = 13.sp)
        }
        overview.error?.let { error ->
            item {
                AdminPanel {
                    Text(error, color = BrandColors.Primary, fontSize = 13.sp)
                    TextButton(onClick = { viewModel.dispatch(NativeAdminIntent.Refresh) }) { Text("Retry") }
                }
            }
        }

        // Service metric panels
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each pair holds the record title used for the metric lookup and the glyph
                // choice, plus a separate display label.
                listOf("Work Done" to "Awaiting review", "Renewals in 30 days" to "Renewals · 30 days").forEach { (title, label) ->
                    AdminPanel(Modifier.weight(1f)) {
                        ServiceGlyph(if (title == "Work Done") ServiceSymbol.Check else ServiceSymbol.Calendar)
                        Text(overview.metric(title), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = BrandColors.Muted, fontSize = 12.sp)
                    }
                }
            }
        }

        item { Text("Quick actions", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }

        item {
            // Only shortcuts whose module path is available are shown, so the row can be empty.
            val availablePaths = state.adminModules.map { it.path }.toSet()
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Every shortcut except Schedule adds "?create=1". For example, New ticket opens
                // "/admin/tickets?create=1", while Schedule opens "/admin/package-services".
                listOf(
                    Triple("New ticket", "tickets", ServiceSymbol.Plus),
                    Triple("Add project", "projects", ServiceSymbol.Lift),
                    Triple("Schedule", "package-services", ServiceSymbol.Calendar)
                ).filter { "/admin/${it.second}" in availablePaths }.forEach { (label, path, symbol) ->
                    Surface(onClick = { send(AppIntent.OpenAdmin("/admin/$path${if (path == "package-services") "" else "?create=1"}")) }, shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, BrandColors.Line)) {
                        Column(Modifier.width(112.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            ServiceGlyph(symbol)
                            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }

        // "View all" leaves the admin screens for the Work destination rather than opening a
        // ticket module.
        item { ServiceHeading("Needs attention", "Recent work from your service desk", "View all") { send(AppIntent.Navigate(Destination.Work)) } }
        if (attentionTickets.isEmpty()) item { Text("Nothing needs your attention.", fontSize = 13.sp, color = BrandColors.Muted) }
        // Rows are keyed by ticket id, and lazy list keys must be unique, so duplicate ids in
        // state.tickets would fail here. Any status not in the accent map, "Open" for example,
        // gets the Error colour.
        items(attentionTickets, key = { it.id }) { ticket ->
            val accent = when (ticket.status) {
                "Completed" -> BrandColors.Blue
                "Hold" -> BrandColors.Amber
                "Work Done" -> BrandColors.Muted
                else -> BrandColors.Error
            }
            Surface(onClick = { send(AppIntent.OpenTicket(ticket.id)) }, shape = RoundedCornerShape(22.dp), color = Color.White, border = BorderStroke(1.dp, BrandColors.Line)) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ServiceGlyph(ServiceSymbol.forTag(ticket.type), modifier = Modifier.size(20.dp))
                    Column(Modifier.weight(1f)) {
                        // A type such as "lift-repair" is shown as "LIFT REPAIR".
                        Text(ticket.type.replace('-', ' ').uppercase(), color = BrandColors.Muted, fontSize = 11.sp, letterSpacing = .8.sp)
                        // A blank guest name falls back to the lift's project name.
                        Text(ticket.guestName.ifBlank { ticket.lift.project }, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    ServiceDot(accent, Modifier.padding(end = 7.dp))
                    Text(ticket.status, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    ServiceGlyph(ServiceSymbol.ChevronRight, modifier = Modifier.padding(start = 8.dp).size(16.dp))
                }
            }
        }
        item { OutlinedButton(onClick = { send(AppIntent.Navigate(Destination.Admin)) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text("Browse all modules") } }
    }
}

/**
 * Returns the summary of the first record with exactly this title. A null page, no matching
 * record, or a null along the lookup all give "—".
 */
private fun NativeAdminState.metric(title: String) =
    page?.records?.firstOrNull { it.title == title }?.summary ?: "—"

/**
 * Filters and groups state.adminModules locally; nothing here calls the repository.
 */
@Composable
fun AdminModules(state: AppState, send: (AppIntent) -> Unit) {
    // The saveable state keeps the query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Matching is case-insensitive on title, description or group. An empty query matches every
    // module, because contains("") is true.
    val filtered = state.adminModules.filter { module ->
        module.title.contains(query, true) ||
            module.description.contains(query, true) || module.group.contains(query, true)
    }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
        item { Text("All modules", fontSize = 24.sp, fontWeight = FontWeight.Bold) }
        item {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text("Search modules") },
                leadingIcon = { ServiceGlyph(ServiceSymbol.Search) },
                shape = RoundedCornerShape(50),
                colors = OutlinedTextFieldDefaults.colors(
                    unfocusedContainerColor = Color.White,
                    unfocusedBorderColor = Color.Transparent
                )
            )
        }
        if (filtered.isEmpty()) item {
            Text("No modules match your search.", fontSize = 12.sp, color = BrandColors.Muted)
        }
        // groupBy keeps groups in first-seen order and keeps each module's order within its group,
        // so headings follow the order of state.adminModules.
        filtered.groupBy { it.group }.forEach { (group, items) ->
            item {
                Text(
                    group.uppercase(), modifier = Modifier.padding(top = 13.dp),
                    fontSize = 11.sp, color = ServiceStyle.Muted, letterSpacing = 1.3.sp
                )
            }
            // Keys are module paths and must be unique across the whole list, not just within one
            // group.
            items(items, key = { it.path }) { module ->
                val locked = module.upgradeRequired || module.path == "/admin/upgrades" || module.path == "/admin/modules"
                // Modules that need an upgrade, plus the upgrades and modules pages themselves,
                // are treated as locked. Tapping one of them sends the user Home instead of
                // opening it.
                Surface(
                    onClick = { send(if (locked) AppIntent.Navigate(Destination.Home) else AppIntent.OpenAdmin(module.path)) }, shape = RoundedCornerShape(14.dp),
                    color = Color.White, border = BorderStroke(1.dp, BrandColors.Line)
                ) {
                    Text(module.title, modifier = Modifier.padding(16.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
