package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.Session
import com.dp.uberelevatorapp.domain.Ticket
import com.dp.uberelevatorapp.ui.theme.BrandColors

private val Ink = BrandColors.Ink
val Accent = BrandColors.Primary

@Composable
private fun FloatingNavigationSlot(detail: Ticket?, state: AppState, onIntent: (AppIntent) -> Unit) {
    // These conditions mirror the first two branches in ElevatersAppContent, so navigation hides
    // exactly when a ticket detail or the composer fills the screen. Keep both in sync.
    if (detail == null && !state.composing) FloatingNavigation(state, onIntent)
}

@Composable
private fun ElevatersAppContent(
    state: AppState,
    onIntent: (AppIntent) -> Unit,
    detail: Ticket?,
    session: Session,
    repository: CrmRepository,
    clientHome: Boolean,
    padding: PaddingValues,
) {
    Column(Modifier.padding(padding).fillMaxSize()) {
        if (state.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = Accent, trackColor = Color.Transparent)
        }
        // Tapping the offline banner starts a sync instead of dismissing it. The error and message
        // banners both send DismissMessage when tapped.
        if (state.offline) Banner("Offline · showing saved information", warn = false) { onIntent(AppIntent.Sync) }
        state.error?.let { Banner(it, warn = true) { onIntent(AppIntent.DismissMessage) } }
        state.message?.let { Banner(it, warn = false) { onIntent(AppIntent.DismissMessage) } }

        when {
            // An open ticket wins over composing, and both win over the selected destination, so
            // the destination is kept while a ticket is open.
            detail != null -> TicketDetail(detail, session.role, state.loading, onIntent, repository)
            state.composing -> ComposeTicket(state, onIntent)
            else -> when (state.destination) {
                // The role must equal "admin" exactly. Any other role, including an empty one,
                // gets the regular Home with the clientHome flag.
                Destination.Home -> if (session.role == "admin") AdminHome(state, onIntent, repository) else Home(state, clientHome, onIntent, repository)
                Destination.Work -> WorkScreen(state, onIntent, repository)
                Destination.Calendar -> CalendarScreen(state.tickets, onIntent)
                Destination.Projects -> ProjectsScreen(state.projects, onIntent)
                Destination.Admin -> AdminModules(state, onIntent)
                // The promotion slider is handed to PlansScreen as trailing content.
                Destination.Plans -> PlansScreen(state.plans, state.invoices, onIntent) { PromotionSlider(state, onIntent, repository) }
                Destination.Inbox -> InboxScreen(state.notices, onIntent, repository)
                Destination.Account -> ProfileScreen(state, onIntent)
                Destination.Referrals -> ReferralsScreen(state, onIntent)
            }
        }
    }
}

@Composable private fun Brand() {
    BrandLockup()
}

/**
 * A null session counts as not admin.
 */
private fun sessionIsAdmin(state: AppState) = state.session?.role == "admin"

// Full-width clickable strip; warnings get a tinted background and text colour.
@Composable private fun Banner(text: String, warn: Boolean, onDismiss: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onDismiss),
        color = if (warn) Color(0xFFFFECE7) else BrandColors.Line,
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = if (warn) Color(0xFF994332) else Ink,
            fontSize = 12.sp,
        )
    }
}
