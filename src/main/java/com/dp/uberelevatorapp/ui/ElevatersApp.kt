package com.dp.uberelevatorapp.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.R
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.WorkVisibility
import com.dp.uberelevatorapp.ui.theme.BrandColors

private val Ink = BrandColors.Ink
val Muted = BrandColors.Muted
val Accent = BrandColors.Primary
val CardShape = RoundedCornerShape(20.dp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElevatersApp(state: AppState, send: (AppIntent) -> Unit, repository: CrmRepository) {
    // Without a session nothing else is shown. Returning here is what lets the later non-null
    // assertion on state.session hold.
    if (state.session == null) {
        SignIn(state, send)
        return
    }
    // Any minimumVersion above 25 replaces the whole workspace with this screen. Signing out is
    // the only action left.
    if (state.minimumVersion > 25) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "An update is required",
                fontSize = 25.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Please install the latest Elevaters app from your service administrator before continuing.",
                Modifier.padding(vertical = 20.dp)
            )
            TextButton({ send(AppIntent.Logout) }) { Text("Sign out") }
        }
        return
    }
    // adminPath alone is not enough to open the admin workspace; the role must also be "admin".
    // Other roles with adminPath set fall through to the normal workspace.
    if (state.adminPath != null && sessionIsAdmin(state)) {
        AdminWorkspace(state, send, repository)
        return
    }
    AppOfferDialog(state, send, repository)
    // This cannot be null here because of the early return above.
    val session = state.session!!
    // The role is compared exactly, so case matters.
    val isEmployee = session.role == "employee"
    val destinations = WorkVisibility.destinations(session.role)
    val selectedTicket = state.selectedTicket
    // Back is intercepted only while a ticket, the composer, Referrals or Inbox is open. Elsewhere
    // the system's default back behaviour applies.
    val overlayOpen = selectedTicket != null || state.composing ||
        state.destination in listOf(Destination.Referrals, Destination.Inbox)
    BackHandler(overlayOpen) { send(AppIntent.Back) }
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(selectedTicket?.id ?: state.destination.name) }
            )
        },
        bottomBar = {
            val current = state.session
            if (selectedTicket == null && current != null) {
                // The bar is hidden while a ticket is open. Its items come from the current
                // session's role.
                NavigationBar { WorkVisibility.destinations(current.role).forEach({ destination ->
                    val selected = state.destination == destination.destination
                    NavigationBarItem(selected, { send(AppIntent.Navigate(destination.destination)) },
                        icon = { Icon(destination.icon, null) }, label = { Text(destination.label) })
                }) }
            }
        },
        floatingActionButton = {
            val phone = state.emergencyWhatsapp.filter { it.isDigit() }
            if (state.whatsappRoles.contains(session.role) && phone.length in 8..15) {
                // This is read inside the button's composable scope because onClick is not
                // composable.
                val context = LocalContext.current
                // Formatting characters are stripped, so "+1 (800) 555-0100" becomes
                // "18005550100", 11 digits. The button appears only for roles listed in
                // whatsappRoles and only when the digit count is 8 to 15 inclusive.
                ExtendedFloatingActionButton(
                    onClick = {
                        val opened = runCatching { context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://wa.me/$phone?text=${Uri.encode("Hello, I need elevator service assistance.")}"
                            ))
                        ) }
                        if (opened.isFailure) {
                            // startActivity throws when no app can handle the link. runCatching
                            // turns that into this error instead of a crash.
                            send(AppIntent.ReportError("No browser or WhatsApp app is available."))
                        }
                    },
                    modifier = Modifier.padding(bottom = if (selectedTicket != null) 90.dp else 0.dp),
                    containerColor = Accent, contentColor = Color.White
                ) {
                    Icon(Icons.Outlined.Chat, null)
                    Text("WhatsApp", Modifier.padding(start = 8.dp))
                }
            }
        }
    ) { padding ->
        WorkspaceContent(state, send, selectedTicket, session, repository, isEmployee, padding)
    }
}

@Composable
private fun SignIn(state: AppState, send: (AppIntent) -> Unit) {
    val scroll = rememberScrollState()
    Box(
        Modifier
            .fillMaxSize()
            .background(PorcelainTiffanyGradient)
    ) {
        // verticalScroll comes before imePadding and the inset padding. When the keyboard shrinks
        // the space, the form can still be scrolled to the lower fields.
        Column(Modifier.fillMaxSize().verticalScroll(scroll)
        .imePadding().windowInsetsPadding(WindowInsets.safeDrawing).padding(22.dp, 24.dp),
        verticalArrangement = Arrangement.Center) {
            Image(painterResource(R.drawable.brand_mark), null, Modifier.size(82.dp).clip(CircleShape))
            Spacer(Modifier.height(18.dp))
            Text("elevaters", color = Ink, fontSize = 38.sp, fontWeight = FontWeight.Black)
            Text("Service operations for schedules, tickets and finance.",
                color = Ink.copy(.68f), modifier = Modifier.padding(top =
            8.dp).widthIn(max = 500.dp))
            Spacer(Modifier.height(28.dp))
            Surface(Modifier.widthIn(max = 520.dp).fillMaxWidth(), CardShape,
                MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                // Field values live only in this composition, not in AppState. They are held with
                // remember, so they are lost on configuration changes.
                var email by remember {
                    mutableStateOf("") }
                var password by remember {
                    mutableStateOf("") }
                var visible by remember {
                    mutableStateOf(false) }
                Column(Modifier.padding(24.dp), verticalArrangement =
                Arrangement.spacedBy(14.dp)) {
                    Text("Sign in", style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold)
                    OutlinedTextField(email, { email = it }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        label = { Text("Work email") }, modifier = Modifier.fillMaxWidth())
                    // This toggles only the on-screen masking. The stored value is unchanged.
                    OutlinedTextField(password, { password = it }, singleLine = true,
                        visualTransformation = if (visible) VisualTransformation.None else
                            PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = { IconButton({ visible = !visible }) { Icon(if (visible)
                            Icons.Outlined.VisibilityOff
                            else Icons.Outlined.Visibility, if (visible) "Hide password" else "Show password") }
                        }, label = { Text("Password") }, modifier = Modifier.fillMaxWidth())
                    // The button is disabled while a request is loading, so repeated taps send no
                    // duplicate logins. It is also disabled when either field is empty or
                    // whitespace-only. Values are sent exactly as typed, untrimmed.
                    Button({ send(AppIntent.Login(email, password)) }, enabled = !state.loading &&
                    email.isNotBlank() && password.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(54.dp)) {
                        // The spinner takes the icon's place, so the label does not shift.
                        if (state.loading) CircularProgressIndicator(Modifier.size(21.dp).padding(
                            end = 8.dp
                        )) else Icon(Icons.AutoMirrored.Filled.Login, null)
                        Text("Enter workspace", Modifier.padding(start = 8.dp))
                    }
                    TextButton({ send(AppIntent.PublicForm) }, Modifier.fillMaxWidth()) {
                        Text("Start new service onboarding", Modifier.padding(start = 8.dp))
                    }
                    TextButton({ send(AppIntent.AdminPortal) }, Modifier.fillMaxWidth()) {
                        Text("Administrative portal")
                    }
                    if (state.offlineMode) Text("Offline access is enabled.",
                    color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/**
 * This is false when there is no session. The match is exact and case-sensitive.
 */
private fun sessionIsAdmin(state: AppState): Boolean { return state.session?.role == "admin" }
