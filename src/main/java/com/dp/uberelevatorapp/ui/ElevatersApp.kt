/*
 * Renders the whole Compose UI from one AppState and turns every user action into an AppIntent
 * passed to a send callback; it never changes AppState itself. ElevatersApp checks its gates in a
 * fixed order: the sign-in screen when there is no session, then a blocking update notice, then
 * the admin workspace, and finally a Scaffold whose top bar, bottom navigation, WhatsApp button
 * and body all read the same state. The body shows ticket detail first, then the compose form,
 * then the screen for the current destination. Form input that is still being typed lives in
 * remembered MutableState holders. These are read and written through small helpers and reach the
 * app only when a button sends an intent. CrmRepository is passed down to the screens that load
 * their own data, such as notice images.
 */
package com.dp.uberelevatorapp.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.Notice
import com.dp.uberelevatorapp.domain.Project
import com.dp.uberelevatorapp.domain.Session
import com.dp.uberelevatorapp.domain.Ticket
import com.dp.uberelevatorapp.domain.WorkVisibility
import com.dp.uberelevatorapp.ui.theme.BrandColors
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ink is private to this file, while Muted, Accent and CardShape are top-level public values that
 * other files can also use.
 */
private val Ink = BrandColors.Ink
val Muted = BrandColors.Muted
val Accent = BrandColors.Primary
val CardShape = RoundedCornerShape(20.dp)

/**
 * The early returns below run in order, and each one replaces everything after it, so a later
 * check never runs once an earlier one matches.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElevatersApp(state: AppState, send: (AppIntent) -> Unit, repository: CrmRepository) {
    // Returning here is what lets the `state.session!!` further down assume a session exists.
    if (state.session == null) {
        SignIn(state, send)
        return
    }
    // Any minimumVersion above 25 replaces the whole UI with this notice: 26 blocks the app and 25
    // lets it through. Signing out is the only action offered.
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
            // Logout is the only intent this screen can send, so a blocked user can leave but
            // cannot reach any other screen.
            TextButton({ send(AppIntent.Logout) }) { Text("Sign out") }
        }
        return
    }
    // A non-null adminPath takes effect only when the role is exactly "admin". For any other role
    // it is ignored and the regular UI renders.
    if (state.adminPath != null && sessionIsAdmin(state)) {
        AdminWorkspace(state, send, repository)
        return
    }
    // The offer dialog is composed on every pass of the regular UI, before the Scaffold and
    // alongside it. It is not composed on the sign-in, update or admin screens.
    AppOfferDialog(state, send, repository)
    // This cannot throw, because the null-session case has already returned at the top of the
    // function.
    val session = state.session!!
    // The role is compared exactly, so case matters. Employees get the staff Home; customers and
    // guests get the client Home.
    val isEmployee = session.role == "employee"
    val destinations = WorkVisibility.destinations(session.role)
    val selectedTicket = state.selectedTicket
    // System back is intercepted only while ticket detail, the compose form, Referrals or Inbox is
    // showing. On other destinations BackHandler is disabled, and the press goes to the next
    // handler, such as the activity's default.
    val overlayOpen = selectedTicket != null || state.composing ||
        state.destination in listOf(Destination.Referrals, Destination.Inbox)
    BackHandler(overlayOpen) { send(AppIntent.Back) }
    // The body receives the Scaffold's padding so it sits between the top bar and the bottom
    // navigation. It also receives `!isEmployee` as its clientHome flag.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            AppTopBar(selectedTicket, state, send, session)
        },
        bottomBar = {
            FloatingNavigationSlot(selectedTicket, state, send)
        },
        floatingActionButton = {
            val phone = state.emergencyWhatsapp.filter { it.isDigit() }
            if (state.whatsappRoles.contains(session.role) && phone.length in 8..15) {
                // The button appears only when the role is listed in whatsappRoles and the number
                // has 8 to 15 digits once everything else is removed. For example, "+1 (555)
                // 010-2000" becomes "15550102000", which is 11 digits, so the button shows.
                val context = LocalContext.current
                // The preset message goes through Uri.encode, so its spaces and punctuation are
                // escaped in the wa.me query. While a ticket detail is open, the button is raised
                // by 90dp.
                ExtendedFloatingActionButton(
                    onClick = {
                        val opened = runCatching { context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://wa.me/$phone?text=${Uri.encode("Hello, I need elevator service assistance.")}"
                            ))
                        ) }
                        if (opened.isFailure) {
                            // runCatching catches the exception startActivity throws when no app
                            // can open the link. The app then reports an error intent instead of
                            // crashing.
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
        ElevatersAppContent(state, send, selectedTicket, session, repository, !isEmployee, padding)
    }
}

/**
 * The role must match "admin" exactly. A null session gives false.
 */
private fun sessionIsAdmin(state: AppState): Boolean { return state.session?.role == "admin" }

