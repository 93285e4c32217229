/*
 * Tests the offline cache and outbox using two view models on the same application. One is signed
 * in against the CRM rule's server. The other is built by unreachable against a closed port, so
 * every call fails and it falls back to cached data. Actions taken on the offline model are queued
 * as pending operations that the online model can see and send with Sync. The tests check queue
 * order, replay with client_request_id, a failure that blocks later actions, discarding and
 * retrying, and the removal of photo evidence copies once they are sent.
 */
package com.dp.uberelevatorapp

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.Lift
import com.dp.uberelevatorapp.presentation.AppViewModel
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The offline cache and the outbox: queued while unreachable, sent later, failed on rejection, retried or discarded. */
@RunWith(AndroidJUnit4::class)
class OutboxTest {
    @get:Rule
    val crm = CrmServerRule()

    /** The same signed-in app started while the server cannot be reached (nothing listens on the port). */
    private fun unreachable(): AppViewModel {
        // Binding port 0 picks a free port, and closing the socket straight away leaves nothing
        // listening there, so connections are refused.
        val port = ServerSocket(0).use { it.localPort }
        // The base URL is set before the new model is built. Models created earlier keep reaching
        // the real server, as the online Syncs below show.
        System.setProperty("crm.baseUrl", "http://127.0.0.1:$port")
        // Waits until the refresh has failed and the state reports offline.
        return AppViewModel(ApplicationProvider.getApplicationContext()).apply { send(AppIntent.Refresh) { it.offline } }
    }

    /**
     * Waits until the selected ticket is the requested one and returns it.
     */
    private fun AppViewModel.open(id: Long) = send(AppIntent.OpenTicket(id)) { it.selectedTicket?.id == id }.selectedTicket!!

    @Test
    fun offlineReadsTheCacheAndQueuedActionsAreSyncedLaterWithTheirRequestIds() {
        val online = signedIn("employee@crm.test")
        // Ticket 1 is opened online so that its details are cached; ticket 2 is not, which is why
        // opening it offline fails.
        online.open(1)
        val offline = unreachable()
        val cached = offline.state.value
        assertTrue(cached.offline)
        assertNull(cached.error)
        assertEquals(online.state.value.tickets.map { it.id }, cached.tickets.map { it.id })
        // Nothing cached for ticket 2: the connection error shows instead.
        assertTrue(offline.send(AppIntent.OpenTicket(2)).error!!.startsWith("Cannot reach the office server (127.0.0.1:"))
        assertEquals("Assigned", offline.open(1).status)

        // Both actions are queued in order and labelled with the ticket number; neither has an
        // error yet.
        assertEquals("Status saved offline.", offline.send(AppIntent.ChangeStatus("In Process", "")).message)
        val queued = offline.send(AppIntent.AddComment("Reached the site")) { it.pending.size == 2 }
        assertNull(queued.error)
        assertEquals(listOf("Set EL-00001 to In Process", "Add comment to EL-00001"), queued.pending.map { it.label })
        assertTrue(queued.pending.all { it.error == null })
        // Each queued operation body carries a non-blank client_request_id.
        val operations = offline.repository.local.operations(2)
        assertTrue(operations.all { JSONObject(it.body).optString("client_request_id").isNotBlank() })
        // The server still says Assigned: queued actions leave the device only when Sync runs.
        assertEquals("Assigned", online.send(AppIntent.Refresh).tickets.first { it.id == 1L }.status)

        // Sync sends the queue in order, so the status change lands before the comment and the
        // comment ends up last on the ticket.
        val synced = online.send(AppIntent.Sync) { it.pending.isEmpty() && it.selectedTicket?.status == "In Process" }
        assertEquals("Reached the site", synced.selectedTicket!!.comments.last().text)
        // Sent again with the queued body, the status change is answered as already done (same
        // client_request_id); a new request with that old version would be refused.
        val status = operations.first()
        online.repository.api.request(status.path, status.method, JSONObject(status.body))
        // The ticket history still holds a single "In Process" entry after the replay.
        assertEquals(1, online.open(1).history.count { it.status == "In Process" })
    }

