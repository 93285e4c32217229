/*
 * Tests MainActivity and its Compose screen under Robolectric against a local CrmServer: splash,
 * guest sign-up, the update gate, navigation and back handling, the chat button, push intents and
 * push token registration. The crm and compose rules are chained so the server and base URL are
 * ready before the compose rule starts and stay up until it ends. Tests either launch the activity
 * through launch(), optionally after storing a session with signInBeforehand so it opens signed
 * in, or drive an AppViewModel directly. Waiting goes through waitFor, which advances Compose
 * frames and the main looper together, because the view model resumes its work on the main looper.
 */
package com.dp.uberelevatorapp

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.presentation.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app shell (jobs 3, 6, 8-10, 12, 15, 17-19): MainActivity and its screen, against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    private val crm = CrmServerRule()
    /**
     * An empty compose rule launches no activity, so each test builds MainActivity itself through
     * launch() and can pass its own intent.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(crm).around(compose)

    /** Stores a session as an earlier run of the app would have, so MainActivity starts signed in. */
    private fun signInBeforehand(email: String) = runBlocking { CrmRepository(crm.context).login(email, PASSWORD) }

    /**
     * Every launched controller is kept so that finish() can take it through pause, stop and
     * destroy after each test.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    private fun launch(intent: Intent = Intent(crm.context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    @After
    fun finish() = launched.forEach { it.pause().stop().destroy() }

    /**
     * Looks up the AppViewModel of the running activity, the same instance its screen uses.
     */
    private val ActivityController<MainActivity>.model get() = ViewModelProvider(get())[AppViewModel::class.java]

    /**
     * fetchSemanticsNodes does not fail when nothing matches, so this works as a yes-or-no check.
     */
    private fun hasText(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Advances Compose frames and runs the main looper (where the view model's work resumes) until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Advances one frame per try and returns as soon as done() is true.
        awaitMain(what = { what }) { compose.mainClock.advanceTimeByFrame(); done().takeIf { it } }
    }

    private fun waitForText(text: String, substring: Boolean = false) = waitFor("\"$text\" on screen") { hasText(text, substring) }

    @Test
    fun splashGivesWayToTheApp() {
        launch()
        // The splash text shows first and the sign-in button appears after it, by which time the
        // splash text must be gone.
        waitForText("BUILT TO KEEP YOU MOVING")
        waitForText("Sign in →")
        assertTrue(!hasText("BUILT TO KEEP YOU MOVING"))
    }

    @Test
    fun onboardingButtonOpensTheVisitorFormWhichCreatesAGuest() {
        launch()
        waitForText("Sign in →")
        // performScrollTo brings the button into view before the click.
        compose.onNodeWithText("Start new service onboarding").performScrollTo().performClick()
        waitForText("Create a visitor account to request service using a lift QR.")
        compose.onNodeWithText("Full name").performTextInput("Mira Das")
        compose.onNodeWithText("Phone number").performTextInput("+91 90000 11111")
        compose.onNodeWithText("Email address").performTextInput("mira@visitor.test")
        compose.onNodeWithText("Password (12+ characters)").performTextInput("visitor-pass-1")
        compose.onNodeWithText("Create visitor account").performScrollTo().performClick()
        // A greeting with the new name shows the guest account was created and signed in.
        waitForText("Hello, Mira", substring = true)
    }

    @Test
    fun updateGateLeavesOnlySignOut() {
        // The server gets this minimum app version before the app starts; the test expects the
        // update gate as a result.
        crm.server.minAppVersion = 26
        signInBeforehand("customer@crm.test")
        val activity = launch()
        waitForText("An update is required")
        // Loading stops after the configuration: no lists are fetched.
        waitFor("loading to end") { !activity.model.state.value.loading }
        assertTrue(activity.model.state.value.tickets.isEmpty())
        // Sign out is the one control left; it must return to sign-in and clear the stored
        // session.
        compose.onNodeWithText("Sign out").performClick()
        waitForText("Sign in →")
        assertNull(activity.model.repository.session.user())
    }

    @Test
    fun customerBarSwitchesDestinationsAndTheBellOpensTheInbox() {
        signInBeforehand("customer@crm.test")
        val activity = launch()
        waitForText("Hello, Asha", substring = true)
        // A customer sees Projects and Profile but neither Calendar nor Modules.
        assertTrue(hasText("Projects") && hasText("Profile") && !hasText("Calendar") && !hasText("Modules"))
        compose.onNodeWithText("Plans").performClick()
        waitForText("The quiet things that prevent loud ones.")
        assertEquals(Destination.Plans, activity.model.state.value.destination)
        // The realtime dot reports the socket.
        waitFor("the connected dot") { compose.onAllNodes(hasContentDescription("Connection: Connected")).fetchSemanticsNodes().isNotEmpty() }

        // Only the fixed start of the bell's content description is matched.
        compose.onNode(hasContentDescription("Notifications, ", substring = true)).performClick()
        waitForText("Your inbox")
        // Sends the click semantics action straight to the back arrow.
        compose.onNodeWithText("‹").performSemanticsAction(SemanticsActions.OnClick)
        // Leaving the inbox returns to Plans, the destination that was open before it.
        waitForText("The quiet things that prevent loud ones.")
    }

    @Test
    fun adminBellOpensTheAdminInbox() {
        signInBeforehand("admin@crm.test")
        val activity = launch()
        val model = activity.model
        // Waits until the admin modules, the inbox path among them, have loaded before the bell is
        // tapped.
        waitFor("admin modules") { model.state.value.adminModules.any { it.path == "/admin/inbox" } }
        waitForText("Modules")
        // The admin shell shows no chat button.
        assertTrue(!hasText("WhatsApp"))
        compose.onNode(hasContentDescription("Notifications, ", substring = true)).performClick()
        // For an admin, the bell opens the admin inbox path.
        waitFor("the admin inbox path") { model.state.value.adminPath == "/admin/inbox" }
        waitForText("Admin inbox")
    }

    @Test
    fun backClosesTheOpenTicketFirstThenLeavesInboxAndReferrals() {
        // This test drives the view model directly, with no activity.
        val model = signedIn("customer@crm.test")
        model.send(AppIntent.Navigate(Destination.Work))
        model.send(AppIntent.Navigate(Destination.Inbox))
        // Waits until the ticket is loaded into selectedTicket.
        model.send(AppIntent.OpenTicket(1)) { it.selectedTicket != null }
        // The first Back only closes the ticket and keeps Inbox; the next one returns to Work, the
        // destination before Inbox.
        var state = model.send(AppIntent.Back)
        assertNull(state.selectedTicket)
        assertEquals(Destination.Inbox, state.destination)
        assertEquals(Destination.Work, model.send(AppIntent.Back).destination)
        model.send(AppIntent.Navigate(Destination.Referrals))
        // Back from Referrals goes to Account, although Work was the destination before it.
        assertEquals(Destination.Account, model.send(AppIntent.Back).destination)
        // Navigating away also closes an open ticket.
        model.send(AppIntent.OpenTicket(1)) { it.selectedTicket != null }
        state = model.send(AppIntent.Navigate(Destination.Plans))
        assertNull(state.selectedTicket)
        assertEquals(Destination.Plans, state.destination)
    }

    @Test
    fun whatsappButtonOpensAChatWithTheEmergencyNumber() {
        signInBeforehand("customer@crm.test")
        val activity = launch()
        waitForText("WhatsApp")
        compose.onNodeWithText("WhatsApp").performClick()
        // Takes started activities one by one until the first view intent, skipping any others the
        // activity started.
        val started = generateSequence { shadowOf(activity.get()).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The chat link must carry the expected host, the number as its path and the prefilled
        // text.
        assertEquals("wa.me", started.data?.host)
        assertEquals("/919820000000", started.data?.path)
        assertEquals("Hello, I need elevator service assistance.", started.data?.getQueryParameter("text"))
    }

    @Test
    fun pushTapOpensTheUsersTicketAndDropsAnotherUsersPush() {
        signInBeforehand("customer@crm.test")
        val push = Intent(crm.context, MainActivity::class.java)
        // A push whose user id is not the signed-in customer's; its ticket must not open.
        val activity = launch(Intent(push).putExtra("push_user_id", 5L).putExtra("push_ticket_id", 5L))
        val model = activity.model
        waitForText("Hello, Asha", substring = true)
        // Lets the screen settle so the launch intent has been handled before the check.
        compose.waitForIdle()
        // Every intent sent so far has been handled: another user's ticket was not opened.
        val state = model.send(AppIntent.SelectWorkTab(false))
        assertNull(state.selectedTicket)
        assertNull(state.error)

        // A second push carrying the signed-in customer's own user id must open its ticket through
        // onNewIntent.
        activity.newIntent(Intent(push).putExtra("push_user_id", 3L).putExtra("push_ticket_id", 1L))
        waitFor("ticket 1 to open") { model.state.value.selectedTicket?.id == 1L }
        waitForText("Ticket details")
    }

    @Test
    fun savedPushTokenIsRegisteredForTheNewSession() {
        // commit() writes synchronously, so the token is stored before the app starts and reads
        // it.
        crm.context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", "push-token-1").commit()
        signInBeforehand("customer@crm.test")
        launch()
        // Polls the server's device records until the saved token appears paired with the
        // customer's user id.
        waitFor("the device on the server") { crm.server.devices().values.contains(3L to "push-token-1") }
    }
}