/**
 * Draws the title row with an optional back button plus either "Ticket details" or the brand,
 * followed by the notification, connection and refresh actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppTopBar(
    ticket: Ticket?,
    state: AppState,
    dispatch: (AppIntent) -> Unit,
    session: Session,
) {
    // The back-button condition below matches overlayOpen in ElevatersApp. Change both together so
    // the on-screen back and the system back appear in the same cases.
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
                    // This sends the same Back intent that BackHandler sends, so tapping here and
                    // pressing system back behave alike.
                    TextButton(onClick = { dispatch(AppIntent.Back) }) {
                        BackButtonContent()
                    }
                }
                // A selected ticket replaces the brand with a plain title. Composing without a
                // ticket keeps the brand next to the back button.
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
                        // An admin whose module list has the "/admin/inbox" path opens the admin
                        // inbox. Everyone else, including admins without that module, goes to the
                        // regular Inbox destination.
                        dispatch(AppIntent.OpenAdmin("/admin/inbox"))
                    } else {
                        dispatch(AppIntent.Navigate(Destination.Inbox))
                    }
                },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // The description is rebuilt on each recomposition, so a screen reader hears
                    // the current count, for example "Notifications, 3 unread".
                    contentDescription = "Notifications, ${state.unreadNotifications} unread"
                },
            ) {
                BadgedBox(
                    badge = {
                        if (state.unreadNotifications > 0) {
                            // The badge appears only when the count is above zero and is capped at
                            // "99+". A count of 5 shows "5" and a count of 150 shows "99+".
                            Badge {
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
                    // Only the exact string "Connected" counts as connected. Any other status,
                    // including a different letter case, gets the hollow muted dot, and the raw
                    // status text is what gets spoken.
                    contentDescription = "Connection: ${state.socketStatus}"
                },
            )
            IconButton(
                onClick = { dispatch(AppIntent.Refresh) },
                enabled = !state.loading,
            ) {
                // The surrounding button is disabled while state.loading is true, so it cannot be
                // pressed again until the flag clears.
                RefreshIcon()
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/**
 * The bottom navigation is hidden in the same two cases that take over the body in
 * ElevatersAppContent: ticket detail and composing.
 */
@Composable
private fun FloatingNavigationSlot(detail: Ticket?, state: AppState, onIntent: (AppIntent) -> Unit) {
    if (detail == null && !state.composing) FloatingNavigation(state, onIntent)
}

/**
 * Stacks status strips above the screen content in a fixed order: the progress bar, then the
 * offline, error and message banners. It then picks one screen to fill the rest of the column.
 */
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
        // The track is transparent, so only the moving bar is visible while loading.
        if (state.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = Accent, trackColor = Color.Transparent)
        }
        // Tapping the offline banner sends Sync rather than dismissing it. It stays as long as
        // state.offline is true.
        if (state.offline) Banner("Offline · showing saved information", warn = false) { onIntent(AppIntent.Sync) }
        // The error and message banners both send DismissMessage when tapped. Only the error uses
        // the warning colours.
        state.error?.let { Banner(it, warn = true) { onIntent(AppIntent.DismissMessage) } }
        state.message?.let { Banner(it, warn = false) { onIntent(AppIntent.DismissMessage) } }

        when {
            // Ticket detail takes priority over composing, and composing takes priority over the
            // destination. A selected ticket therefore shows its detail even when composing is
            // also set.
            detail != null -> TicketDetail(detail, session.role, state.loading, onIntent, repository)
            state.composing -> ComposeTicket(state, onIntent)
            else -> when (state.destination) {
                // An admin reaches this branch only when adminPath is null, because otherwise
                // AdminWorkspace has already returned. Every other role gets Home with the
                // clientHome flag.
                Destination.Home -> if (session.role == "admin") AdminHome(state, onIntent, repository) else Home(state, clientHome, onIntent, repository)
                Destination.Work -> WorkScreen(state, onIntent, repository)
                // The calendar receives the raw ticket list and groups it by date itself.
                Destination.Calendar -> CalendarScreen(state.tickets, onIntent)
                Destination.Projects -> ProjectsScreen(state.projects, onIntent)
                Destination.Admin -> AdminModules(state, onIntent)
                // PlansScreen receives a trailing composable slot, which is filled here with
                // PromotionSlider.
                Destination.Plans -> PlansScreen(state.plans, state.invoices, onIntent) { PromotionSlider(state, onIntent, repository) }
                Destination.Inbox -> InboxScreen(state.notices, onIntent, repository)
                Destination.Account -> ProfileScreen(state, onIntent)
                Destination.Referrals -> ReferralsScreen(state, onIntent)
            }
        }
    }
}

/**
 * Both the sign-in screen and the top bar show the brand through this wrapper.
 */
@Composable private fun Brand() {
    BrandLockup()
}

