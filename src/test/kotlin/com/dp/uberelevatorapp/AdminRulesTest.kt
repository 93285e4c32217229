/*
 * Checks the rules the admin screens rest on, mostly by calling them directly with fixed inputs.
 * AdminPresentation's helpers get literal module names, keys and dates, and the adminPage parser
 * gets one hand-written JSON page that mixes full, bare and malformed entries. The last test runs
 * a whole save through NativeAdminViewModel against a MockWebServer. That server's queued answers
 * are taken strictly in order: a page for the first load, the save answer carrying a preview, then
 * another page for any later reload. The shared pageJson string feeds both the parser test and
 * that server.
 */
package com.dp.uberelevatorapp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AdminFilter
import com.dp.uberelevatorapp.domain.AdminOption
import com.dp.uberelevatorapp.domain.AdminPresentation
import com.dp.uberelevatorapp.domain.NativeAdminIntent
import com.dp.uberelevatorapp.domain.adminPage
import com.dp.uberelevatorapp.domain.detail
import com.dp.uberelevatorapp.presentation.NativeAdminViewModel
import java.time.Duration
import java.time.LocalDate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Rules the admin jobs rest on: AdminPresentation, NativeAdmin.kt parsing, and the save body/preview (49). */
@RunWith(AndroidJUnit4::class)
class AdminRulesTest {
    /**
     * The page mixes edge cases on purpose. The string "null" for image and lookup must parse to
     * null, and the "—" detail value must read back as empty. The bare string in data must be
     * skipped, so only ids 9 and 10 remain. Record 10's null version and empty updated_at must
     * become null. The page has no paging keys, yet it must still come out as page 1 of 1.
     */
    private val pageJson = """{"title":"Email templates","total":1,
        "data":[{"id":9,"title":"Welcome","summary":"First mail","image":"null","version":3,"updated_at":"2024-05-01T10:00:00Z",
          "details":[{"label":"Status","value":"active"},{"label":"Sent","value":"—"}],"values":{"content.subject":"Hi"},
          "actions":[{"key":"preview","label":"Preview","confirm":true,"fields":[
            {"key":"content.subject","label":"Subject","type":"text","required":true,"default":null},
            {"key":"content.body","label":"Body","type":"textarea","lookup":"null"},
            {"key":"meta.tags.main","label":"Tag","type":"select","lookup":"tags","default":"x","options":[{"value":"a","label":"A"}]}]}]},
          "not an object",{"id":10,"version":null,"updated_at":""}],
        "create":{"key":"create","label":"New template"},"extra_actions":[{"key":"read-all","label":"Mark all read"}],
        "filters":[{"key":"state","label":"Show","options":[{"value":"unread","label":"Unread"}]}],
        "performance":[{"id":2,"title":"Ravi Kumar","details":[{"label":"Closed","value":"3"}]}],"performance_total":4}"""

    @Test
    fun statusOptionsPerModule() {
        // Tickets and calendar share this seven-status list in this order, so a change to the
        // ticket statuses changes both modules.
        val ticketStatuses = listOf("Created", "Assigned", "In Process", "Hold", "Work Done", "Reopened", "Closed")
        assertEquals(ticketStatuses, AdminPresentation.statusOptions("tickets"))
        assertEquals(ticketStatuses, AdminPresentation.statusOptions("calendar"))
        assertEquals(listOf("active", "expired", "cancelled"), AdminPresentation.statusOptions("subscriptions"))
        assertEquals(listOf("pending", "approved", "rejected"), AdminPresentation.statusOptions("referrals"))
        // A module with no status list gets an empty list rather than an error, so callers can
        // hide the status filter by checking isEmpty.
        assertTrue(AdminPresentation.statusOptions("invoices").isEmpty())
    }

    @Test
    fun dateRangeAndShiftRange() {
        // The start day is kept as given and only the end moves; the offset picks the span length.
        val day = LocalDate.parse("2024-01-31")
        // Offset 0 ends six days after the start, a seven-day span counted inclusively.
        assertEquals("2024-01-31" to "2024-02-06", AdminPresentation.dateRange(day, 0))
        // Offset 1 ends 28 days later, which is 29 days inclusive.
        assertEquals("2024-01-31" to "2024-02-28", AdminPresentation.dateRange(day, 1))
        // Offset 2 ends 89 days later, which is 90 days inclusive; crossing February in a leap
        // year is part of what this checks.
        assertEquals("2024-01-31" to "2024-04-29", AdminPresentation.dateRange(day, 2))
        // Whole months move by months and end on the new month's last day.
        assertEquals("2024-02-01" to "2024-02-29", AdminPresentation.shiftRange("2024-01-01", "2024-01-31", 1))
        // A negative step moves a whole month back across a year boundary and still ends on that
        // month's last day.
        assertEquals("2023-12-01" to "2023-12-31", AdminPresentation.shiftRange("2024-01-01", "2024-01-31", -1))
        // A three-month range moves by three months: the result starts on the first of the
        // following month and ends on the last day of the third month after that.
        assertEquals("2024-04-01" to "2024-06-30", AdminPresentation.shiftRange("2024-01-01", "2024-03-31", 1))
        // Other ranges move by their inclusive day count.
        assertEquals("2024-03-11" to "2024-03-17", AdminPresentation.shiftRange("2024-03-04", "2024-03-10", 1))
        // A one-day range counts as one day, so a step of -1 moves it back exactly one day.
        assertEquals("2024-03-03" to "2024-03-03", AdminPresentation.shiftRange("2024-03-04", "2024-03-04", -1))
    }

