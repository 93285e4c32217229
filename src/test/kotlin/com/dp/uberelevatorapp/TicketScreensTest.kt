/*
 * Drives MainActivity under Robolectric against the server of CrmServerRule, reading both the
 * Compose tree and the activity's own view model. A test first uses signedIn to get a session or a
 * token, then launches the activity, waits for text to appear, clicks, and asserts on nodes or
 * state. Waiting matters because the screens fill in after loads that finish on their own time.
 */
package com.dp.uberelevatorapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.presentation.AppViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The screens of the QR deep link and the employee calendar, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class TicketScreensTest {
    private val crm = CrmServerRule()
    /**
     * An empty compose rule hosts no content of its own; it works on the composition of whatever
     * activity launch starts.
     */
    private val compose = createEmptyComposeRule()

    /**
     * crm is the outer rule, so its setup runs before the compose rule's setup and its teardown
     * runs after.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(crm).around(compose)

    /**
     * With a link, the intent carries ACTION_VIEW and the URI as its data, as a tapped deep link
     * would; without a link it is a plain launch.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(crm.context, MainActivity::class.java).apply { if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) } },
    )

    /** The activity's own view model (the one its composition uses). */
    private fun ActivityScenario<MainActivity>.model(): AppViewModel {
        // onActivity runs the block on the main thread and returns only after it, so model is set
        // before it is read. ViewModelProvider returns the instance the activity's store already
        // holds, not a new one.
        var model: AppViewModel? = null
        onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
        return model!!
    }

    /**
     * Polls until at least one node contains the text as a substring, and fails after timeout
     * milliseconds. fetchSemanticsNodes lets the condition simply be false while nothing matches,
     * instead of throwing.
     */
    private fun waitForText(text: String, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun qrDeepLinkOpensTheComposerForItsLiftOnceSignedIn() {
        // Signs in only to read lift 31's QR token, then logs out, so the link below meets a
        // signed-out app.
        val customer = signedIn("customer@crm.test")
        val token = customer.state.value.projects.flatMap { it.lifts }.first { it.id == 31L }.qrToken
        customer.send(AppIntent.Logout) { it.session == null }

        // The first wait is longer because it covers activity start. The deep link arrives while
        // signed out, and only after signing in through the form must the composer show lift 31
        // with the same token.
        launch("elevaters://qr/$token").use { scenario ->
            waitForText("Sign in →", 30_000)
            compose.onNodeWithText("Email address").performTextInput("customer@crm.test")
            compose.onNodeWithText("Password").performTextInput(PASSWORD)
            // performScrollTo comes first because the button may sit below the visible part of the
            // form.
            compose.onNodeWithText("Sign in →").performScrollTo().performClick()
            waitForText("How can we help?")
            val state = scenario.model().state.value
            assertTrue(state.composing)
            assertEquals(31L, state.selectedLift?.id)
            assertEquals(token, state.selectedLift?.qrToken)
        }
    }

    /**
     * The tall screen keeps the whole day's list in view, so each visit is composed and can be
     * found without scrolling.
     */
    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    fun calendarListsVisitsUnderTheirScheduledDay() {
        signedIn("employee@crm.test")
        launch().use {
            waitForText("Calendar", 30_000)
            // Matches Calendar by its tab role, since the same word can also appear elsewhere on
            // the screen.
            compose.onNode(hasText("Calendar") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            waitForText("Your schedule")
            compose.onNodeWithText("Day").performClick()
            // The day header is checked with the same pattern in the default locale, so the test
            // and the screen must agree on the date format.
            compose.onNodeWithText(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMM"))).assertExists()
            // Tickets 1, 2 and 4 are scheduled today; ticket 3 has no visit time.
            for (reference in listOf("EL-00001", "EL-00002", "EL-00004 · INCLUDED CARE")) compose.onNodeWithText(reference).assertExists()
            // This is a substring search, so any node that mentions EL-00003 fails the test.
            assertTrue(compose.onAllNodesWithText("EL-00003", substring = true).fetchSemanticsNodes().isEmpty())
            assertTrue(compose.onAllNodesWithText("No visits scheduled").fetchSemanticsNodes().isEmpty())

            // The arrow moves to the next day, which has no visits, so the empty message shows and
            // no reference starting EL-0000 remains.
            compose.onNodeWithText("→").performClick()
            compose.onNodeWithText(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("EEEE d MMM"))).assertExists()
            compose.onNodeWithText("No visits scheduled").assertExists()
            assertTrue(compose.onAllNodesWithText("EL-0000", substring = true).fetchSemanticsNodes().isEmpty())
        }
    }
}
