/*
 * Runs each ticket job end to end through AppViewModel against the server of CrmServerRule, with
 * no UI. A test signs in with signedIn and sends AppIntents with send, some with a condition on
 * the resulting state. It then asserts on the state returned, on the repository, or on files in
 * the app's directories. The seeded data fixes the numbers used: lifts 31 and 32, tickets 1 to 4
 * and 6, a customer's points wallet, and package services 61 and 62.
 */
package com.dp.uberelevatorapp

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.Lift
import com.dp.uberelevatorapp.domain.Workflow
import com.dp.uberelevatorapp.presentation.AppViewModel
import com.dp.uberelevatorapp.ui.evidenceBitmap
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** One test per ticket job (service requests, QR, work list, detail, status, comments, photos, voice notes). */
@RunWith(AndroidJUnit4::class)
class TicketsTest {
    @get:Rule
    val crm = CrmServerRule()

    /**
     * Finds a lift by code across all projects of the signed-in user; first throws if no lift
     * matches.
     */
    private fun AppViewModel.lift(code: String): Lift = state.value.projects.flatMap { it.lifts }.first { it.code == code }
    /**
     * A set, so the work list's order does not affect the comparisons.
     */
    private fun AppViewModel.ids() = state.value.tickets.map { it.id }.toSet()
    /**
     * Opens the ticket, waits until the selected ticket has that id, and returns it.
     */
    private fun AppViewModel.open(id: Long) = send(AppIntent.OpenTicket(id)) { it.selectedTicket?.id == id }.selectedTicket!!

    @Test
    fun customerBooksALiftWithItsQuoteAndRedeemsAllPoints() {
        val vm = signedIn("customer@crm.test")
        // Creating a ticket before any lift is chosen gives this error.
        assertEquals("Select a lift first.", vm.send(AppIntent.CreateTicket("Noisy doors", "Squeaks", "breakdown", "normal")).error)
        val lift = vm.lift("LV-A2")
        // ComposeTicket selects the lift, and the wait lasts until its booking quote has arrived.
        val quote = vm.send(AppIntent.ComposeTicket(lift)) { it.bookingQuote != null }.bookingQuote!!
        // For LV-A2 the quote is 750 gross; the customer holds 650 points and may redeem at most
        // 150 of them.
        assertEquals(750.0, quote.gross, 0.001)
        assertEquals(650, quote.balance)
        assertEquals(150, quote.maxPoints)
        assertEquals("Add a title and description.", vm.send(AppIntent.CreateTicket(" ", "Squeaks", "breakdown", "normal")).error)

        // Redeems the maximum; quote.amount(150) gives what is left to pay, and the ticket keeps
        // the full 750 charge with 150 recorded as a points discount.
        val done = vm.send(AppIntent.CreateTicket("Noisy doors", "Squeaks on every floor", "breakdown", "high", quote.maxPoints, quote.amount(quote.maxPoints))) {
            it.tickets.any { t -> t.title == "Noisy doors" }
        }
        // A successful create clears the error, closes the composer, drops the selected lift and
        // leaves nothing queued.
        assertNull(done.error)
        assertEquals("Service request created", done.message)
        assertFalse(done.composing)
        assertNull(done.selectedLift)
        assertTrue(done.pending.isEmpty())
        val ticket = done.tickets.first { it.title == "Noisy doors" }
        assertEquals(32L, ticket.lift.id)
        assertEquals("high", ticket.priority)
        assertEquals(750.0, ticket.charge, 0.001)
        assertEquals(150.0, ticket.pointsDiscount, 0.001)
        // The wallet falls from 650 to 500, exactly the 150 points spent.
        assertEquals(500, done.referralWallet?.balance)
    }

    @Test
    fun resolvesALiftQrFromItsTokenOrALinkAndRejectsOtherValues() {
        val vm = signedIn("customer@crm.test")
        val token = vm.lift("LV-A1").qrToken
        assertTrue(token.isNotBlank())
        // The bare token resolves to lift 31, with its project and wing, and opens the composer
        // with a quote.
        val scanned = vm.send(AppIntent.ResolveQr(token)) { it.bookingQuote != null }
        assertTrue(scanned.composing)
        assertEquals(31L, scanned.selectedLift?.id)
        assertEquals("LV-A1", scanned.selectedLift?.code)
        assertEquals("Lakeview Residency", scanned.selectedLift?.project)
        assertEquals("A Wing", scanned.selectedLift?.wing)
        // Back closes the composer again before the next case.
        assertFalse(vm.send(AppIntent.Back).composing)

        // A link with the token after /qr/ resolves to the same lift as the bare token.
        val pasted = vm.send(AppIntent.ResolveQr("https://app.example/qr/$token")) { it.composing }
        assertEquals(31L, pasted.selectedLift?.id)
        assertEquals(token, pasted.selectedLift?.qrToken)
        vm.send(AppIntent.Back)

        // A lift code is not a token, so it is refused without opening the composer.
        val invalid = vm.send(AppIntent.ResolveQr("LV-A1"))
        assertEquals("Scan a valid Skyline lift QR code.", invalid.error)
        assertFalse(invalid.composing)
        // A random UUID gets a different error from a lift code: it is taken as a token, but no
        // lift has it.
        assertEquals("This QR code is not linked to a lift.", vm.send(AppIntent.ResolveQr(UUID.randomUUID().toString())).error)
    }