// Full-width clickable strip; warnings get a tinted background and text colour.
@Composable private fun Banner(text: String, warn: Boolean, onDismiss: () -> Unit) {
    // The whole strip is the tap target, and tapping runs whatever onDismiss the caller passes.
    // For the offline banner that callback triggers a sync.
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

// Sign-in screen; toggles into visitor sign-up, which adds name and phone fields.
@Composable
private fun SignIn(state: AppState, send: (AppIntent) -> Unit) {
    // Email, the sign-up flag, name and phone use rememberSaveable, so they survive rotation and
    // activity recreation. The password and its visibility toggle use plain remember and reset in
    // those cases.
    val email = rememberSaveable { newEmailState() }
    // Because the password uses plain remember, it is kept only in composition memory and never
    // written to the saved instance state.
    val password = remember { mutableStateOf("") }
    val signUp = rememberSaveable { newRegisteringState() }
    val name = rememberSaveable { newNameState() }
    val phone = rememberSaveable { newPhoneState() }
    var visible by remember {
        mutableStateOf(false) }
    // verticalScroll together with imePadding keeps the lower fields and the submit button
    // reachable above the on-screen keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Spacer(Modifier.height(50.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Brand()
        }
        Spacer(Modifier.height(28.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(BrandColors.Midnight),
        ) {
            // Decorative elevator columns.
            Row(
                Modifier.align(Alignment.BottomEnd).padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The five decorative columns grow by 23dp each from 60dp, giving heights of 60,
                // 83, 106, 129 and 152dp. They are bottom-aligned at the end of the card.
                repeat(5) { index ->
                    Column(
                        Modifier
                            .width(25.dp)
                            .height((60 + index * 23).dp)
                            .background(BrandColors.Muted, RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)),
                        verticalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // Column index i holds i + 2 small squares spaced evenly, so the counts
                        // run from 2 to 6.
                        repeat(index + 2) {
                            Box(Modifier.padding(horizontal = 7.dp).size(10.dp).background(BrandColors.OnDark, RoundedCornerShape(2.dp)))
                        }
                    }
                }
            }
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top) {
                Text(
                    "SERVICE,\nON EVERY LEVEL.",
                    color = Color.White,
                    fontSize = 21.sp,
                    lineHeight = 29.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                Text("A better day starts\nwith a smoother ride.", color = BrandColors.OnDark, fontSize = 12.sp)
            }
        }
        // The heading, the subheading and the extra fields all switch on the same registering
        // flag, so toggling it changes the whole form at once.
        Text(
            if (isRegistering(signUp)) "Welcome to Elevaters" else "Good to see you.",
            fontSize = 29.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-1).sp,
        )
        Text(
            if (isRegistering(signUp)) "Create a visitor account to request service using a lift QR." else "Sign in to manage your service journey.",
            color = Muted,
            fontSize = 13.sp,
        )
        // Name and phone appear only in sign-up mode. Their values stay in their holders when the
        // user switches back to sign-in.
        if (isRegistering(signUp)) {
            Field(readName(name), { onNameChange(name, it) }, "Full name")
            Field(readPhone(phone), { onPhoneChange(phone, it) }, "Phone number")
        }
        Field(readEmail(email), { onEmailChange(email, it) }, "Email address")
        // The trailing icon flips `visible` between masked and plain text, and its description
        // says which action a tap will take.
        OutlinedTextField(
            readPassword(password),
            { onPasswordChange(password, it) },
            Modifier.fillMaxWidth(),
            label = { SignInPasswordLabel(signUp) },
            visualTransformation = if (visible) VisualTransformation.None else
                PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = { IconButton({ visible = !visible }) { Icon(if (visible)
                Icons.Outlined.VisibilityOff
                else Icons.Outlined.Visibility, if (visible) "Hide password" else "Show password") }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // This screen has no banners, so state.error is shown inline under the fields.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // In both modes, only a non-blank email and password, plus not loading, enable the button.
        Button(
            onClick = {
                submitSignIn(send, signUp, name, email, phone, password)
            },
            Modifier.fillMaxWidth().height(54.dp),
            enabled = !state.loading && readEmail(email).isNotBlank() && readPassword(password).isNotBlank(),
            shape = RoundedCornerShape(12.dp),
        ) {
            // While loading, a small spinner replaces the login icon and the label changes to a
            // waiting message.
            if (state.loading) CircularProgressIndicator(Modifier.size(21.dp).padding(
                end = 8.dp
            )) else Icon(Icons.AutoMirrored.Filled.Login, null)
            SignInSubmitLabel(state, signUp)
        }
        // This link flips between sign-in and sign-up. The two buttons below set the mode directly
        // instead.
        TextButton({ toggleRegistering(signUp) }, Modifier.align(Alignment.CenterHorizontally)) {
            SignInToggleLabel(signUp)
        }
        // Onboarding opens the visitor sign-up form; the administrative portal is reached by
        // signing in with an admin account.
        TextButton({ setRegistering(signUp, true) }, Modifier.fillMaxWidth()) {
            Text("Start new service onboarding", Modifier.padding(start = 8.dp))
        }
        // This only switches the form to sign-in mode. Admin accounts then reach their workspace
        // through the normal session check in ElevatersApp.
        TextButton({ setRegistering(signUp, false) }, Modifier.fillMaxWidth()) {
            Text("Administrative portal")
        }
        Text("Need access? Contact your service administrator.", color = Muted, fontSize = 11.sp)
        // This note shows whenever state.offline is true, including before any sign-in attempt.
        if (state.offline) Text("Offline access is enabled.",
        color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * These factories supply the first values to rememberSaveable. A MutableState holding a String or
 * Boolean can be saved by the default saver.
 */
private fun newEmailState(): MutableState<String> = mutableStateOf("")
private fun readEmail(state: MutableState<String>): String = state.value

private fun readPassword(state: MutableState<String>): String = state.value

private fun newRegisteringState(): MutableState<Boolean> = mutableStateOf(false)
private fun isRegistering(state: MutableState<Boolean>): Boolean = state.value
private fun setRegistering(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun newNameState(): MutableState<String> = mutableStateOf("")
private fun readName(state: MutableState<String>): String = state.value

private fun newPhoneState(): MutableState<String> = mutableStateOf("")
private fun readPhone(state: MutableState<String>): String = state.value

/**
 * The change handlers are top-level lambdas that take the holder as an argument, so each field's
 * callback just forwards the new text to the matching setter.
 */
private val onNameChange: (MutableState<String>, String) -> Unit = { state, value -> setName(state, value) }
private val onPhoneChange: (MutableState<String>, String) -> Unit = { state, value -> setPhone(state, value) }
private val onEmailChange: (MutableState<String>, String) -> Unit = { state, value -> setEmail(state, value) }
private val onPasswordChange: (MutableState<String>, String) -> Unit = { state, value -> setPassword(state, value) }

@Composable
private fun SignInPasswordLabel(registering: MutableState<Boolean>) {
    // The length hint appears only in sign-up mode. Sign-in shows a plain label.
    Text(if (isRegistering(registering)) "Password (12+ characters)" else "Password")
}

/**
 * Builds a single intent from the holder values at the moment of the click. Sign-up sends name,
 * email, phone and password in that positional order. Sign-in sends only email and password, so
 * any name or phone typed earlier is left out.
 */
private fun submitSignIn(
    send: (AppIntent) -> Unit,
    registering: MutableState<Boolean>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
) {
    send(
        if (isRegistering(registering)) {
            AppIntent.RegisterGuest(readName(name), readEmail(email), readPhone(phone), readPassword(password))
        } else {
            AppIntent.Login(readEmail(email), readPassword(password))
        },
    )
}

@Composable
private fun RowScope.SignInSubmitLabel(state: AppState, registering: MutableState<Boolean>) {
    Text(
        if (state.loading) "Please wait…"
        else if (isRegistering(registering)) "Create visitor account"
        else "Sign in →"
    )
}

/**
 * Reads the current mode and writes its opposite through setRegistering.
 */
private fun toggleRegistering(registering: MutableState<Boolean>) {
    setRegistering(registering, !isRegistering(registering))
}

@Composable
private fun RowScope.SignInToggleLabel(registering: MutableState<Boolean>) {
    Text(
        if (isRegistering(registering)) "Already have an account? Sign in"
        else "Visiting a building? Create a guest account",
        fontSize = 12.sp,
    )
}

/**
 * These shared slot lambdas hold the scan button's label and the text of its failure dialog. Each
 * is created once and reused on every call.
 */
private val scanButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Scan Project QR")
}
private val alertConfirmLabel: @Composable RowScope.() -> Unit = { Text("OK") }
private val alertTitle: @Composable () -> Unit = { Text("Scanner unavailable") }
private val alertText: @Composable () -> Unit = { Text("Google Play services is required for the ML Kit code scanner. Make sure it's installed and up to date on your device.") }

/** Opens the Google code scanner and passes the scanned raw value to [onResult]; a failed scan shows a dialog. */
@Composable
fun ScanButton(onResult: (String) -> Unit) {
    val context = LocalContext.current
    // A non-null value opens the dialog below. A failure whose exception has no message stores
    // null, so no dialog appears in that case.
    val scanError = remember { mutableStateOf<String?>(null) }
    // The remembered lambda is rebuilt only when the context or onResult changes. Each press
    // creates a scanner client and starts a new scan. A successful scan with a null rawValue calls
    // nothing.
    val scanAction: () -> Unit = remember(context, onResult) {
        {
            GmsBarcodeScanning.getClient(context)
                .startScan()
                .addOnSuccessListener { barcode -> barcode.rawValue?.let(onResult) }
                .addOnFailureListener { e -> setScanError(scanError, e.message) }
        }
    }
    OutlinedButton(
        onClick = scanAction,
        modifier = Modifier.height(50.dp),
        shape = RoundedCornerShape(12.dp),
        content = scanButtonLabel,
    )
    // The dialog shows fixed text, not the stored exception message. Either dismissal path clears
    // the holder, which closes the dialog.
    scanError.value?.let {
        AlertDialog(
            onDismissRequest = { setScanError(scanError, null) },
            confirmButton = { TextButton(onClick = { setScanError(scanError, null) }, content = alertConfirmLabel) },
            title = alertTitle,
            text = alertText,
        )
    }
}

@Composable
private fun ProjectsScreen(projects: List<Project>, send: (AppIntent) -> Unit) {
    val expanded = rememberSaveable { mutableStateOf<Long?>(null) }
    // The content lambda is remembered with projects, send and expanded as keys, so LazyColumn
    // gets the same instance until one of them changes.
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        content = remember(projects, send, expanded) { { scope: LazyListScope -> projectItems(projects, send, expanded, scope) } },
    )
}

private fun readProjectId(state: MutableState<Long?>): Long? = state.value

/**
 * Adds the heading, then the scan button, then the empty state when there are no projects, and
 * finally one row per project. A scan result is sent as ResolveQr with the raw value.
 */
private fun projectItems(projects: List<Project>, send: (AppIntent) -> Unit, expanded: MutableState<Long?>, scope: LazyListScope) {
    scope.item(content = ElevatersAppLabels.myProjectsHeading)
    scope.item { ScanButton { send(AppIntent.ResolveQr(it)) } }
    if (projects.isEmpty()) scope.item(content = ElevatersAppLabels.noLinkedProjectsState)
    // Rows are keyed by project id, so ids must be unique within the list or LazyColumn throws.
    // Each row receives the whole list and its index rather than the project itself.
    scope.items(projects.size, key = { projects[it].id }) { index -> ProjectItemContent(projects, expanded, send, index) }
}

@Composable
private fun CapitalizedLabel(s: String) = Text(s.replaceFirstChar { it.uppercase() })
@Composable
private fun LazyItemScope.BookingCard(state: AppState, onIntent: (AppIntent) -> Unit, useMax: MutableState<Boolean>) {
    Surface(Modifier.fillMaxWidth(), shape = CardShape, color = Color.White) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Booking & points", fontWeight = FontWeight.SemiBold)
            val quote = state.bookingQuote
            if (quote == null) {
                Text("Connect to load the booking price.", fontSize = 12.sp)
                // Refresh is disabled while loading, and it reuses the same intent that picking a
                // lift sends.
                TextButton(onClick = { onIntent(AppIntent.ComposeTicket(state.selectedLift)) }, enabled = !state.loading) { Text("Refresh") }
            } else {
                Text("Booking charge: ₹" + "%.2f".format(quote.gross), fontSize = 13.sp)
                Text("Available points: ${quote.balance}", color = Muted, fontSize = 12.sp)
                // The redeem checkbox appears only when maxPoints is above zero. If maxPoints is
                // 50 and pointValue is 0.5, the label reads "Use 50 points (₹25.00)".
                // String.format uses the device's default locale, so the decimal separator follows
                // it.
                if (quote.maxPoints > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = useMax.value, onCheckedChange = { useMax.value = it })
                        Text("Use ${quote.maxPoints} points (₹" + "%.2f".format(quote.maxPoints * quote.pointValue) + ")", fontSize = 12.sp)
                    }
                }
                // The amount due comes from quote.amount with either maxPoints or 0. useMax is
                // ComposeTicket's redeemPoints holder, so what is ticked here is exactly what
                // ComposeTicketButton sends.
                Text("Amount due: ₹" + "%.2f".format(quote.amount(if (useMax.value) quote.maxPoints else 0)), fontWeight = FontWeight.SemiBold)
                Text("Booking only. Any additional repairs are quoted separately.", color = Muted, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun ComposeTicketButton(
    state: AppState,
    onIntent: (AppIntent) -> Unit,
    title: MutableState<String>,
    description: MutableState<String>,
    type: MutableState<String>,
    priority: MutableState<String>,
    redeemPoints: MutableState<Boolean>,
    acknowledged: Boolean,
) {
    // A customer can book only once a quote is loaded and the power isolation is acknowledged; any
    // other role, or no session at all, can book without either.
    val canBook = !state.loading &&
        state.selectedLift != null &&
        (state.session?.role != "customer" || (state.bookingQuote != null && acknowledged)) &&
        ticketTitle(title).isNotBlank() &&
        ticketDescription(description).isNotBlank()

    // The click reads every holder at that moment. CreateTicket's positional order is title,
    // description, type, priority, points and amount. Points equal maxPoints only when the box is
    // ticked and a quote exists, and otherwise 0. The amount is null without a quote. For example,
    // ticked with maxPoints 50 sends 50 and amount(50), while unticked sends 0 and amount(0).
    Button(
        onClick = {
            val quote = state.bookingQuote
            onIntent(
                AppIntent.CreateTicket(
                    ticketTitle(title),
                    ticketDescription(description),
                    ticketType(type),
                    ticketPriority(priority),
                    if (ticketRedeemsPoints(redeemPoints) && quote != null) {
                        quote.maxPoints
                    } else {
                        0
                    },
                    quote?.amount(
                        if (ticketRedeemsPoints(redeemPoints)) quote.maxPoints else 0,
                    ),
                ),
            )
        },
        enabled = canBook,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        Text("Confirm Booking")
    }
}

@Composable
private fun CalendarScreen(
    tickets: List<Ticket>,
    onIntent: (AppIntent) -> Unit,
) {
    // The selected date is stored as an ISO string so it can be saved. It starts at today's date
    // and is parsed again on each composition.
    val selectedDateText = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val viewMode = rememberSaveable { mutableStateOf("Week") }
    // LocalDate.parse succeeds because every value written into the holder comes from
    // LocalDate.toString.
    val selectedDate = calendarDateText(selectedDateText).let(LocalDate::parse)
    val visibleMode = calendarViewMode(viewMode)
    // Week view starts on the Monday of the selected date's week.
    val startDate = when (visibleMode) {
        "Day" -> selectedDate
        "Month" -> selectedDate.withDayOfMonth(1)
        else -> selectedDate.minusDays((selectedDate.dayOfWeek.value - 1).toLong())
    }
    // The number of days shown matches each start date: Day shows 1, Week shows 7, and Month shows
    // the month's length, 28 to 31. For example, if the selected day is a Thursday (dayOfWeek 4),
    // the week view starts 3 days earlier, on Monday, and runs for 7 days.
    val visibleDays = when (calendarViewMode(viewMode)) {
        "Day" -> 1
        "Month" -> selectedDate.lengthOfMonth()
        else -> 7
    }
    // Tickets with a blank scheduledAt are dropped. A date that localDate cannot parse is grouped
    // under a null key, which never matches a visible day, so that ticket is not listed.
    val dayTickets = tickets
        .filter { it.scheduledAt.isNotBlank() }
        .groupBy { localDate(it.scheduledAt) }

    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            ScheduleHeading()
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Each chip writes its own mode name into the view holder. The selected chip is
                // the one whose name equals the stored mode.
                listOf("Day", "Week", "Month").forEach { modeName ->
                FilterChip(
                        selected = calendarViewMode(viewMode) == modeName,
                        onClick = { setCalendarView(viewMode, modeName) },
                    label = { calendarChipLabel(modeName) },
                    )
                }
            }
        }
        item {
            // The header's arrows move the selected date, which recomputes the start date and the
            // visible days on the next composition.
            calendarDayHeader(selectedDateText, viewMode, selectedDate, visibleDays)
        }
        // Each visible day adds a title item, then either the empty marker or that day's tickets,
        // all in the same LazyColumn.
        repeat(visibleDays) { index ->
            val date = startDate.plusDays(index.toLong())
            item {
                calendarDayRow(date)
            }
            // A missing map entry becomes an empty list, so days with no tickets still get a row
            // and the empty marker.
            val items = dayTickets[date].orEmpty()
            if (items.isEmpty()) {
                item {
                    EmptyCalendarDay()
                }
            }
            // Each ticket is grouped under a single date, so it appears once and its id key stays
            // unique across the whole column.
            items(items, key = { calendarTicketKey(it) }) { ticket ->
                calendarTicketItem(items, onIntent, ticket)
            }
        }
    }
}

