/*
 * Drives the real MainActivity under Robolectric against the CRM server rule and asserts on the
 * Compose semantics tree and on the intents the activity starts. open signs in through the
 * activity's own AppViewModel, so state changes made by dispatch are the ones the screens render.
 * Tests then alternate UI actions with await, which idles the main looper inside each poll so that
 * view-model work resumed on it can finish before the condition is read. Checks read both rendered
 * text and model.state. Lazy-list items are reached through list, which scrolls by key or by
 * matching node.
 */
package com.dp.uberelevatorapp

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.presentation.AppViewModel
import com.dp.uberelevatorapp.ui.money
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Customer screens in MainActivity: projects, plans and billing, promotions, profile. */
@RunWith(AndroidJUnit4::class)
class CustomerScreensTest {
    /**
     * crm is the outer rule, so the server is up before the compose rule launches the activity and
     * is torn down only after the activity closes.
     */
    private val crm = CrmServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(crm).around(compose)

    /** Signs [email] in through the activity's own view model and opens [destination]. */
    private fun open(destination: Destination, email: String = "customer@crm.test"): AppViewModel {
        // Login is dispatched only after the sign-in button has rendered, that is, once the
        // activity and its first screen exist.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Sign in →").fetchSemanticsNodes().isNotEmpty() }
        // ViewModelProvider scoped to the activity returns the same AppViewModel instance the
        // screens observe, not a new one.
        val model = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        model.dispatch(AppIntent.Login(email, PASSWORD))
        // Navigation waits until the session is set and loading has ended. Home needs no Navigate,
        // because the await that follows already holds once login settles.
        await(15_000) { model.state.value.let { it.session != null && !it.loading } }
        if (destination != Destination.Home) model.dispatch(AppIntent.Navigate(destination))
        await(5_000) { model.state.value.destination == destination }
        return model
    }

