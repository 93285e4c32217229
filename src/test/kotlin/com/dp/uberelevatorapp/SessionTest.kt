/*
 * Tests sign-up, sign-out, session expiry, manual refresh and the realtime socket through
 * AppViewModel and its CrmRepository against a local CrmServer. Most tests sign in with
 * signedIn(), change data on the server through call() as a second client, then check that send()
 * or awaitMain() sees the change in AppState. Outage tests put OutageRelay between the app and the
 * server by setting crm.baseUrl to the relay's address before the view model is created. Cutting
 * the relay makes the app's requests fail. Restoring it reopens the same port, so the app
 * reconnects to the URL it already has, and use closes the relay at the end of each such test.
 */
package com.dp.uberelevatorapp

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.presentation.AppViewModel
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2, 4, 5 and 11-16 of the app through AppViewModel, CrmRepository and the server stand-in. */
@RunWith(AndroidJUnit4::class)
class SessionTest {
    @get:Rule
    val crm = CrmServerRule()

    /** Another client of the same server (a second user or device): status and JSON body. */
    private fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        // The body is the given JSON, or an empty JSON object for a non-GET call without one, or
        // null for GET. OkHttp refuses a body on GET but requires one for POST and PATCH.
        val request = Request.Builder().url("${crm.server.url}/api/$path")
            .method(method, (body ?: JSONObject().takeIf { method != "GET" })?.toString()?.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("Authorization", "Bearer $it") }
        // Returns the status together with the parsed body, so tests can check refused calls too.
        // The body must be JSON even on errors, or parsing throws.
        return OkHttpClient().newCall(request.build()).execute().use { it.code to JSONObject(it.body!!.string()) }
    }

    /**
     * Logs in with the shared test password and returns the token from the response.
     */
    private fun tokenOf(email: String) =
        call("POST", "auth/login", JSONObject().put("email", email).put("password", PASSWORD)).second.getString("token")

    @Test
    fun registersAGuestAndShowsTheServersReasonWhenRefused() {
        val model = AppViewModel(ApplicationProvider.getApplicationContext())
        // The email belongs to an existing account, so the server refuses, its message becomes the
        // error and no session is created.
        var state = model.send(AppIntent.RegisterGuest("Mira Das", "customer@crm.test", "+91 90000 11111", "visitor-pass-1"))
        assertEquals("The email has already been taken.", state.error)
        assertNull(state.session)

        // The email has spaces around it; the session's email checked below shows they were
        // trimmed. The call waits until a session appears.
        state = model.send(AppIntent.RegisterGuest("Mira Das", " mira@visitor.test ", "+91 90000 11111", "visitor-pass-1")) { it.session != null }
        assertEquals("guest", state.session?.role)
        assertEquals("Mira Das", state.session?.name)
        assertEquals("mira@visitor.test", state.session?.email)
        // The server now holds the account: its credentials sign in.
        val login = call("POST", "auth/login", JSONObject().put("email", "mira@visitor.test").put("password", "visitor-pass-1"))
        assertEquals(200, login.first)
        assertEquals("guest", login.second.getJSONObject("user").getString("role"))
    }

    @Test
    fun signOutResetsStateClearsLocalDataAndEndsTheServerSession() {
        val model = signedIn("customer@crm.test")
        val repository = model.repository
        // The token and user id are captured first, because logout clears both from the repository
        // and from state.
        val token = repository.session.token()!!
        val user = model.state.value.session!!.userId
        // A file in the app's files folder lets the test check that sign-out deletes local files.
        val evidence = File(crm.context.filesDir, "evidence-draft.jpg").apply { writeText("photo") }
        // Signing in must have cached the configuration for this user, or the null check after
        // logout would prove nothing.
        assertNotNull(repository.local.cached(user, "app/config"))

        val state = model.send(AppIntent.Logout)
        // Every field except socketStatus, which send() leaves holding its marker, must equal a
        // fresh AppState.
        assertEquals(AppState(), state.copy(socketStatus = AppState().socketStatus))
        assertNull(repository.session.user())
        assertNull(repository.local.cached(user, "app/config"))
        assertFalse(evidence.exists())
        // The old token now gets 401, so the logout also reached the server.
        assertEquals(401, call("GET", "auth/me", token = token).first)
    }

    @Test
    fun a401EndsTheSessionWithTheExpiryMessage() {
        val model = signedIn("employee@crm.test")
        // The token is revoked elsewhere (e.g. signed out on the server).
        assertEquals(200, call("POST", "auth/logout", token = model.repository.session.token()).first)

        // The next request gets 401, which must clear the session from both the state and the
        // stored session.
        val state = model.send(AppIntent.Refresh)
        assertEquals("Your session expired. Please sign in again.", state.error)
        assertNull(state.session)
        assertNull(model.repository.session.user())
    }

    @Test
    fun manualRefreshLoadsWhatAnotherUserChanged() {
        val model = signedIn("admin@crm.test")
        val before = model.state.value
        assertTrue(before.adminModules.any { it.path == "/admin/tickets" })
        assertEquals(6, before.tickets.size)
        val customer = tokenOf("customer@crm.test")
        // 201 means the customer's comment was created; the admin is expected to receive exactly
        // one notification from it.
        assertEquals(201, call("POST", "tickets/1/comments", JSONObject().put("comment", "Still stuck"), customer).first)

        val state = model.send(AppIntent.Refresh)
        // A larger adminRevision shows that the refresh reloaded the admin data too.
        assertTrue(state.adminRevision > before.adminRevision)
        assertEquals(before.unreadNotifications + 1, state.unreadNotifications)
        assertEquals("Asha Rao: Still stuck", state.notices.first().body)
    }

    @Test
    fun aServerEventRefreshesWithoutAskingAndTheSocketReportsConnected() {
        val model = signedIn("customer@crm.test")
        // Waits for the socket first, or the server's event could go out before the app is
        // listening.
        awaitMain(what = { "socket status: ${model.state.value.socketStatus}" }) { model.state.value.takeIf { it.socketStatus == "Connected" } }
        val unread = model.state.value.unreadNotifications
        val admin = tokenOf("admin@crm.test")
        // No send() follows: the update must arrive through the socket and trigger a reload on its
        // own.
        assertEquals(200, call("PATCH", "tickets/1/status", JSONObject().put("status", "Hold").put("note", "Waiting for parts"), admin).first)

        val state = awaitMain(what = { "ticket 1 on hold: ${model.state.value}" }) {
            // Also waits for loading to end, so the unread count read next comes from the finished
            // reload.
            model.state.value.takeIf { s -> !s.loading && s.tickets.first { it.id == 1L }.status == "Hold" }
        }
        assertEquals(unread + 1, state.unreadNotifications)
    }

    @Test
    fun reconnectAfterAnOutageReopensTheSocketAndReloads() {
        OutageRelay(crm.server.port).use { relay ->
            System.setProperty("crm.baseUrl", relay.url)
            val model = signedIn("customer@crm.test")
            // Cutting closes the listener and every relayed connection, the realtime socket
            // included.
            relay.cut()
            // Refresh now cannot connect, which the app reports as offline.
            assertTrue(model.send(AppIntent.Refresh).offline)
            // The admin calls the server directly, not through the relay, so this change happens
            // while the app cannot see it.
            call("PATCH", "tickets/2/status", JSONObject().put("status", "Hold").put("note", "Parts ordered"), tokenOf("admin@crm.test"))
            relay.restore()

            // Reconnect is sent once. The wait below polls the state for the new socket and the
            // reload rather than sending again.
            model.send(AppIntent.Reconnect)
            // The marker left in socketStatus by send() is replaced only by a new socket's reports.
            awaitMain(what = { "reconnected state: ${model.state.value}" }) {
                // All three must hold at once: the socket is connected, the app is online, and
                // ticket 2 shows the status set during the outage.
                model.state.value.takeIf { s -> s.socketStatus == "Connected" && !s.offline && s.tickets.first { it.id == 2L }.status == "Hold" }
            }
        }
    }

    @Test
    fun offlineShowsSavedDataAndSyncSendsTheQueuedAction() {
        OutageRelay(crm.server.port).use { relay ->
            System.setProperty("crm.baseUrl", relay.url)
            val model = signedIn("customer@crm.test")
            // The test takes an unread notice; the unread count of 0 asserted later expects it to
            // be the only unread one.
            val notice = model.state.value.notices.first { !it.read }
            relay.cut()

            // While offline, marking it read is queued as a pending action, and the notice stays
            // unread locally.
            var state = model.send(AppIntent.ReadNotice(notice.id))
            assertTrue(state.offline)
            assertEquals(listOf("Mark notification read"), state.pending.map { it.label })
            // The tickets loaded before the cut are still shown from saved data.
            assertEquals(5, state.tickets.size)
            assertFalse(state.notices.first { it.id == notice.id }.read)

            relay.restore()
            // Sync replays the queue. Success empties it, marks the notice read and leaves nothing
            // unread.
            state = model.send(AppIntent.Sync)
            assertFalse(state.offline)
            assertTrue(state.pending.isEmpty())
            assertTrue(state.notices.first { it.id == notice.id }.read)
            assertEquals(0, state.unreadNotifications)
        }
    }

    @Test
    fun readingANoticeMarksItReadOnTheServer() {
        val model = signedIn("customer@crm.test")
        val before = model.state.value
        assertEquals(1, before.unreadNotifications)
        val notice = before.notices.first { !it.read }

        val state = model.send(AppIntent.ReadNotice(notice.id))
        assertEquals(0, state.unreadNotifications)
        assertTrue(state.notices.first { it.id == notice.id }.read)
        // Reads the server's own count with the app's token, proving the read reached the server
        // and not only the local state.
        val server = call("GET", "notifications", token = model.repository.session.token()).second
        assertEquals(0, server.getInt("unread_count"))
    }
}