private fun calendarDateText(state: MutableState<String>): String = state.value

private fun calendarViewMode(state: MutableState<String>): String = state.value

private fun ticketTitle(state: MutableState<String>): String = state.value

private fun ticketDescription(state: MutableState<String>): String = state.value

private fun ticketType(state: MutableState<String>): String = state.value

private fun ticketPriority(state: MutableState<String>): String = state.value

private fun ticketRedeemsPoints(state: MutableState<Boolean>): Boolean = state.value

/**
 * The calendar's lazy items are keyed by ticket id, so a row keeps its state when tickets move
 * between days or change order.
 */
private fun calendarTicketKey(ticket: Ticket): Any = ticket.id

@Composable
private fun calendarChipLabel(mode: String) {
    Text(mode)
}

@Composable
private fun LazyItemScope.ScheduleHeading() = ElevatersAppLabels.yourScheduleHeading(this)

@Composable
private fun LazyItemScope.EmptyCalendarDay() = ElevatersAppLabels.noVisitsText(this)

@Composable
private fun calendarDayHeader(selectedDateText: MutableState<String>, viewMode: MutableState<String>, selectedDate: LocalDate, visibleDays: Int) {
    // Month view moves by whole months; Day and Week move by the number of days shown.
    val shift: (Long) -> Unit = { step ->
        val next = if (calendarViewMode(viewMode) == "Month") selectedDate.plusMonths(step) else selectedDate.plusDays(step * visibleDays)
        setCalendarDate(selectedDateText, next.toString())
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { shift(-1) }, content = ElevatersAppLabels.arrowLeftText)
        // The title shows the selected date's month and year, not the start of the range. A week
        // spanning two months shows the selected date's month.
        Text(selectedDate.format(DateTimeFormatter.ofPattern("MMMM yyyy")), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        TextButton(onClick = { shift(1) }, content = ElevatersAppLabels.arrowRightText)
    }
}

