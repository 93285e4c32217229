/*
 * Tests profile editing and the queue of failed actions against a local CrmServer, driving
 * AppViewModel only through send() with AppIntents. Each test starts from signedIn(), checks the
 * AppState that send() returns, and then confirms the result on the server. It does that either
 * with a Refresh, which reloads the session, or with a direct HTTP call that plays another client.
 * The CrmServerRule field starts the server before each test and points the app's base URL at it,
 * so every view model built in a test talks to that server.
 */
package com.dp.uberelevatorapp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.Lift
import com.dp.uberelevatorapp.presentation.AppViewModel
import java.net.ServerSocket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Editing the profile and the saved (queued) actions listed on the profile screen. */
@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule
    val crm = CrmServerRule()

    /** A direct call to the server stand-in, as another client would make it. */
    private fun call(path: String, method: String, body: JSONObject, token: String? = null): JSONObject {
        // Builds a request with a JSON body for any method and adds a bearer token only when one
        // is given.
        val request = Request.Builder().url("${crm.server.url}/api/$path")
            .method(method, body.toString().toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        // Reads the whole body as a JSON object and closes the response through use. A missing
        // body makes the non-null assertion throw, which fails the test.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    @Test
    fun updateProfileSavesTheNameAndABlankPhoneOnTheServer() {
        val vm = signedIn("customer@crm.test")
        assertTrue(vm.send(AppIntent.EditProfile).editingProfile)
        // The name has spaces around it and the phone is all blank. The assertions below expect
        // the name trimmed and the phone stored as empty.
        val state = vm.send(AppIntent.UpdateProfile(" Asha R. Rao ", "  "))
        assertEquals("Profile updated.", state.message)
        assertFalse(state.editingProfile)
        assertEquals("Asha R. Rao", state.session!!.name)
        // auth/me again: the server now holds the new name and no phone.
        val session = vm.send(AppIntent.Refresh).session!!
        assertEquals("Asha R. Rao" to "", session.name to session.phone)
    }

    @Test
    fun updateProfileErrorsStayInTheOpenEditor() {
        val vm = signedIn("customer@crm.test")
        vm.send(AppIntent.EditProfile)
        // A blank name is refused before any saving starts, so the editor stays open and the
        // general error stays empty.
        var state = vm.send(AppIntent.UpdateProfile("  ", "+91 90000 11111"))
        assertEquals("Enter your name.", state.profileError)
        assertTrue(state.editingProfile)
        assertFalse(state.profileSaving)
        assertNull(state.error)
        // 121 characters is one over the limit named in the expected message.
        state = vm.send(AppIntent.UpdateProfile("x".repeat(121), ""))
        assertEquals("The name may not be greater than 120 characters.", state.profileError)
        // The same account started again with no server to reach.
        System.setProperty("crm.baseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val offline = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        offline.send(AppIntent.EditProfile)
        state = offline.send(AppIntent.UpdateProfile("Asha Rao", "+91 90000 11111"))
        assertEquals("Connect to the internet to save your profile. Your changes are still here.", state.profileError)
        assertTrue(state.editingProfile)
        assertNull(state.message)
        // The first model still reaches the server, and its stored phone is unchanged, so the
        // failed save never arrived there.
        assertEquals("+919820000003", vm.send(AppIntent.Refresh).session!!.phone)
    }

    @Test
    fun rejectedActionsAreListedWithAHintAndCanBeDiscardedOrRetried() {
        val vm = signedIn("customer@crm.test")
        // Lift 34 belongs to another customer, so the server rejects both requests.
        val lift = Lift(34, "HV-N1", "Harbour View Tower", "North Tower")
        for (title in listOf("Wrong lift", "Panel dark")) {
            vm.send(AppIntent.ComposeTicket(lift))
            // Each refused create is expected to set the error and also keep the request in the
            // pending queue, labelled with its title.
            assertEquals("Select a valid lift.", vm.send(AppIntent.CreateTicket(title, "Buttons unlit", "breakdown", "normal")).error)
        }
        var state = vm.state.value
        // After the failures the destination is Account, where the pending queue is shown.
        assertEquals(Destination.Account, state.destination)
        assertEquals(listOf("Create ticket: Wrong lift", "Create ticket: Panel dark"), state.pending.map { it.label })
        assertTrue(state.pending.all { it.error == "Select a valid lift." })
        assertTrue(state.pending.first().recoveryHint.startsWith("Your service request is saved."))
        // Destructures the two pending entries in queue order: the first failure, then the second.
        val (wrong, kept) = state.pending
        // Discarding removes only the entry with that id; the other one stays queued.
        assertEquals(listOf(kept.id), vm.send(AppIntent.DiscardPending(wrong.id)).pending.map { it.id })
        // The office gives the project to this customer; the kept request now goes through.
        val admin = call("auth/login", "POST", JSONObject().put("email", "admin@crm.test").put("password", PASSWORD)).getString("token")
        // The PATCH response is ignored; the successful retry below is what shows the reassignment
        // took effect.
        call("admin/native/projects/12", "PATCH", JSONObject().put("name", "Harbour View Tower").put("customer_id", 3), admin)
        // Retrying resends only the kept entry. Success empties the queue and adds its ticket,
        // while the discarded request never reaches the server.
        state = vm.send(AppIntent.RetryPending(kept.id))
        assertNull(state.error)
        assertTrue(state.pending.isEmpty())
        assertTrue(state.tickets.any { it.title == "Panel dark" } && state.tickets.none { it.title == "Wrong lift" })
    }
}
