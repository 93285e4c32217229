/*
 * Robolectric tests under AndroidJUnit4 pin down several behaviours: how ConnectionHelp words
 * network failures, how PushUpdate filters push data by user and role, which destinations
 * WorkVisibility gives each role, how ApiClient turns error responses into ApiException messages,
 * and how PushMessagingService posts notifications. The API and push tests first save a session
 * through SecureSession. ApiClient sends the saved token, and the push service matches pushes
 * against the saved user. The API test points the client at a MockWebServer through the
 * crm.baseUrl system property and clears it afterwards.
 */
package com.dp.uberelevatorapp

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.data.ApiClient
import com.dp.uberelevatorapp.data.ApiException
import com.dp.uberelevatorapp.data.ConnectionHelp
import com.dp.uberelevatorapp.data.SecureSession
import com.dp.uberelevatorapp.domain.Destination.Account
import com.dp.uberelevatorapp.domain.Destination.Admin
import com.dp.uberelevatorapp.domain.Destination.Calendar
import com.dp.uberelevatorapp.domain.Destination.Home
import com.dp.uberelevatorapp.domain.Destination.Plans
import com.dp.uberelevatorapp.domain.Destination.Projects
import com.dp.uberelevatorapp.domain.Destination.Work
import com.dp.uberelevatorapp.domain.PushUpdate
import com.dp.uberelevatorapp.domain.WorkVisibility
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLHandshakeException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The rules the session and shell jobs rest on: connection messages, push routing, destinations, server errors. */
@RunWith(AndroidJUnit4::class)
class AccessRulesTest {
    /**
     * This is the Robolectric application context, shared by SecureSession and the notification
     * checks.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun connectionHelpNamesTheCause() {
        // This is the expected timeout text for a local server. It repeats the host and port from
        // the URL and asks for the same Wi-Fi and local network access.
        val office = "Cannot reach the office server (192.168.1.20:8080). Connect to the same Wi-Fi as the office computer " +
            "and allow local network access in app settings. Your saved actions are kept."
        // A TLS handshake failure gets the secure-connection text even for a local URL, so it wins
        // over the local-server message.
        assertEquals("A secure connection could not be established. Contact your service team.",
            ConnectionHelp.message(SSLHandshakeException("bad cert"), "http://192.168.1.20:8080"))
        // The same timeout gives the office text only for a local URL. A public host gets the
        // generic timeout text instead.
        assertEquals(office, ConnectionHelp.message(SocketTimeoutException(), "http://192.168.1.20:8080"))
        assertEquals("The server took too long to respond. Please try again. Your saved actions are kept.",
            ConnectionHelp.message(SocketTimeoutException(), "https://crm.example"))
        // A plain IOException to a public host falls to the general unreachable message.
        assertEquals("Unable to reach the server. Check your connection and try again. Your saved actions are kept.",
            ConnectionHelp.message(IOException(), "https://crm.example"))

        // Loopback, .local names, and the private and link-local IPv4 ranges all count as local,
        // including both edges of the 172 block.
        listOf("http://localhost:8000", "http://office.local", "http://10.0.0.5", "http://127.0.0.1:9", "http://172.16.4.2",
            "http://172.31.0.1", "http://169.254.10.10").forEach { assertTrue(it, ConnectionHelp.isLocalServer(it)) }
        // Addresses just past those ranges, an invalid octet and a string that is not a URL all
        // count as not local.
        listOf("https://crm.example", "http://172.32.0.1", "http://192.169.1.1", "http://8.8.8.8", "http://256.1.1.1", "not a url")
            .forEach { assertTrue(it, !ConnectionHelp.isLocalServer(it)) }
    }

    @Test
    fun pushUpdateIsForItsUserOnlyAndHidesTicketChatFromClients() {
        // This is a status push for user 3 about ticket 1. The cases below vary one field at a
        // time.
        val data = mapOf("user_id" to "3", "notification_id" to "n-9", "title" to "EL-00001 is now Hold",
            "body" to "Waiting for parts", "event" to "ticket_status", "ticket_id" to "1")
        // When the user id matches, the result carries the notification id, title, body, and
        // ticket id parsed to a number.
        assertEquals(PushUpdate("n-9", "EL-00001 is now Hold", "Waiting for parts", 1), PushUpdate.forUser(data, 3, "customer"))
        // The update is null for another user, for a missing or non-numeric user id, and for a
        // blank or missing notification id.
        assertNull(PushUpdate.forUser(data, 5, "customer"))
        assertNull(PushUpdate.forUser(data - "user_id", 3, "customer"))
        assertNull(PushUpdate.forUser(data + ("user_id" to "x"), 3, "customer"))
        assertNull(PushUpdate.forUser(data + ("notification_id" to " "), 3, "customer"))
        assertNull(PushUpdate.forUser(data - "notification_id", 3, "customer"))

        // Comment events are dropped for customers, and media events for guests. Employees and
        // admins still receive the chat event.
        val chat = data + ("event" to "ticket_comment")
        assertNull(PushUpdate.forUser(chat, 3, "customer"))
        assertNull(PushUpdate.forUser(data + ("event" to "ticket_media"), 3, "guest"))
        assertEquals("n-9", PushUpdate.forUser(chat, 3, "employee")?.id)
        assertEquals("n-9", PushUpdate.forUser(chat, 3, "admin")?.id)

        // With no title or body, the default title and an empty body are used, and ticket id 0
        // becomes no ticket.
        val bare = PushUpdate.forUser(mapOf("user_id" to "3", "notification_id" to "n-10", "ticket_id" to "0"), 3, "guest")
        assertEquals(PushUpdate("n-10", "Uber Elevator update", "", null), bare)
        // A non-numeric ticket id keeps the update but leaves ticketId null.
        assertNull(PushUpdate.forUser(data + ("ticket_id" to "none"), 3, "customer")?.ticketId)
    }

    @Test
    fun destinationsFollowTheExactRole() {
        // Each exact role has its own list, and every list starts with Home and Work and ends with
        // Account.
        assertEquals(listOf(Home, Work, Admin, Account), WorkVisibility.destinations("admin"))
        assertEquals(listOf(Home, Work, Calendar, Account), WorkVisibility.destinations("employee"))
        assertEquals(listOf(Home, Work, Projects, Plans, Account), WorkVisibility.destinations("customer"))
        assertEquals(listOf(Home, Work, Account), WorkVisibility.destinations("guest"))
        // Matching is case-sensitive: "Admin" with a capital letter and the empty string both get
        // the minimal list.
        assertEquals(listOf(Home, Work, Account), WorkVisibility.destinations("Admin"))
        assertEquals(listOf(Home, Work, Account), WorkVisibility.destinations(""))
    }

    @Test
    fun serverErrorsBecomeTheirFirstFieldErrorThenMessageThenCode() {
        // MockWebServer answers in queue order, so each failure() call below uses the next queued
        // response.
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setResponseCode(422)
                .setBody("""{"message":"The given data was invalid.","errors":{"email":["The email has already been taken.","x"],"name":["y"]}}"""))
            web.enqueue(MockResponse().setResponseCode(403).setBody("""{"message":"This action is unauthorized."}"""))
            web.enqueue(MockResponse().setResponseCode(500).setBody("""{"message":"  "}"""))
            web.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"))
            web.enqueue(MockResponse().setBody("""{"ok":true}"""))
            System.setProperty("crm.baseUrl", web.url("/").toString())
            try {
                // The token saved here must reach the server as the bearer header, through the
                // second SecureSession given to ApiClient.
                SecureSession(context).save(JSONObject().put("token", "tok-1"))
                val api = ApiClient(SecureSession(context))
                // Every failing call is a POST to tickets with no body, and it must throw
                // ApiException.
                fun failure() = assertThrows(ApiException::class.java) { api.request("tickets", "POST") }
                failure().let { assertEquals(422, it.status); assertEquals("The email has already been taken.", it.message) }
                // With no errors object, the top-level message is used.
                assertEquals("This action is unauthorized.", failure().message)
                // A blank message falls back to the status code text.
                assertEquals("Request failed (500)", failure().message)
                // A body that is not JSON also falls back to the code, and the status is kept on
                // the exception.
                failure().let { assertEquals(502, it.status); assertEquals("Request failed (502)", it.message) }
                // The default 200 response returns the raw body text.
                assertEquals("""{"ok":true}""", api.request("auth/me"))

                // takeRequest gives back the first recorded request, the 422 POST. It shows the
                // /api prefix, the bearer header and an empty JSON object as the body.
                val sent = web.takeRequest()
                assertEquals("/api/tickets", sent.path)
                assertEquals("Bearer tok-1", sent.getHeader("Authorization"))
                assertEquals("{}", sent.body.readUtf8())
            } finally {
                // The property is cleared in finally, so other tests never see this base URL.
                System.clearProperty("crm.baseUrl")
            }
        }
    }

    @Test
    fun pushMessagePostsANotificationWhoseTapOpensTheTicket() {
        // The saved user has id 3 and the customer role, which the service matches incoming pushes
        // against.
        SecureSession(context).save(JSONObject().put("token", "tok-1")
            .put("user", JSONObject().put("id", 3).put("name", "Asha Rao").put("roles", org.json.JSONArray().put("customer"))))
        // setupService creates the service and runs onCreate, so onMessageReceived can be called
        // directly.
        val service = Robolectric.setupService(PushMessagingService::class.java)
        // Wraps the string pairs in a Bundle, the form RemoteMessage is built from.
        fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        // This push is addressed to user 5, so it must not produce a notification.
        push("user_id" to "5", "notification_id" to "n-1", "title" to "Not yours")
        push("user_id" to "3", "notification_id" to "n-2", "title" to "EL-00001 is now Hold", "body" to "Waiting for parts", "ticket_id" to "1")

        // Robolectric's shadow NotificationManager records every posted notification. The count of
        // 1 shows the other user's push was dropped.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        val notification = shadowOf(posted.single())
        assertEquals("EL-00001 is now Hold", notification.contentTitle)
        assertEquals("Waiting for parts", notification.contentText)
        // The content intent's saved Intent targets MainActivity and carries the user and ticket
        // ids as long extras, which is how a tap opens the ticket.
        val tap = shadowOf(posted.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(3L, tap.getLongExtra("push_user_id", 0))
        assertEquals(1L, tap.getLongExtra("push_ticket_id", 0))
    }
}
