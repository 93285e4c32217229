/*
 * Drives NativeAdminViewModel end to end against the seeded server from CrmServerRule, building it
 * the way the admin screens do, and drives AppViewModel through signedIn for admin navigation.
 * model builds a view model for one module and waits for its first load. await pumps the main
 * looper until nothing is loading, saving or picking and a condition holds. Each test then
 * dispatches intents and reads NativeAdminState. Server data is sometimes changed through
 * repo.api.request behind the view model's back, so the tests check that Refresh or a new filter
 * picks the change up.
 */
package com.dp.uberelevatorapp

import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AdminAction
import com.dp.uberelevatorapp.domain.AdminField
import com.dp.uberelevatorapp.domain.AdminOption
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Change
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Choose
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Dates
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Dismiss
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Edit
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Filter
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Page
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Pick
import com.dp.uberelevatorapp.domain.NativeAdminIntent.PickerSearch
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Refresh
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Save
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Search
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Status
import com.dp.uberelevatorapp.domain.NativeAdminIntent.Upload
import com.dp.uberelevatorapp.domain.NativeAdminState
import com.dp.uberelevatorapp.domain.detail
import com.dp.uberelevatorapp.presentation.NativeAdminViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Admin jobs 43–49 through NativeAdminViewModel (as AdminHome and AdminWorkspace build it) and AppViewModel. */
@RunWith(AndroidJUnit4::class)
class AdminTest {
    @get:Rule
    val crm = CrmServerRule()

    private fun admin() = CrmRepository(crm.context).also { runBlocking { it.login("admin@crm.test", PASSWORD) } }

    /**
     * Each call signs in on a new repository unless one is passed; tests that must change the
     * session under the view model pass their own.
     */
    private fun model(module: String, filter: String = "", repo: CrmRepository = admin()) =
        NativeAdminViewModel(repo, module, filter, crm.context).also { vm -> vm.await { it.page != null || it.error != null } }