    @Test
    fun workListShowsEachRolesTicketsAcrossAllPages() {
        // Each role sees its own set: the guest sees only ticket 6, the employee sees 1 to 4, and
        // the customer sees all five.
        assertEquals(setOf(6L), signedIn("guest@crm.test").ids())
        assertEquals(setOf(1L, 2L, 3L, 4L), signedIn("employee@crm.test").ids())
        val customer = signedIn("customer@crm.test")
        assertEquals(setOf(1L, 2L, 3L, 4L, 6L), customer.ids())
        // The server pages 20 tickets at a time: 21 tickets need two pages.
        repeat(16) {
            // These are posted straight through the repository's api, so the state learns of them
            // only on Refresh.
            customer.repository.api.request("tickets", "POST", JSONObject().put("lift_id", 33).put("title", "Extra $it").put("description", "Check"))
        }
        val all = customer.send(AppIntent.Refresh) { it.tickets.size > 5 }.tickets
        assertEquals(21, all.size)
        assertTrue(all.map { it.id }.containsAll(listOf(1L, 2L, 3L, 4L, 6L)))
    }

    @Test
    fun customerSeesIncludedCareInTheServicesTab() {
        val vm = signedIn("customer@crm.test")
        val services = vm.state.value.packageServices
        // Service 61 includes 4 visits, of which job 3 is completed and job 4 awaits approval; the
        // counts must agree with the job labels.
        assertEquals(listOf(61L, 62L), services.map { it.id })
        val visits = services.first { it.id == 61L }
        assertEquals(4, visits.included)
        assertEquals(1, visits.completed)
        assertEquals(1, visits.awaitingApproval)
        assertEquals(mapOf(3L to "Completed", 4L to "Awaiting approval"), visits.jobs.associate { it.id to it.label })

        // The services tab choice survives navigating Home and is cleared by selecting the other
        // tab.
        assertTrue(vm.send(AppIntent.SelectWorkTab(true)).workServices)
        assertTrue(vm.send(AppIntent.Navigate(Destination.Home)).workServices)
        assertFalse(vm.send(AppIntent.SelectWorkTab(false)).workServices)
        vm.send(AppIntent.Navigate(Destination.Plans))
        // Navigating to Work from Plans with serviceTab set opens Work directly on the services
        // tab.
        val fromPlans = vm.send(AppIntent.Navigate(Destination.Work, serviceTab = true))
        assertEquals(Destination.Work, fromPlans.destination)
        assertTrue(fromPlans.workServices)
    }

    @Test
    fun opensATicketsDetailAndBackClosesIt() {
        val vm = signedIn("employee@crm.test")
        vm.send(AppIntent.Navigate(Destination.Work))
        // Ticket 1 arrives with its lift, address and assignee, two comments in order, and a
        // history of Created then Assigned.
        val ticket = vm.open(1)
        assertEquals("EL-00001", ticket.reference)
        assertEquals("Lift stuck between floors", ticket.title)
        assertEquals("Assigned", ticket.status)
        assertEquals(Lift(31, "LV-A1", "Lakeview Residency", "A Wing"), ticket.lift)
        assertEquals("14 MG Road, Pune", ticket.address)
        assertEquals("Ravi Kumar", ticket.assignee)
        assertEquals(listOf("Asha Rao", "Ravi Kumar"), ticket.comments.map { it.author })
        assertEquals(listOf("Created", "Assigned"), ticket.history.map { it.status })
        // Back from the detail clears the selection but stays on Work.
        val back = vm.send(AppIntent.Back)
        assertNull(back.selectedTicket)
        assertEquals(Destination.Work, back.destination)
    }