    /** Waits for a view-model [condition], running the main looper where the view model's work resumes. */
    private fun await(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** The next activity started with [action], skipping others (the notification permission request). */
    private fun started(action: String): Intent {
        // Pulls started intents off the shadow one by one and drops any whose action differs. Each
        // one read is consumed, so a later call cannot see the same intent again.
        var intent: Intent? = null
        // generateSequence ends when nextStartedActivity returns null. An empty poll therefore
        // leaves intent null, and await tries again.
        await { intent = generateSequence { shadowOf(compose.activity).nextStartedActivity }.firstOrNull { it.action == action }; intent != null }
        return intent!!
    }

    /** The screen's vertical lazy list (a promotion pager scrolls sideways). */
    private val list get() = compose.onNode(hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /**
     * Checks for a node without asserting, so it can sit inside waits and negated conditions.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun projectsGroupLiftsByWingAndRaisingARequestOpensTheComposerForThatLift() {
        // This user's single project has two lifts, one in the "North Tower" wing and one with a
        // blank wing.
        val model = open(Destination.Projects, "other@crm.test")
        assertEquals(listOf("North Tower", ""), model.state.value.projects.single().lifts.map { it.wing })
        compose.onNodeWithText("2 lifts in service").assertExists()
        // Before the project card is tapped, only its summary shows, not its wing headings.
        assertTrue(!shown("NORTH TOWER") && !shown("Lakeview Residency"))
        compose.onNodeWithText("Harbour View Tower").performClick()
        compose.onNodeWithText("NORTH TOWER").performScrollTo()
        compose.onNodeWithText("MAIN BUILDING").performScrollTo()
        compose.onNodeWithText("HV-N1", substring = true).performScrollTo().performClick()
        // Tapping a lift opens the composer. The test waits for both composing and a loaded
        // booking quote, whose gross comes to 750.
        await(10_000) { model.state.value.let { it.composing && it.bookingQuote != null && !it.loading } }
        val lift = model.state.value.selectedLift!!
        assertEquals(listOf("HV-N1", "Harbour View Tower", "North Tower"), listOf(lift.code, lift.project, lift.wing))
        assertTrue(lift.qrToken.isNotBlank())
        assertEquals(750.0, model.state.value.bookingQuote!!.gross, 0.0)
        // The composer header joins the lift's wing and code with " · ".
        compose.waitUntil(5_000) { shown("North Tower · HV-N1") }

        // A customer's request is sent only once the power isolation is ticked.
        compose.onNode(hasSetTextAction() and hasText("What seems to be wrong?")).performTextInput("Panel dark")
        compose.onNode(hasSetTextAction() and hasText("Issue details")).performTextInput("No lights on the panel.")
        // Scrolling goes through the lazy list, because the button may not be composed until its
        // item is brought into view.
        list.performScrollToNode(hasText("Confirm Booking"))
        compose.onNodeWithText("Confirm Booking").assertIsNotEnabled()
        list.performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        list.performScrollToNode(hasText("Confirm Booking"))
        compose.onNodeWithText("Confirm Booking").assertIsEnabled().performClick()
        // Success is judged from the view model's tickets, which must now include one with the
        // entered title.
        await { model.state.value.tickets.any { it.title == "Panel dark" } }
    }

    @Test
    fun plansScreenShowsCoverageAndTheOutstandingBalance() {
        open(Destination.Plans)
        // "plan-51", "balance-summary", "invoice-71" and "invoice-72" are lazy-item keys. Each
        // item must be scrolled to before its text exists in the tree.
        list.performScrollToKey("plan-51")
        compose.onNodeWithText("Gold AMC").assertExists()
        compose.onNodeWithText("1 active").assertExists()
        compose.onNodeWithText("1 of 4 routine visits used").assertExists()
        list.performScrollToKey("balance-summary")
        compose.onNodeWithText("OUTSTANDING BALANCE").assertExists()
        compose.onNodeWithText("1 invoices awaiting payment").assertExists()
        // The expected amount is built with the same money helper, so the check does not depend on
        // how the currency is formatted.
        assertTrue(shown(money(3500.0, "INR")))
        list.performScrollToKey("invoice-71")
        compose.onNodeWithText("PAID IN FULL").assertExists()
        list.performScrollToKey("invoice-72")
        compose.onNodeWithText("BALANCE DUE").assertExists()
        // Only one "Pay online" button is present across the two invoices: invoice 72 shows
        // BALANCE DUE and invoice 71 shows PAID IN FULL.
        assertEquals(1, compose.onAllNodesWithText("Pay online").fetchSemanticsNodes().size)
    }

    @Test
    fun payOnlineAndInvoicePdfHandTheirLinksToOtherApps() {
        forgetFileProviderRoots()
        val model = open(Destination.Plans)
        list.performScrollToKey("invoice-72")
        compose.onNodeWithText("Pay online").performScrollTo().performClick()
        // Paying hands a VIEW intent to another app, pointed at the checkout host.
        val pay = started(Intent.ACTION_VIEW)
        assertEquals("checkout.stripe.com", pay.data!!.host)
        compose.onNodeWithText("Invoice PDF").performScrollTo().performClick()
        // The document goes through a chooser that wraps a VIEW intent. That intent carries a
        // content URI from the app's file-provider authority, with type text/html and a read
        // grant, so the receiving app can open the file.
        val chooser = started(Intent.ACTION_CHOOSER)
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/html", view.type)
        assertEquals("com.dp.uberelevatorapp.files", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // With no app able to open the link, the user is told instead.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("Pay online").performScrollTo().performClick()
        await { model.state.value.error == "No application is available to open this document or link." }
    }

    @Test
    fun homeShowsTheOfferOnceAndTheBannerLeadsToPlans() {
        val model = open(Destination.Home)
        // The offer is shown once after sign-in. "Not now" records its key, "82:1", in
        // dismissedOffers and hides it.
        compose.waitUntil(5_000) { shown("Refer a building, earn 500 points") }
        compose.onNodeWithText("Not now").performClick()
        compose.waitUntil(5_000) { !shown("Refer a building, earn 500 points") }
        assertEquals(setOf("82:1"), model.state.value.dismissedOffers)
        // The banner sits further down the list; its "See plans" button switches the destination
        // to Plans.
        list.performScrollToNode(hasText("Monsoon safety check"))
        compose.onNodeWithText("See plans").performClick()
        await(5_000) { model.state.value.destination == Destination.Plans }
    }

    @Test
    fun referralSheetNeedsConsentAndClosesOnceTheReferralIsListed() {
        open(Destination.Referrals)
        // The referrals screen opens with the wallet balance of 650 points.
        compose.onNodeWithText("650 points").assertExists()
        compose.onNodeWithText("Refer a building").performScrollTo().performClick()
        compose.waitUntil(5_000) { shown("Make a referral") }
        // The three fields are filled by label, but the send button stays disabled until the
        // sheet's only toggle, the consent, is ticked.
        mapOf("Name" to "Palm Grove", "Phone" to "+91 98200 03333", "Building or locality" to "Kothrud")
            .forEach { (label, value) -> compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value) }
        compose.onNodeWithText("Send referral for review").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Send referral for review").assertIsEnabled().performScrollTo().performClick()
        // The sheet closes once the submission completes, and the list header then counts three
        // referrals, including the new one.
        compose.waitUntil(10_000) { !shown("Make a referral") }
        list.performScrollToNode(hasText("Referrals (3)"))
        list.performScrollToNode(hasText("Palm Grove"))
    }

    @Test
    fun profileScreenShowsTheAccountOpensTheEditorAndLeadsToRewards() {
        val model = open(Destination.Account)
        // The role is shown capitalised, as "Customer", although it is stored as "customer".
        listOf("Asha Rao", "Customer", "customer@crm.test", "+919820000003", "Everything is up to date.")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Edit").performClick()
        compose.waitUntil(5_000) { shown("Edit your profile") }
        assertTrue(shown("Full name") && shown("Phone number"))
        compose.onNodeWithText("Cancel").performClick()
        // Cancel clears editingProfile in the state as well as removing the editor from the
        // screen.
        compose.waitUntil(5_000) { !model.state.value.editingProfile && !shown("Edit your profile") }
        list.performScrollToNode(hasText("View rewards →"))
        compose.onNodeWithText("View rewards →").performClick()
        compose.waitUntil(5_000) { shown("650 points") }
        // "View rewards" navigates to the Referrals destination, as the wallet balance appearing
        // confirms.
        assertEquals(Destination.Referrals, model.state.value.destination)
    }
}
