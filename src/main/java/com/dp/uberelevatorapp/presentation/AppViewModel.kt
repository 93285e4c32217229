/*
 * Turns user and system intents into updates of a single observable app state, talking to the
 * repository for all data. Every intent goes through dispatch into an unbounded queue and is
 * handled one at a time by one coroutine, so handlers never run at the same time and see each
 * other's state changes in order. The state lives in a private mutable flow that is exposed
 * read-only, while one-off actions such as opening a URL or a document go out through a separate
 * effect channel. refresh() reloads configuration, profile and the role-dependent lists, and
 * connect() replaces the realtime socket. The socket callbacks and the network callback only
 * dispatch intents, so all of their work also runs in the queue.
 */
package com.dp.uberelevatorapp.presentation

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dp.uberelevatorapp.data.ApiException
import com.dp.uberelevatorapp.data.ConnectionHelp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.data.RealtimeClient
import com.dp.uberelevatorapp.data.text
import com.dp.uberelevatorapp.domain.AppEffect
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.refreshedAccount
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the app-wide state for the whole session, including across logout and login, because
 * logout resets the state instead of creating a new instance.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Public, so other code can call the same repository instance that this class uses.
     */
    val repository = CrmRepository(application)
    /**
     * Starts signed in when the repository already holds a saved user, and otherwise with a null
     * session.
     */
    private val mutable = MutableStateFlow(
        AppState(session = repository.session.user())
    )
    val state: StateFlow<AppState> = mutable.asStateFlow()
    /**
     * Int.MAX_VALUE is the unlimited capacity, so trySend in dispatch never fails because the
     * queue is full and can be called from any thread, including the connectivity callback.
     */
    private val intents = Channel<AppIntent>(Int.MAX_VALUE)
    /**
     * With a buffered channel, send waits once the buffer is full until a collector takes effects,
     * and that wait holds up the intent queue.
     */
    private val effectsChannel = Channel<AppEffect>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each effect to just one collector, so an effect is not replayed to a
     * later or second collector.
     */
    val effects: Flow<AppEffect> = effectsChannel.receiveAsFlow()
    /**
     * Replaced on each connect(). Logout and onCleared close it but do not set it to null.
     */
    private var realtime: RealtimeClient? = null
    /**
     * May be null, so every use goes through a safe call.
     */
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Runs on a connectivity thread and only reads the state snapshot. It skips the reconnect
        // while signed out or while a handler has loading set.
        override fun onAvailable(network: Network) {
            if (state.value.session != null && !state.value.loading) dispatch(AppIntent.Reconnect)
        }
    }

    init {
        // The single consumer loop that keeps intents in order. It runs until viewModelScope is
        // cancelled.
        viewModelScope.launch { for (intent in intents) handle(intent) }
        // A restored session opens the socket right away, and the queued Refresh loads data once
        // the loop reaches it.
        if (state.value.session != null) {
            connect()
            dispatch(AppIntent.Refresh)
        }
        connectivity?.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * The boolean result of trySend is ignored.
     */
    fun dispatch(intent: AppIntent) { intents.trySend(intent) }

    /**
     * Closing the old client first means that at most one socket stays in use. The callbacks only
     * dispatch intents, so a server push turns into a normal queued Refresh and status changes
     * turn into SocketStatus.
     */
    private fun connect() {
        realtime?.close()
        val client = RealtimeClient(repository.api, { dispatch(AppIntent.Refresh) }, {
            dispatch(AppIntent.SocketStatus(it))
        })
        client.connect()
        realtime = client
    }

    /**
     * Stores the configuration first, then may stop early, then loads the profile and the lists.
     * If a repository call throws, the updates already made stay in place, and the exception
     * reaches the caller's catch in handle.
     */
    private suspend fun refresh() {
        if (mutable.value.session == null) return
        val configuration = repository.configuration()
        val emergency = configuration.optJSONObject("emergency_whatsapp")
        mutable.update {
            // The roles array becomes a set, so duplicates collapse. A missing emergency object or
            // a missing roles array gives an empty phone and an empty set.
            it.copy(
                emergencyWhatsapp = emergency?.text("phone").orEmpty(),
                whatsappRoles = emergency?.optJSONArray("roles")
                    ?.let { roles -> (0 until roles.length()).map { index -> roles.optString(index) }.toSet() }
                    ?: emptySet(),
            )
        }
        mutable.update {
            it.copy(
                minimumVersion = configuration.optInt("min_app_version", 1),
                terms = configuration.text("terms"),
                privacy = configuration.text("privacy"),
                supportPhone = configuration.text("support_phone"),
            )
        }
        // When minimumVersion is greater than 25, refresh ends after storing the configuration,
        // and the profile and lists keep their previous values. For example, 30 stops here, while
        // a missing value (1) carries on.
        if (mutable.value.minimumVersion > 25) return
        // A snapshot of the stored realtime settings, taken as a string before profile() so that
        // it can be compared with the stored value after it.
        val previousRealtime = repository.session.raw()?.optJSONObject("realtime")?.toString()
        val profile = repository.profile()
        // Compared against the session role from before refreshedAccount replaces the account.
        val roleChanged = profile.role != mutable.value.session?.role
        mutable.update { it.refreshedAccount(profile) }
        // Reconnect the socket when the role or the realtime settings changed.
        if (roleChanged || previousRealtime != repository.session.raw()?.optJSONObject("realtime")?.toString()) {
            connect()
            // The new client starts without a watched ticket, so the open ticket is watched again.
            mutable.value.selectedTicket?.let { realtime?.watchTicket(it.id) }
        }
        val role = mutable.value.session?.role
        val modules = if (role == "admin") repository.adminModules() else emptyList()
        // Non-admins always get tickets. An admin gets them only when a module has the path
        // "/admin/tickets". Without that module, tickets is empty and the selected ticket below
        // becomes null.
        val ticketsAvailable = role != "admin" || modules.any { module -> module.path == "/admin/tickets" }
        val tickets = if (ticketsAvailable) repository.tickets() else emptyList()
        // Projects, plans, invoices, package services and the referral wallet are fetched only for
        // customers. Other roles get empty lists or a null wallet.
        val projects = if (role == "customer") repository.projects() else emptyList()
        val plans = if (role == "customer") repository.plans() else emptyList()
        val invoices = if (role == "customer") repository.invoices() else emptyList()
        val packageServices = if (role == "customer") repository.packageServices() else emptyList()
        val notices = repository.notices()
        val promotions = repository.promotions()
        val referralWallet = if (role == "customer") repository.referralWallet() else null
        val selected = if (ticketsAvailable) mutable.value.selectedTicket else null
        // Reloads the open ticket so the detail view shows fresh data.
        val detail = selected?.let { repository.detail(it.id) }
        // All lists are applied in one update, so observers never see a partial mix. adminRevision
        // goes up by one on each refresh that gets this far.
        mutable.update {
            it.copy(
                adminModules = modules,
                adminRevision = it.adminRevision + 1,
                tickets = tickets,
                projects = projects,
                plans = plans,
                invoices = invoices,
                notices = notices,
                selectedTicket = detail,
                pending = repository.pending(),
                offline = repository.offline,
                referralWallet = referralWallet,
                promotions = promotions,
                dismissedOffers = repository.dismissedOffers(),
                packageServices = packageServices,
                unreadNotifications = repository.unreadNotifications,
            )
        }
    }

    /**
     * The first when handles local intents and returns early, so they never set loading. Every
     * other intent clears the error and sets loading, except RefreshPromotions, which reloads in
     * the background without loading. The second when runs inside try/catch/finally.
     */
    private suspend fun handle(intent: AppIntent) {
        when (intent) {
            is AppIntent.SelectWorkTab -> {
                mutable.update { it.copy(workServices = intent.services) }
                return
            }
            is AppIntent.DismissOffer -> {
                repository.dismissOffer(intent.key)
                mutable.update { it.copy(dismissedOffers = repository.dismissedOffers()) }
                return
            }
            is AppIntent.SocketStatus -> {
                mutable.update { it.copy(socketStatus = intent.status) }
                return
            }
            is AppIntent.DismissMessage -> {
                mutable.update { it.copy(error = null, message = null) }
                return
            }
            else -> if (intent !is AppIntent.RefreshPromotions) {
                mutable.update { it.copy(loading = true, error = null) }
            }
        }
        // Any return inside this block still runs finally, which resets loading.
        try {
            when (intent) {
                is AppIntent.RegisterGuest -> {
                    repository.guest(intent.name, intent.email, intent.phone, intent.password)
                    // Replaces the whole state, so anything left from a previous user is dropped.
                    // loading stays true until finally runs.
                    mutable.value = AppState(session = repository.session.user(), loading = true)
                    connect()
                    refresh()
                }
                is AppIntent.Login -> {
                    repository.login(intent.email, intent.password)
                    mutable.value = AppState(session = repository.session.user(), loading = true)
                    connect()
                    refresh()
                }
                is AppIntent.RefreshReferrals -> {
                    // Only customers have a referral wallet, so for other roles this does nothing.
                    if (state.value.session?.role == "customer") {
                        val wallet = repository.referralWallet()
                        mutable.update { it.copy(referralWallet = wallet) }
                    }
                }
                is AppIntent.SubmitReferral -> {
                    // A failed require throws IllegalArgumentException, and the generic catch
                    // shows its message as the error.
                    require(intent.consent) { "Please confirm you have permission to share these details." }
                    repository.submitReferral(
                        intent.name,
                        intent.phone,
                        intent.building,
                        intent.consent,
                    )
                    val wallet = repository.referralWallet()
                    mutable.update { it.copy(referralWallet = wallet, message = "Referral submitted for review.") }
                }
                is AppIntent.RefreshPromotions -> {
                    if (state.value.session != null) {
                        val promotions = repository.promotions()
                        mutable.update {
                            it.copy(promotions = promotions, dismissedOffers = repository.dismissedOffers())
                        }
                    }
                }
                is AppIntent.OpenAdmin -> {
                    // A require with no message fails with Kotlin's default "Failed requirement."
                    // text, which then appears as the error.
                    require(state.value.session?.role == "admin")
                    mutable.update {
                        it.copy(
                            adminHistory = it.adminPath?.let(it.adminHistory::plus) ?: it.adminHistory,
                            adminPath = intent.path,
                        )
                    }
                }
                AppIntent.CloseAdmin -> {
                    mutable.update {
                        // Pops the history. With history ["/a"], the path returns to "/a" and the
                        // history becomes empty, while an empty history gives a null path, which
                        // closes admin.
                        it.copy(adminPath = it.adminHistory.lastOrNull(), adminHistory = it.adminHistory.dropLast(1))
                    }
                    refresh()
                }
                AppIntent.CloseAllAdmin -> {
                    mutable.update { it.copy(adminPath = null, adminHistory = emptyList()) }
                    refresh()
                }
                is AppIntent.SelectWorkTab -> Unit
                is AppIntent.DismissOffer -> Unit
                is AppIntent.EditProfile -> mutable.update {
                    it.copy(editingProfile = true, profileError = null)
                }
                is AppIntent.DismissProfileEditor -> mutable.update {
                    it.copy(editingProfile = false, profileError = null)
                }
                is AppIntent.UpdateProfile -> {
                    // Set before validation, so finally clears it even when the name is blank.
                    mutable.update { it.copy(profileSaving = true, profileError = null) }
                    require(intent.name.isNotBlank()) { "Enter your name." }
                    val session = repository.updateProfile(intent.name, intent.phone)
                    mutable.update {
                        it.copy(
                            session = session,
                            editingProfile = false,
                            profileError = null,
                            message = "Profile updated.",
                        )
                    }
                }
                AppIntent.Refresh -> refresh()
                // Reconnect is ignored when signed out, since the callback that sends it may run
                // after logout.
                AppIntent.Reconnect -> if (state.value.session != null) { connect(); refresh() }
                is AppIntent.Navigate -> mutable.update {
                    it.copy(
                        destination = intent.destination,
                        workServices = intent.serviceTab ?: it.workServices,
                        selectedTicket = null,
                        composing = false,
                        inboxReturn = if (intent.destination == Destination.Inbox && it.destination != Destination.Inbox) {
                            it.destination
                        } else {
                            it.inboxReturn
                        },
                    )
                }
                is AppIntent.OpenTicket -> {
                    val detail = repository.detail(intent.id)
                    mutable.update { it.copy(selectedTicket = detail) }
                    // Starts watching only after the detail has loaded, so a failed load leaves
                    // the old watch in place.
                    realtime?.watchTicket(detail.id)
                }
                AppIntent.Back -> {
                    // Stops watching whatever ticket was open before this intent changes the
                    // screen.
                    realtime?.watchTicket(null)
                    mutable.update {
                        it.copy(
                            selectedTicket = null,
                            selectedLift = null,
                            composing = false,
                            bookingQuote = null,
                            destination = when {
                                // Closing an open ticket or the composer keeps the current tab.
                                // Otherwise Referrals goes back to Account and Inbox goes back to
                                // where it was opened from.
                                it.selectedTicket != null || it.composing -> it.destination
                                it.destination == Destination.Referrals -> Destination.Account
                                it.destination == Destination.Inbox -> it.inboxReturn
                                else -> it.destination
                            },
                        )
                    }
                }
                is AppIntent.ComposeTicket -> {
                    // Any old quote is cleared first. A quote is fetched only for customers with a
                    // lift.
                    mutable.update { it.copy(composing = true, selectedLift = intent.lift, bookingQuote = null) }
                    if (intent.lift != null && state.value.session?.role == "customer") {
                        val quote = repository.ticketQuote(intent.lift.id)
                        mutable.update { it.copy(bookingQuote = quote) }
                    }
                }
                is AppIntent.ResolveQr -> {
                    // A failed QR lookup leaves the state alone, except for the error set in
                    // catch.
                    val lift = repository.resolveQr(intent.value)
                    mutable.update { it.copy(selectedLift = lift, composing = true, bookingQuote = null) }
                    if (state.value.session?.role == "customer") {
                        val quote = repository.ticketQuote(lift.id)
                        mutable.update { it.copy(bookingQuote = quote) }
                    }
                }
                is AppIntent.CreateTicket -> {
                    // error() throws IllegalStateException, whose message the generic catch shows.
                    val lift = mutable.value.selectedLift ?: error("Select a lift first.")
                    require(intent.title.isNotBlank() && intent.description.isNotBlank()) { "Add a title and description." }
                    val body = JSONObject()
                        .put("lift_id", lift.id)
                        .put("qr_token", if (lift.qrToken.isBlank()) JSONObject.NULL else lift.qrToken)
                        .put("title", intent.title)
                        .put("description", intent.description)
                        .put("type", intent.type)
                        .put("priority", intent.priority)
                        .put("client_request_id", UUID.randomUUID().toString())
                    body.put("redeem_points", intent.redeemPoints)
                    intent.expectedAmount?.let { body.put("expected_amount", it) }
                    // The user-visible message depends on the boolean mutate returns.
                    val synced = try {
                        repository.mutate("tickets", "POST", body, "Create ticket: ${intent.title}")
                    } catch (exception: ApiException) {
                        // On an API rejection the composer closes and the screen moves to Account.
                        // The exception is then rethrown, so catch sets the error or handles an
                        // expired session.
                        mutable.update {
                            it.copy(
                                selectedLift = null,
                                destination = Destination.Account,
                                composing = false,
                                message = null,
                            )
                        }
                        throw exception
                    }
                    mutable.update {
                        it.copy(
                            selectedLift = null,
                            composing = false,
                            message = if (synced) "Service request created" else "Request saved. Check its progress in Profile.",
                        )
                    }
                    refresh()
                }
                is AppIntent.ChangeStatus -> {
                    // Without an open ticket this returns with no refresh, though finally still
                    // runs.
                    val ticket = mutable.value.selectedTicket ?: return
                    val body = JSONObject()
                        .put("status", intent.status)
                        .put("note", intent.note)
                        .put("version", ticket.version)
                    val synced = repository.mutate("tickets/${ticket.id}/status", "PATCH", body, "Set ${ticket.reference} to ${intent.status}")
                    mutable.update { it.copy(message = if (synced) "Status updated" else "Status saved offline.") }
                    refresh()
                }
                is AppIntent.AddComment -> {
                    // The text is checked before the open ticket, so an empty comment fails even
                    // with no ticket open.
                    require(intent.text.isNotBlank()) { "Write a comment first." }
                    val ticket = mutable.value.selectedTicket ?: return
                    repository.mutate(
                        "tickets/${ticket.id}/comments",
                        "POST",
                        JSONObject().put("comment", intent.text),
                        "Add comment to ${ticket.reference}"
                    )
                    refresh()
                }
                is AppIntent.UploadPhoto -> {
                    val ticket = mutable.value.selectedTicket ?: return
                    // The photo's upload outcome controls the confirmation text, and the refresh
                    // reloads the ticket detail.
                    val synced = repository.upload(ticket.id, intent.uri, intent.type, ticket.version)
                    mutable.update { it.copy(message = if (synced) "Photo uploaded" else "Photo saved for upload.") }
                    refresh()
                }
                is AppIntent.UploadVoice -> {
                    val ticket = mutable.value.selectedTicket ?: return
                    // The voice note's upload outcome chooses between the uploaded and
                    // saved-for-upload messages.
                    val synced = repository.uploadVoice(ticket.id, intent.path, ticket.version)
                    mutable.update { it.copy(message = if (synced) "Voice note uploaded" else "Voice note saved for upload.") }
                    refresh()
                }
                is AppIntent.ReadNotice -> {
                    // Marks the notification read on the server, and the refresh then reloads the
                    // notification lists and counts.
                    repository.mutate("notifications/${intent.id}/read", "POST", JSONObject(), "Mark notification read")
                    refresh()
                }
                is AppIntent.PayInvoice -> {
                    val url = repository.checkout(intent.id)
                    // send can wait until a collector takes the effect, which holds the intent
                    // queue meanwhile.
                    effectsChannel.send(AppEffect.OpenUrl(url))
                }
                is AppIntent.OpenInvoice -> {
                    val uri = repository.invoiceDocument(intent.id)
                    // Passes the invoice document returned by the repository to the UI as a
                    // one-off effect.
                    effectsChannel.send(AppEffect.OpenDocument(uri))
                }
                is AppIntent.DiscardPending -> {
                    // Only the pending list is reloaded here. No full refresh is run.
                    repository.discard(intent.id)
                    mutable.update { it.copy(pending = repository.pending()) }
                }
                is AppIntent.RetryPending -> {
                    repository.retry(intent.id)
                    refresh()
                }
                AppIntent.Sync -> {
                    // Runs the repository's sync and then reloads the whole state.
                    repository.sync()
                    refresh()
                }
                AppIntent.Logout -> {
                    realtime?.close()
                    repository.logout()
                    // Setting the session to null also stops the network callback from
                    // reconnecting.
                    mutable.value = AppState()
                }
                AppIntent.DismissMessage -> Unit
                is AppIntent.ReportError -> mutable.update { it.copy(error = intent.message) }
                is AppIntent.SocketStatus -> Unit
            }
        } catch (error: Exception) {
            // Rethrown so coroutine cancellation still ends the loop. finally still runs first.
            if (error is CancellationException) throw error
            // A 401 signs the user out: the socket is closed, the stored session is cleared, and
            // the whole state is replaced with only the expiry error.
            if (error is ApiException && error.status == 401) {
                realtime?.close()
                repository.session.clear()
                mutable.value = AppState(error = "Your session expired. Please sign in again.")
            } else if (intent is AppIntent.UpdateProfile) {
                mutable.update {
                    it.copy(
                        profileError = if (error is IOException) {
                            "Connect to the internet to save your profile. Your changes are still here."
                        } else {
                            error.message ?: "Unable to save your profile."
                        },
                    )
                }
            } else {
                // offline is set true only for IOException and is set false for any other failure.
                // Network errors use ConnectionHelp's text built with the API base URL.
                mutable.update {
                    it.copy(
                        pending = repository.pending(),
                        offline = error is IOException,
                        error = if (error is IOException) {
                            ConnectionHelp.message(error, repository.api.baseUrl)
                        } else {
                            error.message ?: "Something went wrong. Please try again."
                        },
                    )
                }
            }
        } finally {
            // Runs for every queued intent that reaches try, including early returns and the 401
            // reset, so loading and profileSaving never stay stuck.
            mutable.update { it.copy(loading = false, pending = repository.pending(), profileSaving = false) }
        }
    }

    /**
     * Unregisters first so that no more Reconnect intents are dispatched, then closes the socket.
     * The framework cancels viewModelScope, which ends the intent loop.
     */
    override fun onCleared() {
        connectivity?.unregisterNetworkCallback(networkCallback)
        realtime?.close()
    }
}
