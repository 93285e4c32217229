/*
 * Renders the real admin composables in a blank ComponentActivity against the seeded server from
 * CrmServerRule, and checks both what they show and which AppIntents they emit. show launches the
 * activity with the given content, every intent is recorded in sent, and waitFor polls the
 * semantics tree until a text appears. The RuleChain wraps the compose rule in the server rule, so
 * the server is up before any content is composed. The very tall window qualifier gives long
 * screens room to lay out more of their content without scrolling.
 */
package com.dp.uberelevatorapp

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AdminModule
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.ui.AdminHome
import com.dp.uberelevatorapp.ui.AdminModules
import com.dp.uberelevatorapp.ui.AdminWorkspace
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The admin screens themselves: AdminHome (job 43), AdminModules (44) and the lift QR dialog of AdminWorkspace (48). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class AdminScreenTest {
    private val crm = CrmServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(crm).around(compose)

    /**
     * Every callback in these tests appends here, so assertions compare the exact order of
     * intents.
     */
    private val sent = mutableListOf<AppIntent>()
    /**
     * Kept so closeActivity can close whatever show launched, including after a failure.
     */
    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After
    fun closeActivity() { scenario?.close() }

    /**
     * Each call builds a new repository and signs in synchronously, so the session is ready before
     * any composable reads it.
     */
    private fun admin() = CrmRepository(crm.context).also { runBlocking { it.login("admin@crm.test", PASSWORD) } }

    private fun show(content: @Composable () -> Unit) {
        // ActivityScenario can only launch an activity the package manager knows, so the test
        // app's bare ComponentActivity is registered first.
        shadowOf(crm.context.packageManager).addActivityIfNotPresent(ComponentName(crm.context, ComponentActivity::class.java))
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun adminHomeShowsLiveMetricsOpensQuickActionsAndLogsOutWhenExpired() {
        val repo = admin()
        val tickets = runBlocking { repo.tickets() }
        var state by mutableStateOf(AppState(session = repo.session.user(), adminModules = runBlocking { repo.adminModules() }, tickets = tickets))
        show { AdminHome(state, { sent += it }, repo) }
        waitFor("open tickets")
        // The metrics show "—" until loaded, so this waits until every placeholder has been
        // replaced.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("—").fetchSemanticsNodes().isEmpty() }
        // The open count is derived from the same ticket list the server returns, counting every
        // status except Closed.
        compose.onNodeWithText(tickets.count { it.status != "Closed" }.toString()).assertExists()
        // Work Done and Renewals in 30 days are both 1 in the seed.
        assertEquals(2, compose.onAllNodesWithText("1").fetchSemanticsNodes().size)
        compose.onNodeWithText("New ticket").performClick()
        compose.onNodeWithText("+ Add ticket").performClick()
        compose.onNodeWithText("Browse all modules").performClick()
        compose.waitForIdle()
        // The two quick actions open admin paths, one with create=1, and Browse all modules
        // navigates instead.
        assertEquals(listOf(AppIntent.OpenAdmin("/admin/tickets?create=1"), AppIntent.OpenAdmin("/admin/tickets"), AppIntent.Navigate(Destination.Admin)), sent)

        // The token is no longer valid; the next reload (a new adminRevision) gets 401 and AdminHome logs out.
        repo.session.save(JSONObject(repo.session.raw().toString()).put("token", "revoked"))
        // Replacing state recomposes AdminHome with the new revision.
        state = state.copy(adminRevision = state.adminRevision + 1)
        waitFor("Unauthenticated.")
        // Fetching nodes lets the main looper run while waiting.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() && AppIntent.Logout in sent }
    }

    @Test
    fun moduleSearchMatchesTitleDescriptionOrGroupIgnoringCase() {
        // Upgrades is added locally with group System, next to the server's modules.
        val modules = runBlocking { admin().adminModules() } + AdminModule("Upgrades", "/admin/upgrades", "System", "Unlock more modules.")
        show { AdminModules(AppState(adminModules = modules), { sent += it }) }
        waitFor("All modules")
        val search = compose.onNode(hasSetTextAction())
        // Each module title, plus the empty-result message, must be shown exactly when it is in
        // titles.
        fun shown(vararg titles: String) = (modules.map { it.title } + "No modules match your search.").forEach {
            compose.waitForIdle()
            assertEquals(it, it in titles, compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty())
        }
        // ASSETS finds modules by their group, ignoring case.
        search.performTextInput("ASSETS")
        shown("Projects", "Wings", "Lifts")
        search.performTextClearance()
        // This phrase appears only in the Lifts description.
        search.performTextInput("qr access")
        shown("Lifts")
        search.performTextClearance()
        // A title prefix is enough to match.
        search.performTextInput("Invo")
        shown("Invoices")
        search.performTextClearance()
        // With no match, only the empty message is shown.
        search.performTextInput("escalator")
        shown("No modules match your search.")
        search.performTextClearance()
        // The search is cleared first so every module is on screen to click.
        compose.onNodeWithText("Lifts").performClick()
        compose.onNodeWithText("Upgrades").performClick()
        // Products is a module the server marks upgrade_required.
        compose.onNodeWithText("Products").performClick()
        compose.waitForIdle()
        // Lifts opens its admin path, while both Upgrades and the upgrade_required module send the
        // user Home instead of opening admin.
        assertEquals(listOf(AppIntent.OpenAdmin("/admin/lifts"), AppIntent.Navigate(Destination.Home), AppIntent.Navigate(Destination.Home)), sent)
    }

    @Test
    fun calendarVisitsOfOneDayShareOneDayHeader() {
        val repo = admin()
        show { AdminWorkspace(AppState(session = repo.session.user(), adminPath = "/admin/calendar"), { sent += it }, repo) }
        waitFor("EL-00001")
        // Locale.ENGLISH keeps the month abbreviation fixed whatever the machine's locale, so the
        // header text matches.
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH))
        // Exactly one node with today's date proves the day's visits are grouped under one header.
        assertEquals(1, compose.onAllNodesWithText(today).fetchSemanticsNodes().size)
    }

    @Test
    fun liftQrLabelIsSharedAsAPngThroughAChooser() {
        forgetFileProviderRoots()
        val repo = admin()
        show { AdminWorkspace(AppState(session = repo.session.user(), adminPath = "/admin/lifts"), { sent += it }, repo) }
        waitFor("LV-A1")
        compose.onNodeWithText("LV-A1").performClick()
        waitFor("QR label")
        compose.onNodeWithText("QR label").performClick()
        // onNode fails when more than one node matches, so hasClickAction narrows the match to the
        // clickable "QR label".
        compose.onNode(hasText("QR label") and hasClickAction()).performClick()
        waitFor("Share")
        compose.onNodeWithText("LV-A1 · Lakeview Residency · A Wing").assertExists()
        compose.onNodeWithText("Share").performClick()
        compose.waitForIdle()

        // Share starts the chooser on the application context, which Robolectric records as the
        // next started activity.
        val chooser = shadowOf(crm.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share lift QR", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The untyped getParcelableExtra is used and its deprecation warning is suppressed.
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        assertEquals("LV-A1 · Lakeview Residency · A Wing", share.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION") val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority must match the FileProvider the app declares, or the receiving app cannot
        // open the stream.
        assertEquals("com.dp.uberelevatorapp.files", uri.authority)
        val files = File(crm.context.cacheDir, "qr-labels").listFiles().orEmpty()
        // Exactly one non-empty PNG must be in the cache folder, named lift- plus a 36-character
        // UUID; the file list is the failure message.
        assertTrue(files.joinToString(), files.size == 1 && Regex("lift-[0-9a-f-]{36}\\.png").matches(files[0].name) && files[0].length() > 0)
        // The shared URI must point at that same file.
        assertEquals(files[0].name, uri.lastPathSegment)
        assertTrue("no error reported", sent.none { it is AppIntent.ReportError })
    }
}
