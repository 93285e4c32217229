/*
 * Tests customer features through AppViewModel alone, with no UI, against the CRM server rule's
 * fixture data. The fixture ids used are invoices 71 (paid) and 72 (unpaid) and offer 82. Each
 * test gets a signed-in model from signedIn and reads the state returned by send after each
 * intent. One-shot effects, such as opening a URL or a document, come through the effects flow
 * instead of the state; collectEffects records them so a test can count them and inspect their
 * payloads.
 */
package com.dp.uberelevatorapp

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.domain.AppEffect
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.presentation.AppViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Customer jobs through the view model: billing, invoices, referrals and offers. */
@RunWith(AndroidJUnit4::class)
class CustomerTest {
    @get:Rule
    val crm = CrmServerRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Dispatchers.Unconfined runs the collector at once, up to its first suspension, so the
     * subscription is live before the next intent is sent. Each emission is then appended
     * synchronously; effects emitted before this call are not seen.
     */
    private fun AppViewModel.collectEffects(): List<AppEffect> = mutableListOf<AppEffect>().also { list ->
        viewModelScope.launch(Dispatchers.Unconfined) { effects.collect { list += it } }
    }

    @Test
    fun customerDataIsLoadedOnlyForCustomers() {
        // The server would hand an admin every project and invoice; the app asks only as a customer.
        val state = signedIn("admin@crm.test").state.value
        // An admin gets no projects, plans, invoices or referral wallet.
        assertTrue(state.projects.isEmpty() && state.plans.isEmpty() && state.invoices.isEmpty())
        assertNull(state.referralWallet)
        assertTrue(signedIn("customer@crm.test").state.value.let { it.projects.isNotEmpty() && it.plans.isNotEmpty() && it.invoices.isNotEmpty() })
    }

    @Test
    fun payInvoiceOpensStripeCheckoutAndNeverMarksItPaid() {
        val vm = signedIn("customer@crm.test")
        val effects = vm.collectEffects()
        // Paying invoice 72 emits exactly one OpenUrl effect, an https checkout URL, and no error.
        assertNull(vm.send(AppIntent.PayInvoice(72)).error)
        val url = Uri.parse((effects.single() as AppEffect.OpenUrl).url)
        assertEquals("https", url.scheme)
        assertEquals("checkout.stripe.com", url.host)
        // A paid invoice: the server's reason is shown and nothing is opened.
        assertEquals("This invoice has nothing left to pay.", vm.send(AppIntent.PayInvoice(71)).error)
        assertEquals(1, effects.size)
        // After a refresh, invoice 72 still shows its full 3500 balance and status "unpaid":
        // opening checkout changes nothing on the server's record.
        val invoice = vm.send(AppIntent.Refresh).invoices.single { it.id == 72L }
        assertEquals(3500.0, invoice.balance, 0.0)
        assertEquals("unpaid", invoice.status)
    }

    @Test
    fun openInvoiceGivesAFileProviderUriHoldingTheServersHtml() {
        forgetFileProviderRoots()
        val vm = signedIn("customer@crm.test")
        val effects = vm.collectEffects()
        assertNull(vm.send(AppIntent.OpenInvoice(72)).error)
        val uri = (effects.single() as AppEffect.OpenDocument).uri
        assertEquals("content", uri.scheme)
        assertEquals("com.dp.uberelevatorapp.files", uri.authority)
        // The provider names the file it serves; that file holds the server's HTML.
        val (name, size) = app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
        }
        val file = File(File(app.cacheDir, "invoices"), name)
        assertEquals(file.length(), size)
        val html = file.readText()
        assertTrue(html, html.contains("<h1>Invoice INV-1002</h1>"))
        assertTrue(html, html.contains("Billed to: Asha Rao"))
    }

    @Test
    fun referralWalletLoadsAndRefreshReferralsFetchesItAgain() {
        val vm = signedIn("customer@crm.test")
        val wallet = vm.state.value.referralWallet!!
        // The wallet holds a balance of 650, a reward of 500, a maximum of 20 percent and a point
        // value of 1.0. Referrals run newest first, and the ledger's first entry is the redemption
        // of 100 points.
        assertEquals(listOf(650, 500, 20), listOf(wallet.balance, wallet.reward, wallet.maxPercent))
        assertEquals(1.0, wallet.pointValue, 0.0)
        assertEquals(listOf("Sunrise Apartments" to "pending", "Green Park Society" to "approved"), wallet.referrals.map { it.name to it.status })
        assertEquals(listOf(0, 500), wallet.referrals.map { it.points })
        assertEquals(listOf(-100, 500, 250), wallet.ledger.map { it.points })
        assertEquals("Redeemed on EL-00001", wallet.ledger.first().description)
        // Added behind the view model's back: only RefreshReferrals shows it.
        runBlocking { vm.repository.submitReferral("Palm Grove", "+91 98200 03333", "Kothrud", true) }
        assertEquals(2, vm.state.value.referralWallet!!.referrals.size)
        assertEquals("Palm Grove", vm.send(AppIntent.RefreshReferrals).referralWallet!!.referrals.first().name)
        // Other roles have no wallet and never ask for one.
        val guest = signedIn("guest@crm.test")
        // A guest's RefreshReferrals leaves the wallet null and raises no error.
        val state = guest.send(AppIntent.RefreshReferrals)
        assertNull(state.referralWallet)
        assertNull(state.error)
    }

    @Test
    fun submitReferralNeedsConsentThenListsTheReferral() {
        val vm = signedIn("customer@crm.test")
        // Without consent the submit fails locally and nothing reaches the server: the reload
        // still shows two referrals.
        var state = vm.send(AppIntent.SubmitReferral("Palm Grove", "+91 98200 03333", "Kothrud", false))
        assertEquals("Please confirm you have permission to share these details.", state.error)
        assertEquals(2, vm.send(AppIntent.RefreshReferrals).referralWallet!!.referrals.size)
        // With consent, the same state that carries the confirmation message also holds the
        // reloaded wallet, now three referrals with the new one first and pending.
        state = vm.send(AppIntent.SubmitReferral("Palm Grove", "+91 98200 03333", "Kothrud", true))
        assertNull(state.error)
        assertEquals("Referral submitted for review.", state.message)
        val lead = state.referralWallet!!.referrals.first()
        assertEquals(listOf("Palm Grove", "+91 98200 03333", "pending"), listOf(lead.name, lead.phone, lead.status))
        assertEquals(3, state.referralWallet!!.referrals.size)
    }

    @Test
    fun dismissedOfferStaysDismissedForThatUserInANewViewModel() {
        val vm = signedIn("customer@crm.test")
        // Exactly one fixture promotion has kind "offer", and its key is "82:1".
        val offer = vm.state.value.promotions.single { it.kind == "offer" }
        assertFalse(offer.key in vm.state.value.dismissedOffers)
        assertEquals(setOf("82:1"), vm.send(AppIntent.DismissOffer(offer.key)).dismissedOffers)
        // The same user in a new view model (as after a restart) still has it dismissed.
        val restarted = AppViewModel(app).apply { send(AppIntent.Refresh) }
        assertEquals(setOf("82:1"), restarted.state.value.dismissedOffers)
        // Another user still gets the offer.
        assertTrue(signedIn("other@crm.test").state.value.dismissedOffers.isEmpty())
    }
}