@Composable
private fun calendarDayRow(date: LocalDate) {
    // A row is highlighted when its date equals LocalDate.now() at composition time. Other days
    // use the ink colour.
    Text(date.format(DateTimeFormatter.ofPattern("EEEE d MMM")), color = if (date == LocalDate.now()) Accent else Ink, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun LazyItemScope.calendarTicketItem(items: List<Ticket>, onIntent: (AppIntent) -> Unit, ticket: Ticket) {
    CalendarItemContent(items, onIntent)(this, items.indexOf(ticket))
}

// ── components ──────────────────────────────────────────────────
@Composable
private fun LazyItemScope.ScanItem(onIntent: (AppIntent) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) { ScanButton(onResult = { onIntent(AppIntent.ResolveQr(it)) }) }
}

@Composable
private fun LazyItemScope.QrFieldItem(
    state: MutableState<String>,
    onIntent: (AppIntent) -> Unit,
) {
    Field(state.value, { state.value = it }, "QR link or code")
    if (state.value.isNotBlank()) {
        TextButton(onClick = { onIntent(AppIntent.ResolveQr(state.value)) }) { Text("Resolve") }
    }
}

@Composable
private fun LazyItemScope.ProjectItem(project: Project, onIntent: (AppIntent) -> Unit) {
    Text(project.name, fontWeight = FontWeight.SemiBold)
    for (lift in project.lifts) {
        TextButton(onClick = { onIntent(AppIntent.ComposeTicket(lift)) }) { Text("${lift.wing} / ${lift.code}") }
    }
}

@Composable
private fun LazyItemScope.SelectedLiftItem(state: AppState) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = BrandColors.Line,
    ) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // After the `!!` on this line, the next line reads selectedLift's fields without
            // another null check.
            Text(state.selectedLift!!.project, fontWeight = FontWeight.SemiBold)
            Text("${state.selectedLift.wing} · ${state.selectedLift.code}", color = Accent, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ComposeTicket(state: AppState, onIntent: (AppIntent) -> Unit) {
    val note = rememberSaveable { mutableStateOf("") }
    val detail = rememberSaveable { mutableStateOf("") }
    val kind = rememberSaveable { mutableStateOf("breakdown") }
    val priority = rememberSaveable { mutableStateOf("normal") }
    val qr = rememberSaveable { mutableStateOf("") }
    // The redeem choice is not keyed on the lift, so it carries over when another lift is chosen.
    // The acknowledgement on the next line does not carry over.
    val redeemPoints = rememberSaveable { mutableStateOf(false) }
    // Reset whenever the selected lift changes.
    var acknowledged by rememberSaveable(state.selectedLift?.id) { mutableStateOf(false) }
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(17.dp)
    ) {
        item(content = ElevatersAppLabels.howCanWeHelpHeading)
        // With no lift selected, the lift is found by QR scan or link, or picked from a project's
        // lifts. Once a lift is set, this list is replaced by the allocation card.
        if (state.selectedLift == null) {
            item(content = ElevatersAppLabels.selectALiftLabel)
            item(content = ElevatersAppLabels.scanLiftHint)
            item { ScanItem(onIntent) }
            item { QrFieldItem(qr, onIntent) }
            // Project items have no key, so they are matched by position within the list.
            for (project in state.projects) {
                item { ProjectItem(project, onIntent) }
            }
        } else {
            // Once a lift is set, the picker items are removed. Going back to the picker depends
            // on selectedLift becoming null elsewhere.
            item { SelectedLiftItem(state) }
        }
        item {
            OutlinedTextField(
                value = ticketTitle(note),
                onValueChange = { setTicketTitle(note, it) },
                label = ElevatersAppLabels.whatWrongText,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = ticketDescription(detail),
                onValueChange = { setTicketDescription(detail, it) },
                label = { Text("Issue details") },
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth(),
                minLines = 3
            )
        }
        item {
            Text("Issue type", fontWeight = FontWeight.Black, fontSize = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The raw lowercase value is what gets stored and sent. CapitalizedLabel changes
                // only how it is displayed.
                issueTypes.forEach { item ->
                    InputChip(selected = ticketType(kind) == item, onClick = { setTicketType(kind, item) }, label = { CapitalizedLabel(item) })
                }
            }
        }
        item {
            Text("Urgency", fontWeight = FontWeight.Black, fontSize = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                urgencies.forEach { item ->
                    InputChip(selected = ticketPriority(priority) == item, onClick = { setTicketPriority(priority, item) }, label = { CapitalizedLabel(item) })
                }
            }
        }
        // The booking card and the power acknowledgement are shown only to the customer role and
        // only after a lift is selected. A customer's submit waits for the acknowledgement.
        if (state.session?.role == "customer" && state.selectedLift != null) {
            // BookingCard receives the same redeemPoints holder that the submit button reads
            // below.
            item { BookingCard(state, onIntent, redeemPoints) }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFECFDF5)),
                    border = BorderStroke(1.dp, Color(0xFF86EFAC))
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Icon(Icons.Default.CheckCircle, null, tint = Accent)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text("Before starting the ticket", fontWeight = FontWeight.Black)
                                Text("Disconnect the power supply for every selected lift/CCTV in this ticket.", color = Color(0xFF475569), fontSize = 13.sp)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox writes `acknowledged`. That value is keyed on the lift
                            // id, so choosing another lift clears it before the next submit.
                            Checkbox(
                                checked = acknowledged,
                                onCheckedChange = { acknowledged = it }
                            )
                            Text("I have disconnected the power supply and understand the submit will not proceed until this is checked.", color = Ink, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        item {
            // acknowledged is passed by value, so canBook is recalculated on each recomposition
            // after the checkbox changes.
            ComposeTicketButton(state, onIntent, note, detail, kind, priority, redeemPoints, acknowledged)
        }
    }
}