    @Test
    fun stockMovementFieldsShowByType() {
        // quantity is in every list, so it shows for every movement type.
        val keys = listOf("unit_cost", "employee_id", "ticket_id", "source_id", "quantity")
        // The second argument is fixed to true here; the rule it turns on is checked by the final
        // assertion.
        fun visible(type: String) = keys.filter { AdminPresentation.fieldVisible(it, true, type) }
        // receipt keeps unit_cost and hides the allocation keys.
        assertEquals(listOf("unit_cost", "quantity"), visible("receipt"))
        assertEquals(listOf("employee_id", "quantity"), visible("issue"))
        // use is the only type that shows two allocation keys, ticket_id and source_id.
        assertEquals(listOf("ticket_id", "source_id", "quantity"), visible("use"))
        assertEquals(listOf("source_id", "quantity"), visible("return"))
        // With false as the second argument every key is visible whatever the type, so the type
        // filtering applies only when it is true.
        assertTrue(keys.all { AdminPresentation.fieldVisible(it, false, "issue") })
    }

    @Test
    fun labelsAndGroups() {
        // The "(leave blank to keep)" hint is stripped only when it ends the label; the next
        // assertion shows that text after it keeps the hint.
        assertEquals("Password", AdminPresentation.label("password", "Password (leave blank to keep)"))
        assertEquals("Key (leave blank to keep) now", AdminPresentation.label("key", "Key (leave blank to keep) now"))
        // Some keys get a fixed label that replaces whatever the server sent, as with users and
        // show_remark_to_technician.
        assertEquals("Additional project users", AdminPresentation.label("users", "Users"))
        assertEquals("Show note to technician", AdminPresentation.label("show_remark_to_technician", "Show"))

        // The group depends on the module as well as the key: user.name falls under Personal
        // details for employees but under Service rules for settings.
        assertEquals("Account access", AdminPresentation.group("customers", "user.password"))
        assertEquals("Personal details", AdminPresentation.group("employees", "user.name"))
        assertEquals("Service rules", AdminPresentation.group("settings", "user.name"))
        assertEquals("Company", AdminPresentation.group("settings", "whatsapp_phone"))
        assertEquals("Emergency WhatsApp", AdminPresentation.group("settings", "emergency_whatsapp"))
        assertEquals("Email · SMTP", AdminPresentation.group("settings", "smtp_host"))
        assertEquals("Legal", AdminPresentation.group("settings", "privacy"))
        assertEquals("App access", AdminPresentation.group("settings", "min_app_version"))
        assertEquals("Property", AdminPresentation.group("lifts", "wing_id"))
        assertEquals("Allocation", AdminPresentation.group("stock-movements", "source_id"))
        // audit-log puts every key in Details.
        assertEquals("Details", AdminPresentation.group("audit-log", "anything"))
        // Module gives a title, an empty middle value and the Admin group for this module.
        assertEquals(AdminPresentation.Module("Audit log", "", "Admin"), AdminPresentation.module("audit-log"))
    }

    @Test
    fun adminPageParsesNestedRecordsActionsFieldsAndOptions() {
        // The keys are read as they are; page and lastPage come out as 1 even though the JSON has
        // no paging keys.
        val page = JSONObject(pageJson).adminPage()
        assertEquals("Email templates", page.title)
        assertEquals(1 to 1, page.page to page.lastPage)
        assertEquals(listOf(9L, 10L), page.records.map { it.id })
        val record = page.records[0]
        assertEquals(listOf("Status" to "active", "Sent" to "—"), record.details)
        // detail finds a label regardless of case.
        assertEquals("active", record.detail("STATUS"))
        // A detail whose value is "—" reads back as an empty string, while details keeps the raw
        // pair.
        assertEquals("", record.detail("Sent"))
        assertEquals("Hi", record.values.getString("content.subject"))
        assertEquals(3, record.version)
        assertEquals("2024-05-01T10:00:00Z", record.updatedAt)
        // The literal string "null" for image is treated as missing, like a JSON null.
        assertNull(record.image)
        val action = record.actions.single()
        assertTrue(action.confirm)
        // Destructuring takes the first three fields in server order.
        val (subject, body, tag) = action.fields
        assertTrue(subject.required)
        assertNull(subject.default)
        // A lookup of the string "null" also becomes null, while a real lookup name is kept.
        assertNull(body.lookup)
        assertEquals("tags", tag.lookup)
        assertEquals("x", tag.default)
        assertEquals(listOf(AdminOption("a", "A")), tag.options)
        val bare = page.records[1]
        assertNull(bare.version)
        assertNull(bare.updatedAt)
        // A record without values gets an empty JSONObject, never null, so editors can read it
        // unguarded.
        assertEquals(0, bare.values.length())
        assertEquals("create", page.create!!.key)
        // create with no fields parses to an empty field list.
        assertTrue(page.create!!.fields.isEmpty())
        assertEquals(listOf("read-all"), page.extraActions.map { it.key })
        assertEquals(listOf(AdminFilter("state", "Show", listOf(AdminOption("unread", "Unread")))), page.filters)
        assertEquals("Ravi Kumar" to listOf("Closed" to "3"), page.performance.single().let { it.title to it.details })
        assertEquals(4, page.performanceTotal)
        // A record without an id is not skipped: the whole parse throws a JSONException.
        assertThrows(JSONException::class.java) { JSONObject("""{"data":[{"title":"no id"}]}""").adminPage() }
        // A field without a type also fails the whole page, so type is required where key and
        // label are not enough.
        assertThrows(JSONException::class.java) { JSONObject("""{"create":{"fields":[{"key":"k","label":"L"}]}}""").adminPage() }
    }