    /** Runs the main looper (moving its clock, so the 300 ms debounces fire) until the view model is idle and [until] holds. */
    private fun NativeAdminViewModel.await(until: (NativeAdminState) -> Boolean): NativeAdminState {
        // The limit is 15 seconds of real time; the looper clock moves separately, in 50 ms steps.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A state counts only when loading, saving and any picker load have all finished, so a
            // condition that was true mid-request is not taken as final.
            state.value.let { if (!it.loading && !it.saving && it.picker?.loading != true && until(it)) return it }
            Thread.sleep(10)
        }
        // fail throws, so error only exists to give the function a return value.
        fail("timed out; state: ${state.value.toString().take(300)}")
        error("unreachable")
    }

    /**
     * Only valid while an editor is open; it throws otherwise.
     */
    private fun NativeAdminState.values() = editor!!.values
    private fun field(key: String, type: String = "text", options: List<AdminOption> = emptyList()) =
        AdminField(key, key, type, false, options, null, null)

    @Test
    fun overviewMetricsMatchTheServersTicketsAndFollowARefresh() {
        val repo = admin()
        val overview = model("overview", repo = repo)
        fun metric(title: String) = overview.state.value.page!!.records.first { it.title == title }.summary
        val tickets = runBlocking { repo.tickets() }
        // Open means any status other than Closed, the same rule the overview uses.
        val open = tickets.count { it.status != "Closed" }
        assertEquals(open.toString(), metric("Open tickets"))
        assertEquals(tickets.count { it.status == "Work Done" }.toString(), metric("Work Done"))
        assertEquals("1", metric("Renewals in 30 days")) // the seeded AMC 51 ends in 20 days

        // The ticket is created straight through the API, so the view model only sees it after
        // Refresh.
        repo.api.request("admin/native/tickets", "POST", JSONObject().put("lift_id", 35).put("title", "Noisy doors").put("description", "Squeal"))
        overview.dispatch(Refresh)
        // The new count is one more than before, which proves Refresh reloaded the metrics.
        overview.await { metric("Open tickets") == (open + 1).toString() }
    }

    @Test
    fun openAdminPushesHistoryCloseAdminPopsCloseAllClearsAndNonAdminsAreRefused() {
        val app = signedIn("admin@crm.test")
        app.send(AppIntent.OpenAdmin("/admin/projects"))
        app.send(AppIntent.OpenAdmin("/admin/lifts?project_id=11"))
        var state = app.send(AppIntent.OpenAdmin("/admin/tickets"))
        assertEquals("/admin/tickets", state.adminPath)
        // The history holds the earlier paths oldest first and never the current one.
        assertEquals(listOf("/admin/projects", "/admin/lifts?project_id=11"), state.adminHistory)
        val revision = state.adminRevision
        state = app.send(AppIntent.CloseAdmin)
        assertEquals("/admin/lifts?project_id=11", state.adminPath)
        assertEquals(listOf("/admin/projects"), state.adminHistory)
        // Going back raises adminRevision, so the restored screen reloads rather than showing
        // stale data.
        assertTrue("CloseAdmin refreshes", state.adminRevision > revision)
        state = app.send(AppIntent.CloseAllAdmin)
        assertNull(state.adminPath)
        assertTrue(state.adminHistory.isEmpty())

        val customer = signedIn("customer@crm.test")
        state = customer.send(AppIntent.OpenAdmin("/admin/tickets"))
        // A customer gets the default message of a failed Kotlin require, and no admin path is
        // opened.
        assertEquals("Failed requirement.", state.error)
        assertNull(state.adminPath)
    }

    @Test
    fun listSearchStatusFilterDatesAndPagingEachReachTheServer() {
        val repo = admin()
        // With the six seeded tickets, ten more make 16, which at 15 per page gives two pages and
        // one record on page 2.
        repeat(10) { repo.api.request("admin/native/tickets", "POST", JSONObject().put("lift_id", 35).put("title", "Check $it").put("description", "Routine")) }
        val tickets = model("tickets", repo = repo)
        var page = tickets.state.value.page!!
        assertEquals(16, page.total)
        assertEquals(15, page.records.size)
        assertEquals(2, page.lastPage)
        tickets.dispatch(Page(2))
        page = tickets.await { it.page?.page == 2 }.page!!
        assertEquals(1, page.records.size)

        // The search ignores case and matches only ticket 2.
        tickets.dispatch(Search("DOOR sensor"))
        assertEquals(listOf(2L), tickets.await { it.page?.total == 1 }.page!!.records.map { it.id })
        // Each filter is cleared before the next one is set, so the expected ids come from one
        // filter at a time.
        tickets.dispatch(Search(""))
        tickets.dispatch(Status("Closed"))
        page = tickets.await { it.page?.records?.map { r -> r.id } == listOf(3L) }.page!!
        assertEquals("Closed", page.records[0].detail("Status"))
        tickets.dispatch(Status(""))
        tickets.dispatch(Filter("priority", "urgent"))
        tickets.await { it.page?.records?.map { r -> r.id } == listOf(1L) }
        tickets.dispatch(Filter("priority", ""))
        // No ticket falls in a range this far back, so total and records are both empty.
        tickets.dispatch(Dates("2000-01-01", "2000-01-31"))
        assertEquals(0, tickets.await { it.page?.total == 0 }.page!!.records.size)

        // The constructor filter (AdminWorkspace's "/admin/lifts?project_id=12") scopes every load.
        val lifts = model("lifts", "project_id=12", repo)
        // Only the lifts of project 12 come back.
        assertEquals(setOf(34L, 35L), lifts.state.value.page!!.records.map { it.id }.toSet())
    }

    @Test
    fun createsAProjectEditsItAndReportsAStaleVersion() {
        val projects = model("projects")
        // Opening the create action with a null row starts an empty editor.
        projects.dispatch(Edit(projects.state.value.page!!.create!!, null))
        projects.dispatch(Change("name", "Sunrise Towers"))
        projects.dispatch(Change("customer_id", "5"))
        projects.dispatch(Save)
        var state = projects.await { s -> s.page!!.records.any { it.title == "Sunrise Towers" } }
        assertEquals("Project created.", state.message)
        // A successful save closes the editor and reloads the list with the new row.
        assertNull(state.editor)

        val row = state.page!!.records.first { it.title == "Sunrise Towers" }
        val edit = row.actions.first { it.key == "edit" }
        projects.dispatch(Edit(edit, row))
        // The editor is filled from the row's values, with ids kept as strings.
        assertEquals("Sunrise Towers", projects.state.value.values().getString("name"))
        assertEquals("5", projects.state.value.values().getString("customer_id"))
        projects.dispatch(Change("name", "Sunrise Heights"))
        projects.dispatch(Save)
        state = projects.await { s -> s.page!!.records.any { it.title == "Sunrise Heights" } }
        assertEquals("Project updated.", state.message)

        // The old row still carries version 1, which the server has moved past.
        projects.dispatch(Edit(edit, row))
        projects.dispatch(Change("address", "Baner"))
        projects.dispatch(Save)
        state = projects.await { it.error != null }
        assertEquals("This record was changed by someone else. Reload it and try again.", state.error)
        // A stale-version error keeps the editor and its changes open, unlike a successful save.
        assertNotNull("the editor stays open", state.editor)
    }

    @Test
    fun editorPrefillsAndDependentResets() {
        val repo = admin()
        val lifts = model("lifts", "project_id=11", repo)
        lifts.dispatch(Edit(lifts.state.value.page!!.create!!, null))
        // The constructor filter project_id=11 fills that key in a new editor.
        assertEquals("11", lifts.state.value.values().getString("project_id"))
        // A boolean field starts as false, not as absent.
        assertEquals(false, lifts.state.value.values().get("show_remark_to_technician"))
        lifts.dispatch(Change("wing_id", "21"))
        lifts.dispatch(Change("wing_id__label", "A Wing"))
        // Changing the project resets wing_id to JSON null and removes its __label companion,
        // because the old wing may not belong to the new project.
        lifts.dispatch(Change("project_id", "12"))
        assertTrue(lifts.state.value.values().isNull("wing_id"))
        assertFalse(lifts.state.value.values().has("wing_id__label"))

        val invoices = model("invoices", repo = repo)
        invoices.dispatch(Edit(invoices.state.value.page!!.create!!, null))
        // Each new invoice number is INV- followed by eight uppercase hex digits.
        assertTrue(Regex("INV-[0-9A-F]{8}").matches(invoices.state.value.values().getString("number")))

        // Stock movements: product_id clears source_id; type clears the allocation keys, only in editors with product_id.
        val scoped = listOf("employee_id", "source_id", "ticket_id", "unit_cost")
        // A hand-built action on the lifts view model shows that these resets follow the field
        // keys, not the module.
        lifts.dispatch(Edit(AdminAction("create", "Record movement", (listOf("type", "product_id") + scoped).map { field(it) }, false), null))
        lifts.dispatch(Change("source_id", "4"))
        lifts.dispatch(Change("product_id", "2"))
        assertTrue(lifts.state.value.values().isNull("source_id"))
        scoped.forEach { lifts.dispatch(Change(it, "7")) }
        lifts.dispatch(Change("type", "issue"))
        // After all four keys were set to 7, a type change cleared every one of them.
        scoped.forEach { assertTrue(it, lifts.state.value.values().isNull(it)) }
        lifts.dispatch(Edit(AdminAction("create", "Other", listOf(field("type"), field("employee_id")), false), null))
        lifts.dispatch(Change("employee_id", "7"))
        lifts.dispatch(Change("type", "issue"))
        // Without a product_id field the type change leaves employee_id alone.
        assertEquals("7", lifts.state.value.values().getString("employee_id"))
    }

    @Test
    fun lookupPickerLoadsSearchesScopesChoosesAndMultiToggles() {
        val lifts = model("lifts")
        val create = lifts.state.value.page!!.create!!
        lifts.dispatch(Edit(create, null))
        // A lookup field's options load from the server after Pick, so the next line awaits them.
        lifts.dispatch(Pick(create.fields.first { it.key == "project_id" }))
        assertEquals(listOf("11", "12"), lifts.await { it.picker?.options?.isNotEmpty() == true }.picker!!.options.map { it.value })
        lifts.dispatch(PickerSearch("harbour"))
        val harbour = lifts.await { it.picker?.options?.size == 1 }.picker!!.options.single()
        // Choosing in a single picker closes it and stores both the value and a __label entry.
        lifts.dispatch(Choose(harbour))
        var state = lifts.state.value
        assertNull(state.picker)
        assertEquals("12", state.values().getString("project_id"))
        assertEquals("Harbour View Tower", state.values().getString("project_id__label"))
        // The wing lookup is scoped by the chosen project.
        lifts.dispatch(Pick(create.fields.first { it.key == "wing_id" }))
        // With project 12 chosen, the wing lookup offers only that project's wing.
        assertEquals(listOf("23"), lifts.await { it.picker?.options?.isNotEmpty() == true }.picker!!.options.map { it.value })

        val ravi = AdminOption("2", "Ravi")
        val asha = AdminOption("3", "Asha")
        val users = field("users", "multi", listOf(ravi, asha))
        lifts.dispatch(Edit(AdminAction("edit", "Access", listOf(users), false), null))
        // Inline options need no loading, so the picker is read at once without await.
        lifts.dispatch(Pick(users))
        assertEquals(listOf(ravi, asha), lifts.state.value.picker!!.options)
        lifts.dispatch(Choose(ravi))
        lifts.dispatch(Choose(asha))
        state = lifts.state.value
        assertEquals(JSONArray(listOf("2", "3")).toString(), state.values().getJSONArray("users").toString())
        // A multi field stores the chosen values in order, with a "N selected" label.
        assertEquals("2 selected", state.values().getString("users__label"))
        assertNotNull("a multi picker stays open", state.picker)
        lifts.dispatch(Choose(ravi))
        // Choosing a chosen option again removes it and updates the count.
        assertEquals(JSONArray(listOf("3")).toString(), lifts.state.value.values().getJSONArray("users").toString())
        assertEquals("1 selected", lifts.state.value.values().getString("users__label"))
    }

    @Test
    fun uploadStoresTheServerTokenAndRejectsOtherTypesAndLargeImages() {
        forgetFileProviderRoots()
        val projects = model("projects")
        projects.dispatch(Edit(projects.state.value.page!!.create!!, null))
        // FileProvider gives the type by extension; Robolectric serves the bytes (its file descriptors need JDK internals).
        fun uri(name: String, size: Int) = FileProvider.getUriForFile(crm.context, "com.dp.uberelevatorapp.files", File(crm.context.cacheDir, "qr-labels/$name"))
            .also { shadowOf(crm.context.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(ByteArray(size)) } }
        // The .txt type is rejected before the size is looked at.
        projects.dispatch(Upload("image", uri("notes.txt", 10)))
        assertEquals("Choose a JPG, PNG or WebP image.", projects.await { it.error != null }.error)
        // 2 MB here means 2,097,152 bytes; one byte more is refused.
        projects.dispatch(Upload("image", uri("huge.png", 2 * 1024 * 1024 + 1)))
        assertEquals("Choose an image smaller than 2 MB.", projects.await { it.error != null }.error)
        // Exactly 2,097,152 bytes is accepted, so the limit is inclusive.
        projects.dispatch(Upload("image", uri("photo.png", 2 * 1024 * 1024)))
        // A successful upload puts a server token starting with upl_ into the field.
        val uploaded = projects.await { it.values().optString("image").startsWith("upl_") || it.error != null }
        assertNull(uploaded.error)
        val token = uploaded.values().getString("image")

        projects.dispatch(Change("name", "Photo Court"))
        projects.dispatch(Change("customer_id", "3"))
        projects.dispatch(Save)
        val saved = projects.await { s -> s.page!!.records.any { it.title == "Photo Court" } }.page!!.records.first { it.title == "Photo Court" }
        // The saved image URL ends with the uploads path of that same token, so the token was
        // bound to the new project.
        assertTrue("the server accepted the token", saved.image.orEmpty().endsWith("/api/uploads/$token"))
    }

    @Test
    fun creatingALiftAnswersWithADecodableQrLabelThatDismissClears() {
        val lifts = model("lifts")
        lifts.dispatch(Edit(lifts.state.value.page!!.create!!, null))
        lifts.dispatch(Change("project_id", "11"))
        lifts.dispatch(Change("wing_id", "22"))
        lifts.dispatch(Change("code", "LV-B2"))
        lifts.dispatch(Save)
        // Waiting for an error too stops a failed save from hanging until the timeout.
        val state = lifts.await { it.qrImage != null || it.error != null }
        assertEquals("Lift LV-B2 created.", state.message)
        assertEquals("LV-B2 · Lakeview Residency · B Wing", state.qrLabel)
        // As AdminWorkspace decodes it for the dialog.
        val bytes = Base64.decode(state.qrImage!!.substringAfter(','), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertTrue(bitmap != null && bitmap.width > 0)
        // Dismiss clears both the QR image and the message.
        lifts.dispatch(Dismiss)
        assertNull(lifts.state.value.qrImage)
        assertNull(lifts.state.value.message)
    }

    @Test
    fun previewOfAnEditedEmailTemplateFillsACustomersValuesAndDismissClearsIt() {
        val templates = model("email-templates")
        val row = templates.state.value.page!!.records.first { it.title == "Welcome" }
        templates.dispatch(Edit(row.actions.first { it.key == "edit" }, row))
        // The placeholders are filled in by the server when the preview is made.
        templates.dispatch(Change("heading", "Hi {{name}} of {{project}}"))
        templates.dispatch(Save)
        templates.await { it.message == "Template updated." }
        // The preview action on the same row goes through Save like an edit, but answers with a
        // preview.
        templates.dispatch(Edit(row.actions.first { it.key == "preview" }, row))
        templates.dispatch(Save)
        val preview = templates.await { it.preview != null }.preview!!
        // The preview is the failure message, which shows what the server rendered.
        assertTrue(preview, "Hi Asha Rao of Lakeview Residency" in preview && "customer@crm.test" in preview)
        templates.dispatch(Dismiss)
        assertNull(templates.state.value.preview)
    }

    @Test
    fun forbiddenDropsThePageAndEditorAndUnauthorizedMarksExpired() {
        val repo = admin()
        val tickets = model("tickets", repo = repo)
        tickets.dispatch(Edit(tickets.state.value.page!!.create!!, null))
        // Signing in again as a customer changes the shared repository's session under the view
        // model, so its next load is forbidden.
        runBlocking { repo.login("customer@crm.test", PASSWORD) }
        // Changing the status forces that reload.
        tickets.dispatch(Status("Closed"))
        var state = tickets.await { it.error != null }
        assertEquals("This action is unauthorized.", state.error)
        assertNull(state.page)
        assertNull(state.editor)
        // Forbidden drops the page and editor but does not mark the session expired.
        assertFalse(state.expired)

        // A revoked token makes the next request unauthenticated, which sets expired.
        repo.session.save(JSONObject(repo.session.raw().toString()).put("token", "revoked"))
        tickets.dispatch(Refresh)
        state = tickets.await { it.expired }
        assertEquals("Unauthenticated.", state.error)
    }
}