/** A TCP relay in front of the server stand-in that can be cut and restored, so one app instance goes offline and back. */
private class OutageRelay(private val target: Int) : Closeable {
    /**
     * The current accepting socket; listen() replaces it each time it runs and cut() closes it.
     */
    private var listener: ServerSocket? = null
    /**
     * Holds both ends of every relayed connection. It is synchronized because accept threads add
     * to it while cut() closes from the test thread.
     */
    private val sockets = Collections.synchronizedList(mutableListOf<Socket>())
    /**
     * Declared after listener and sockets because listen() writes listener, and initializers run
     * top to bottom. Port 0 lets the system pick a free port, and restore() binds that same number
     * again.
     */
    private val port = listen(0)
    val url = "http://127.0.0.1:$port"

    private fun listen(at: Int): Int {
        // reuseAddress lets restore() bind the same port right after cut() has closed it.
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", at)) }
        listener = server
        // Each accepted client gets a new connection to the server and two pumps, one for each
        // direction. The loop ends when accept fails because cut() closed the listener.
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                val upstream = Socket("127.0.0.1", target)
                sockets += client; sockets += upstream
                pump(client, upstream); pump(upstream, client)
            }
        }
        return server.localPort
    }

    /**
     * Copies bytes until its side closes or fails, then closes both ends so the opposite pump
     * stops too.
     */
    private fun pump(from: Socket, to: Socket) = thread(isDaemon = true) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { from.close() }; runCatching { to.close() }
    }

    /**
     * Closing the listener stops new connections. Closing the open sockets drops the app's live
     * requests and socket, so the app sees the server as gone.
     */
    fun cut() {
        listener?.close()
        // Iterates over a copy so accept threads adding entries cannot disturb the loop; each
        // close error is ignored.
        sockets.toList().forEach { runCatching { it.close() } }
        sockets.clear()
    }

    /**
     * Binds the same port again and starts a new accept loop, so the app's existing URL works once
     * more.
     */
    fun restore() { listen(port) }

    /**
     * Closing the relay is the same as cutting it, so use ends every connection and the listener.
     */
    override fun close() = cut()
}
