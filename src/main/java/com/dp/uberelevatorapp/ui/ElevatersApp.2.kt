package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.Session
import com.dp.uberelevatorapp.domain.Ticket
import com.dp.uberelevatorapp.ui.theme.BrandColors

private val Ink = BrandColors.Ink
private val Muted = BrandColors.Muted

/**
 * Material3's TopAppBar is marked experimental, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppTopBar(
    ticket: Ticket?,
    state: AppState,
    dispatch: (AppIntent) -> Unit,
    session: Session,
) {
    TopAppBar(
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // Back is offered on ticket details, while composing, and on the inbox and referral screens
                if (ticket != null || state.composing ||
                    state.destination in listOf(Destination.Inbox, Destination.Referrals)
                ) {
                    TextButton(onClick = { dispatch(AppIntent.Back) }) {
                        BackButtonContent()
                    }
                }
                // A non-null ticket takes priority over the destination for the title.
                if (ticket != null) {
                    Text(
                        text = "Ticket details",
                        color = Ink,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Brand()
                }
            }
        },
        actions = {
            IconButton(
                onClick = {
                    if (session.role == "admin" && state.adminModules.any { it.path == "/admin/inbox" }) {
                        // Both checks must hold: an admin whose modules lack the inbox path falls
                        // through to the regular Inbox destination.
                        dispatch(AppIntent.OpenAdmin("/admin/inbox"))
                    } else {
                        dispatch(AppIntent.Navigate(Destination.Inbox))
                    }
                },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // Screen readers get the exact count, even when the badge shows "99+" or
                    // nothing.
                    contentDescription = "Notifications, ${state.unreadNotifications} unread"
                },
            ) {
                BadgedBox(
                    badge = {
                        if (state.unreadNotifications > 0) {
                            Badge {
                                // Count is capped for display only: 150 unread shows "99+", 99
                                // shows "99". The badge is omitted entirely at zero or below.
                                Text(
                                    if (state.unreadNotifications > 99) "99+"
                                    else state.unreadNotifications.toString(),
                                )
                            }
                        }
                    },
                ) {
                    NotificationsBadgeIcon()
                }
            }
            val isConnected = state.socketStatus == "Connected"
            Text(
                text = if (isConnected) "●" else "○", // filled dot when connected, hollow otherwise
                fontSize = 10.sp,
                color = if (isConnected) BrandColors.Success else Muted,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // The raw status is spoken because the dot glyph carries no meaning aloud.
                    // Only the exact string "Connected" gives the filled green dot.
                    contentDescription = "Connection: ${state.socketStatus}"
                },
            )
            IconButton(
                onClick = { dispatch(AppIntent.Refresh) },
                enabled = !state.loading,
            ) {
                // Refresh is disabled while state.loading is true, so a second Refresh cannot be
                // dispatched mid-load.
                RefreshIcon()
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}