    @Test
    fun employeeStartsAnAssignedTicket() {
        val vm = signedIn("employee@crm.test")
        // Changing status with no ticket open does nothing: there is no message and nothing is
        // queued.
        val nothingOpen = vm.send(AppIntent.ChangeStatus("In Process", ""))
        assertNull(nothingOpen.message)
        assertTrue(nothingOpen.pending.isEmpty())

        val assigned = vm.open(1)
        assertEquals(listOf("In Process"), Workflow.actions("employee", assigned.status))
        // An accepted change bumps the version by one, appends the status to history, and updates
        // the copy in the list as well.
        val started = vm.send(AppIntent.ChangeStatus("In Process", "")) { it.selectedTicket?.status == "In Process" }
        assertEquals("Status updated", started.message)
        assertEquals(assigned.version + 1, started.selectedTicket!!.version)
        assertEquals("In Process", started.selectedTicket!!.history.last().status)
        assertEquals("In Process", started.tickets.first { it.id == 1L }.status)
    }

    @Test
    fun commentReachesTheOffice() {
        val vm = signedIn("customer@crm.test")
        // A blank comment is refused even before any ticket is open.
        assertEquals("Write a comment first.", vm.send(AppIntent.AddComment("  ")).error)
        vm.open(1)
        // Ticket 1 already holds two comments, so a count of three means the new one has arrived.
        val sent = vm.send(AppIntent.AddComment("Please call before arriving.")) { it.selectedTicket?.comments?.size == 3 }
        assertNull(sent.error)
        assertTrue(sent.pending.isEmpty())
        // A separate employee session reads the comment back, so it reached the server with the
        // customer as author.
        val seen = signedIn("employee@crm.test").open(1).comments.last()
        assertEquals("Asha Rao", seen.author)
        assertEquals("Please call before arriving.", seen.text)
    }

    @Test
    fun photoIsDownscaledUploadedAndItsEvidenceCopyDeleted() {
        val vm = signedIn("employee@crm.test")
        vm.open(2)
        val photo = File(crm.context.cacheDir, "camera.jpg")
        // A 4000 by 3000 JPEG in the cache directory is the photo to upload.
        ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        val sent = vm.send(AppIntent.UploadPhoto(Uri.fromFile(photo), "after")) { it.selectedTicket?.media?.any { m -> m.type == "after" } == true }
        assertNull(sent.error)
        assertEquals("Photo uploaded", sent.message)
        // No file named evidence- is left in filesDir, so the working copy is removed after the
        // upload.
        assertTrue(crm.context.filesDir.listFiles().orEmpty().none { it.name.startsWith("evidence-") })
        // evidenceBitmap fetches the uploaded photo back through the repository.
        val received = runBlocking { evidenceBitmap(vm.repository, sent.selectedTicket!!.media.first { it.type == "after" }) }
        assertNotNull(received)
        // The stored copy fits within 1800 pixels on each side and keeps the 4:3 shape; 1800 by
        // 1350, for example, would pass.
        assertTrue(received!!.width in 1..1800 && received.height in 1..1800)
        assertEquals(4.0 / 3.0, received.width.toDouble() / received.height, 0.01)
    }

    @Test
    fun voiceNoteIsUploadedFromFilesDirAndOtherPathsAreRefused() {
        val vm = signedIn("employee@crm.test")
        vm.open(2)
        // A non-empty evidence-named note inside filesDir is the accepted case, and the file is
        // gone after the upload.
        val note = File(crm.context.filesDir, "evidence-${UUID.randomUUID()}.m4a").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val sent = vm.send(AppIntent.UploadVoice(note.path)) { it.selectedTicket?.media?.any { m -> m.type == "voice" } == true }
        assertNull(sent.error)
        assertEquals("Voice note uploaded", sent.message)
        assertFalse(note.exists())

        // Each of these files breaks one condition: it lies outside filesDir, it is empty, or it
        // is not named evidence-. All three must get the same error.
        val outside = File(crm.context.cacheDir, "evidence-${UUID.randomUUID()}.m4a").apply { writeBytes(ByteArray(16)) }
        val empty = File(crm.context.filesDir, "evidence-${UUID.randomUUID()}.m4a").apply { createNewFile() }
        val renamed = File(crm.context.filesDir, "recording.m4a").apply { writeBytes(ByteArray(16)) }
        for (file in listOf(outside, empty, renamed)) {
            // file.path is the assertion message, so a failure names the file that got through.
            assertEquals(file.path, "Invalid voice note. Record a new note.", vm.send(AppIntent.UploadVoice(file.path)).error)
        }
        // Refused notes leave nothing queued for a later send.
        assertTrue(vm.state.value.pending.isEmpty())
    }
}