    @Test
    fun saveNestsDottedKeysAndAPreviewShowsUntilDismissed() {
        // The server stand-in has no action answering with a preview, so a scripted server answers here.
        val server = MockWebServer()
        // The answers are used in order: the first load, the save, and then the reload that may
        // follow a save.
        server.enqueue(MockResponse().setBody(pageJson))
        server.enqueue(MockResponse().setBody("""{"message":"Preview ready","preview":"<h1>Hello</h1>"}"""))
        server.enqueue(MockResponse().setBody(pageJson))
        server.start()
        // The repository reads crm.baseUrl, so it must be set before CrmRepository is built; the
        // finally block clears it so other tests are not pointed at this server.
        System.setProperty("crm.baseUrl", server.url("/").toString())
        try {
            val repo = CrmRepository(ApplicationProvider.getApplicationContext())
            // A signed-in admin session is saved before the view model exists, because the view
            // model loads its page as soon as it is constructed.
            repo.session.save(JSONObject("""{"token":"t","user":{"id":1,"name":"Priya","role":"admin","roles":["admin"]}}"""))
            val vm = NativeAdminViewModel(repo, "email-templates", "", ApplicationProvider.getApplicationContext())
            fun await(until: () -> Boolean) {
                val end = System.currentTimeMillis() + 10_000
                // Each round advances Robolectric's main looper by 50 ms so posted work runs, then
                // sleeps briefly so network threads can move; after 10 seconds it stops.
                while (!until() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
                // The state goes into the failure message, which shows where the flow stalled.
                assertTrue("state: ${vm.state.value}", until())
            }
            await { vm.state.value.page != null }
            val row = vm.state.value.page!!.records[0]
            // actions[0] is the preview action; opening it with the row fills the editor from the
            // row's values.
            vm.dispatch(NativeAdminIntent.Edit(row.actions[0], row))
            vm.dispatch(NativeAdminIntent.Change("content.subject", "Hello"))
            vm.dispatch(NativeAdminIntent.Change("content.body", "Welcome aboard"))
            // The request id is read before Save so the test can check that the same id reaches
            // the server.
            val requestId = vm.state.value.editor!!.requestId
            vm.dispatch(NativeAdminIntent.Save)
            // Both conditions are needed, because preview may be set before loading goes false.
            await { vm.state.value.preview != null && !vm.state.value.loading }
            assertEquals("Preview ready", vm.state.value.message)
            assertEquals("<h1>Hello</h1>", vm.state.value.preview)
            assertNull(vm.state.value.qrImage)

            // The first recorded request is the initial page load and is skipped.
            server.takeRequest()
            val save = server.takeRequest()
            assertEquals("POST", save.method)
            // The path is built from the module, the record id (9) and the action key.
            assertEquals("/api/admin/native/email-templates/9/preview", save.path)
            val sentBody = JSONObject(save.body.readUtf8())
            assertEquals(requestId, sentBody.getString("client_request_id"))
            assertEquals("Hello", sentBody.getJSONObject("content").getString("subject"))
            assertEquals("Welcome aboard", sentBody.getJSONObject("content").getString("body"))
            // meta.tags.main splits only at its first dot, giving meta → "tags.main". The tag
            // field was never changed, so its default "x" is sent.
            assertEquals("x", sentBody.getJSONObject("meta").getString("tags.main"))
            // Dotted keys are only sent nested, never also flat.
            assertFalse(sentBody.has("content.subject"))
            // version and updated_at are copied from the edited row so the server can detect a
            // stale edit.
            assertEquals(3, sentBody.getInt("version"))
            assertEquals("2024-05-01T10:00:00Z", sentBody.getString("updated_at"))

            // Dismiss works without a server call, so the state is checked at once without
            // awaiting.
            vm.dispatch(NativeAdminIntent.Dismiss)
            assertNull(vm.state.value.preview)
            assertNull(vm.state.value.message)
        } finally {
            // Shutdown and clearing the property run even when an assertion fails, so neither
            // leaks into later tests.
            server.shutdown()
            System.clearProperty("crm.baseUrl")
        }
    }
}