/**
 * These lowercase strings are the values sent as the ticket type and priority. Each list's order
 * is its chip order.
 */
private val issueTypes = listOf("breakdown", "maintenance")
private val urgencies = listOf("normal", "urgent")

// ---- inbox screen ------------------------------------------------------------

@Composable
private fun InboxScreen(notices: List<Notice>, send: (AppIntent) -> Unit, repository: CrmRepository) {
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item(content = ElevatersAppLabels.yourInboxHeading)
        // The caught-up state replaces the list only when the list is empty. The heading always
        // shows.
        if (notices.isEmpty()) item(content = ElevatersAppLabels.caughtUpState)
        // Keys must be unique ids, since LazyColumn rejects duplicate keys; keying keeps each
        // row's state with its notice when the list changes.
        items(notices.size, key = { notices[it].id }, itemContent = InboxItemContent(notices, send, repository))
    }
}

/**
 * This single-line outlined field is shared by the sign-in form and the QR entry. It always fills
 * the available width.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String) =
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label, fontSize = 13.sp) },
        singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth())

// Shared colours, small composables for notice images, section headings and
// empty states, and date helpers.
@Composable
internal fun NoticeImage(id: Long, repo: CrmRepository) {
    // The holder is keyed on id, so a new id starts again from null and the previous image is not
    // shown while the next one loads.
    val bitmap = remember(id) { mutableStateOf<Bitmap?>(null) }
    // LaunchedEffect(id) cancels an earlier load when the id changes. The load runs on the IO
    // dispatcher, and a null result leaves nothing drawn.
    LaunchedEffect(id) { bitmap.value = withContext(Dispatchers.IO) { loadNoticeImage(repo, id) } }
    // The image scales to fit, fills the width and is capped at 240dp tall.
    bitmap.value?.let { bmp ->
        Image(bitmap = bmp.asImageBitmap(), contentDescription = "Broadcast image",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)))
    }
}

/**
 * This title-over-subtitle block is used as the heading of the projects, compose, schedule and
 * inbox lists through ElevatersAppLabels.
 */