    @Test
    fun aStaleQueuedStatusChangeFailsOnSyncBlocksLaterActionsAndCanBeDiscarded() {
        val online = signedIn("employee@crm.test")
        val before = online.open(2)
        val offline = unreachable()
        offline.open(2)
        assertEquals("Status saved offline.", offline.send(AppIntent.ChangeStatus("Work Done", "Sensor replaced")).message)
        // Meanwhile the ticket is put on hold elsewhere.
        online.repository.api.request("tickets/2/status", "PATCH", JSONObject().put("status", "Hold").put("note", "Waiting for a part").put("version", before.version))

        // The stale change stays in the queue with the server's conflict message and the
        // status-change recovery hint.
        val failed = online.send(AppIntent.Sync) { it.pending.singleOrNull()?.error != null }.pending.single()
        assertEquals("This ticket was updated by someone else. Refresh it and try again.", failed.error)
        assertEquals("Open and refresh the ticket before retrying a status change.", failed.recoveryHint)

        // A newer action on the same ticket waits behind the failed one.
        val waiting = online.send(AppIntent.AddComment("Part ordered")) { it.pending.size == 2 }
        assertNull(waiting.error)
        assertTrue(waiting.selectedTicket!!.comments.none { it.text == "Part ordered" })

        // Discarding the failed change lets the next Sync send the comment, and the ticket keeps
        // its Hold status.
        val discarded = online.send(AppIntent.DiscardPending(failed.id)) { it.pending.size == 1 }
        assertEquals("Add comment to EL-00002", discarded.pending.single().label)
        val sent = online.send(AppIntent.Sync) { it.pending.isEmpty() }
        assertEquals("Hold", sent.selectedTicket!!.status)
        assertEquals("Part ordered", sent.selectedTicket!!.comments.last().text)
    }

    @Test
    fun aRejectedServiceRequestIsKeptAndRetriedOnceTheLiftIsReachable() {
        // Takes the QR token of lift 31 from the customer's project data.
        val token = signedIn("customer@crm.test").state.value.projects.flatMap { it.lifts }.first { it.id == 31L }.qrToken
        val guest = signedIn("guest@crm.test")
        // A guest composing on lift 31 gets no booking quote.
        val composing = guest.send(AppIntent.ComposeTicket(Lift(31, "LV-A1", "Lakeview Residency"))) { it.composing }
        assertNull(composing.bookingQuote)

        // When the server rejects the request, the state moves to Account, closes the composer,
        // clears the selected lift and keeps the request as pending with the server's error.
        val rejected = guest.send(AppIntent.CreateTicket("Grinding noise", "Loud near floor 2", "breakdown", "normal"))
        assertEquals("Select a valid lift.", rejected.error)
        assertEquals(Destination.Account, rejected.destination)
        assertFalse(rejected.composing)
        assertNull(rejected.selectedLift)
        val failed = rejected.pending.single()
        assertEquals("Create ticket: Grinding noise", failed.label)
        assertEquals("Select a valid lift.", failed.error)
        assertTrue(failed.recoveryHint.startsWith("Your service request is saved."))

        // Scanning the lift's QR lets this guest raise tickets on it; the kept request then goes through.
        assertEquals(31L, guest.send(AppIntent.ResolveQr(token)) { it.composing }.selectedLift?.id)
        // Retry resends the kept request, and it is created on lift 31.
        val retried = guest.send(AppIntent.RetryPending(failed.id)) { it.pending.isEmpty() }
        assertNull(retried.error)
        assertEquals(31L, retried.tickets.single { it.title == "Grinding noise" }.lift.id)
    }

    @Test
    fun aPhotoTakenOfflineKeepsItsEvidenceCopyUntilSyncSendsIt() {
        val online = signedIn("employee@crm.test")
        online.open(2)
        val offline = unreachable()
        offline.open(2)
        // Writes an 800 × 600 JPEG into the cache to stand as the camera capture.
        val photo = File(crm.context.cacheDir, "camera.jpg").also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val queued = offline.send(AppIntent.UploadPhoto(Uri.fromFile(photo), "before")) { it.pending.isNotEmpty() }
        assertEquals("Photo saved for upload.", queued.message)
        assertEquals("Upload before photo", queued.pending.single().label)
        // Evidence copies live in filesDir as "evidence-*.jpg" files; one is made while the upload
        // is queued.
        fun evidence() = crm.context.filesDir.listFiles().orEmpty().filter { it.name.startsWith("evidence-") && it.name.endsWith(".jpg") }
        assertEquals(1, evidence().size)

        val synced = online.send(AppIntent.Sync) { it.pending.isEmpty() }
        assertEquals(2, synced.selectedTicket!!.media.count { it.type == "before" })
        // Once Sync has uploaded the photo, its evidence copy is deleted.
        assertTrue(evidence().isEmpty())
    }
}