@Composable
private fun SectionHeading(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.8).sp)
        Text(subtitle, color = Muted, fontSize = 13.sp, lineHeight = 21.sp)
    }
}

/**
 * This centred check-mark panel fills the place of an empty list, such as no projects or no
 * notices.
 */
@Composable
private fun EmptyState(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 30.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("✓", color = Accent, fontSize = 34.sp)
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = Muted, fontSize = 12.sp)
    }
}

// Parses an instant; failing that, reads the first ten characters as an ISO date.
private fun localDate(s: String): LocalDate? =
    runCatching { Instant.parse(s).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrElse {
        runCatching { LocalDate.parse(s.take(10)) }.getOrNull()
    }

/**
 * A blank value returns the placeholder text. An instant such as one ending in "Z" is shown in the
 * device's time zone as "d MMM · h:mm a". Anything else shows its first 16 characters with "T"
 * replaced by a space, so "YYYY-MM-DDTHH:MM:SS" shows as "YYYY-MM-DD HH:MM".
 */
private fun dateLabel(value: String): String {
    if (value.isBlank()) return "Visit time to be confirmed"
    return runCatching {
        Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM · h:mm a"))
    }.getOrElse { value.take(16).replace("T", " ") }
}

// State setters and recomposition wrappers for the ElevatersApp composables.

// SignIn text field setter
private fun setEmail(state: MutableState<String>, value: String) {
    state.value = value
}

// SignIn text field setter
private fun setPassword(state: MutableState<String>, value: String) {
    state.value = value
}

// SignIn text field setter
private fun setName(state: MutableState<String>, value: String) {
    state.value = value
}

// SignIn text field setter
private fun setPhone(state: MutableState<String>, value: String) {
    state.value = value
}

// ScanButton error setter
private fun setScanError(state: MutableState<String?>, value: String?) {
    // Passing null here is how both the dismiss action and the OK button close the scan dialog.
    state.value = value
}

// ProjectsScreen selected project setter
fun setSelectedProject(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketTitle(state: MutableState<String>, value: String) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketDescription(state: MutableState<String>, value: String) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketType(state: MutableState<String>, value: String) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketPriority(state: MutableState<String>, value: String) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketField5(state: MutableState<String>, value: String) {
    state.value = value
}

// CalendarScreen view mode setter
private fun setCalendarView(state: MutableState<String>, value: String) {
    state.value = value
}

// CalendarScreen selected date setter
private fun setCalendarDate(state: MutableState<String>, value: String) {
    state.value = value
}

// NoticeImage loaded bitmap setter
private fun setNoticeBitmap(state: MutableState<Bitmap?>, value: Bitmap) {
    state.value = value
}

/**
 * Each of these wrappers calls a stored label lambda with the current scope as its receiver, so
 * call sites use them like ordinary composables.
 */
@Composable
private fun RowScope.BackButtonContent() = ElevatersAppLabels.backIconText(this)

@Composable
private fun BoxScope.NotificationsBadgeIcon() = ElevatersAppLabels.notificationBellIcon(this)

@Composable
private fun RefreshIcon() = ElevatersAppLabels.refreshIcon()

/**
 * Each restart-prefixed function is public and forwards its arguments unchanged to one composable
 * in this file, which makes that composable callable from outside the file.
 */
@Composable
fun restartBanner(text: String, flag: Boolean, onClick: () -> Unit) {
    Banner(text, flag, onClick)
}

@Composable
fun restartBrand() {
    Brand()
}

@Composable
fun restartCalendarScreen(tickets: List<Ticket>, onIntent: (AppIntent) -> Unit) {
    CalendarScreen(tickets, onIntent)
}

@Composable
fun restartComposeTicket(state: AppState, onIntent: (AppIntent) -> Unit) {
    ComposeTicket(state, onIntent)
}

/**
 * These four functions have identical bodies. Each renders the full app through ElevatersApp with
 * the given state, callback and repository.
 */
@Composable
fun restartElevatersApp0(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    ElevatersApp(state, onIntent, repository)
}

@Composable
fun restartElevatersApp4(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    ElevatersApp(state, onIntent, repository)
}

@Composable
fun restartElevatersApp44(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    ElevatersApp(state, onIntent, repository)
}

@Composable
fun restartElevatersApp5(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    ElevatersApp(state, onIntent, repository)
}

@Composable
fun restartEmptyState(title: String, message: String) {
    EmptyState(title, message)
}

@Composable
fun restartField(value: String, onValueChange: (String) -> Unit, label: String) {
    Field(value, onValueChange, label)
}

@Composable
fun restartInboxScreen(notices: List<Notice>, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    InboxScreen(notices, onIntent, repository)
}

@Composable
fun restartNoticeImage(id: Long, repository: CrmRepository) {
    NoticeImage(id, repository)
}

@Composable
fun restartProjectsScreen(projects: List<Project>, onIntent: (AppIntent) -> Unit) {
    ProjectsScreen(projects, onIntent)
}

@Composable
fun restartScanButton(onResult: (String) -> Unit) {
    ScanButton(onResult)
}

@Composable
fun restartSectionHeading(title: String, subtitle: String) {
    SectionHeading(title, subtitle)
}

@Composable
fun restartSignIn(state: AppState, onIntent: (AppIntent) -> Unit) {
    SignIn(state, onIntent)
}

/**
 * Static composables hoisted into [androidx.compose.runtime.Composable] singletons.
 */
internal object ElevatersAppLabels {
    /**
     * Each label is stored once as a val, so every call site reuses the same lambda instance. The
     * receiver type matches the slot being filled: RowScope for button content, LazyItemScope for
     * list items and BoxScope for BadgedBox content.
     */
    internal val signOutButtonText: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    internal val whatsAppHelpText: @Composable RowScope.() -> Unit = {
        Text("WhatsApp help")
    }

    internal val backIconText: @Composable RowScope.() -> Unit = {
        Text("‹", fontSize = 28.sp)
    }

    /**
     * The bell is drawn with ProfileGlyph in the accent colour and sits inside BadgedBox in the
     * top bar.
     */
    internal val notificationBellIcon: @Composable BoxScope.() -> Unit = {
        ProfileGlyph(ProfileSymbol.Bell, Accent)
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Text("↻", color = Accent, fontSize = 26.sp)
    }

    internal val scanQrText: @Composable RowScope.() -> Unit = {
        Text("▦ Scan QR")
    }

    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val scannerUnavailableBody: @Composable () -> Unit = {
        Text("Use the QR link/code field instead. Google Play services may need to download the scanner module.")
    }

    internal val scannerUnavailableTitle: @Composable () -> Unit = {
        Text("Scanner unavailable")
    }

    internal val myProjectsHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("My projects", "Choose the building and lift that needs attention.")
    }

    internal val noLinkedProjectsState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No linked projects", "Your administrator can link a project to your account.")
    }

    internal val howCanWeHelpHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("How can we help?", "Tell us what happened. We'll take it from here.")
    }

    internal val findThisLiftText: @Composable RowScope.() -> Unit = {
        Text("Find this lift")
    }

    internal val selectALiftLabel: @Composable LazyItemScope.() -> Unit = {
        Text("SELECT A LIFT", color = Muted, fontSize = 11.sp, letterSpacing = 1.sp)
    }

    internal val scanLiftHint: @Composable LazyItemScope.() -> Unit = {
        Text("Scan a lift QR or paste its link to continue.", color = Muted, fontSize = 13.sp)
    }

    /**
     * This label has no receiver because OutlinedTextField takes a plain composable as its label
     * slot.
     */
    internal val whatWrongText: @Composable () -> Unit = {
        Text("What seems to be wrong?")
    }

    internal val refreshPriceText: @Composable RowScope.() -> Unit = {
        Text("Refresh price")
    }

    internal val submitRequestText: @Composable RowScope.() -> Unit = {
        Text("Submit service request →")
    }

    internal val yourScheduleHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("Your schedule", "A clear plan for every visit.")
    }

    internal val arrowRightText: @Composable RowScope.() -> Unit = {
        Text("→")
    }

    internal val arrowLeftText: @Composable RowScope.() -> Unit = {
        Text("←")
    }

    /**
     * The bottom padding keeps the empty marker apart from the next day's title in the calendar.
     */
    internal val noVisitsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No visits scheduled",
            modifier = Modifier.padding(bottom = 10.dp),
            color = Muted,
            fontSize = 12.sp,
        )
    }

    internal val yourInboxHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("Your inbox", "Service updates, reminders and messages.")
    }

    internal val caughtUpState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("You're all caught up", "New service updates will appear here.")
    }
}
