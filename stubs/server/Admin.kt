// Stand-in for the app's CRM server, for runs and tests here: the admin "native" modules
// (GET/POST/PATCH api/admin/native/{module}…) and admin/mobile/modules, computed from the
// in-memory data of Data.kt.
package stubs.crm

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class Row(val record: JSONObject, val date: LocalDate? = null, val status: String = "") {
    val values: JSONObject get() = record.getJSONObject("values")
    val text: String get() = (listOf(record.optString("title"), record.optString("summary")) +
        record.getJSONArray("details").let { d -> (0 until d.length()).map { d.getJSONObject(it).optString("value") } }).joinToString(" ").lowercase()
}

internal class Admin(private val db: Db, private val server: CrmServer) {
    private val statuses = listOf("Created", "Assigned", "In Process", "Hold", "Work Done", "Reopened", "Closed")
    private val priorities = listOf("low", "normal", "high", "urgent")
    private val types = listOf("breakdown", "maintenance", "repair", "inspection", "installation")

    private abstract inner class Module(val key: String, val title: String, val description: String, val group: String) {
        abstract fun rows(u: User): List<Row>
        open fun create(): JSONObject? = null
        open fun extra(): List<JSONObject> = emptyList()
        open fun filters(): List<JSONObject> = emptyList()
        open fun save(u: User, action: String, id: Long?, b: JSONObject): JSONObject = fail(404, "This action is not available.")
    }

    private val modules = listOf(Overview(), Tickets(), Calendar(), Renewals(), Projects(), Wings(), Lifts(), Invoices(), Inbox(), EmailTemplates()).associateBy { it.key }

    /** The company's modules, and one it has not bought (Products), which needs an upgrade. */
    fun modules(u: User) = array(modules.values.map { json("title" to it.title, "path" to "/admin/${it.key}", "group" to it.group, "description" to it.description, "upgrade_required" to false) } +
        json("title" to "Products", "path" to "/admin/products", "group" to "Inventory", "description" to "Parts, stock levels and reorder limits.", "upgrade_required" to true))

    fun route(c: Call, u: User): Reply {
        val p = c.path
        val m = modules[p[2]] ?: fail(404, "Unknown module.")
        fun id(s: String) = s.toLongOrNull() ?: fail(404, "Record not found.")
        return when {
            c.method == "GET" && p.size == 3 -> Reply(200, list(m, c, u))
            c.method == "GET" && p.size == 5 && p[3] == "lookup" -> Reply(200, lookup(p[4], c))
            c.method == "POST" && p.size == 4 && p[3] == "upload" -> upload(c)
            c.method == "POST" && p.size == 3 -> Reply(201, m.save(u, "create", null, c.body))
            c.method == "PATCH" && p.size == 4 -> Reply(200, m.save(u, "edit", id(p[3]), c.body))
            c.method == "POST" && p.size == 4 && p[3] in setOf("generate", "read-all") -> Reply(200, m.save(u, p[3], null, c.body))
            c.method == "POST" && p.size == 5 -> Reply(200, m.save(u, p[4], id(p[3]), c.body))
            else -> fail(404, "Not found.")
        }
    }

    private fun list(m: Module, c: Call, u: User): JSONObject {
        val from = parseDate(c.q("from"))
        val to = parseDate(c.q("to"))
        val search = c.q("search").trim().lowercase()
        val filters = c.url.queryParameterNames.filter { it !in setOf("page", "search", "from", "to", "status") }
            .associateWith { c.q(it) }.filterValues(String::isNotBlank)
        val rows = m.rows(u).filter { r ->
            (r.date == null || (from == null || !r.date.isBefore(from)) && (to == null || !r.date.isAfter(to))) &&
                (c.q("status").isBlank() || r.status.equals(c.q("status"), true)) &&
                (search.isEmpty() || search in r.text) &&
                filters.all { (k, v) -> !r.values.has(k) || r.values.opt(k).toString() == v }
        }
        return server.page(rows, c.q("page").toIntOrNull() ?: 1, 15) { it.record }.put("title", m.title)
            .put("create", m.create() ?: JSONObject.NULL).put("extra_actions", array(m.extra())).put("filters", array(m.filters()))
    }

    private fun lookup(name: String, c: Call): JSONObject {
        val project = c.q("project_id").toLongOrNull()
        val options = when (name) {
            "projects" -> db.projects.map { it.id to it.name }
            "wings" -> db.wings.filter { project == null || it.projectId == project }.map { it.id to "${it.name} · ${db.project(it.projectId)?.name}" }
            "lifts" -> db.lifts.filter { project == null || it.projectId == project }.map { it.id to liftLabel(it) }
            "customers", "employees" -> db.users.filter { it.role == name.dropLast(1) }.map { it.id to "${it.name} · ${it.email}" }
            else -> fail(404, "Unknown lookup.")
        }.filter { c.q("search").isBlank() || it.second.contains(c.q("search").trim(), true) }
        return server.page(options, c.q("page").toIntOrNull() ?: 1, 20) { json("value" to it.first.toString(), "label" to it.second) }
    }

    private fun upload(c: Call): Reply {
        val file = c.parts["file"]
        Check().rule(file != null && file.bytes.isNotEmpty(), "file", "The file field is required.")
            .rule(file == null || file.type in setOf("image/jpeg", "image/png", "image/webp"), "file", "Choose a JPG, PNG or WebP image.")
            .rule(file == null || file.bytes.size <= 2 * 1024 * 1024, "file", "Choose an image smaller than 2 MB.").done()
        val token = "upl_" + UUID.randomUUID().toString().replace("-", "")
        db.uploads[token] = Upload(file!!.type, file.bytes)
        return Reply(201, json("token" to token, "url" to "${server.url}/api/uploads/$token"))
    }

    // ---------------- builders ----------------

    private fun field(key: String, label: String, type: String = "text", required: Boolean = false, lookup: String? = null,
                      options: List<String> = emptyList(), default: Any? = null) =
        json("key" to key, "label" to label, "type" to type, "required" to required, "lookup" to lookup, "default" to default,
            "options" to array(options.map { json("value" to it, "label" to it.replaceFirstChar(Char::uppercase).replace('_', ' ')) }))
    private fun action(key: String, label: String, fields: List<JSONObject> = emptyList(), confirm: Boolean = false) =
        json("key" to key, "label" to label, "fields" to array(fields), "confirm" to confirm)
    private fun filter(key: String, label: String, options: List<Pair<Any, String>>) =
        json("key" to key, "label" to label, "options" to array(options.map { json("value" to it.first.toString(), "label" to it.second) }))
    private fun record(id: Long, title: String, summary: String, details: List<Pair<String, Any?>>, values: JSONObject = JSONObject(),
                       actions: List<JSONObject> = emptyList(), version: Int? = null, updatedAt: Instant? = null, image: String? = null) =
        json("id" to id, "title" to title, "summary" to summary, "values" to values, "actions" to array(actions),
            "details" to array(details.map { json("label" to it.first, "value" to (it.second?.toString()?.ifBlank { null } ?: "—")) }),
            "version" to version, "updated_at" to updatedAt?.toString(), "image" to image)

    private fun checkVersion(b: JSONObject, current: Int) {
        val sent = b.long("version") ?: return
        if (sent.toInt() != current) fail(409, "This record was changed by someone else. Reload it and try again.")
    }
    private fun <T> find(list: List<T>, id: Long?, idOf: (T) -> Long) = list.firstOrNull { idOf(it) == id } ?: fail(404, "Record not found.")
    private fun liftLabel(l: Lift) = listOfNotNull(l.code, db.project(l.projectId)?.name, db.wing(l.wingId)?.name).joinToString(" · ")
    private fun saved(message: String, vararg extra: Pair<String, Any?>) = json("message" to message, *extra)
    /** A readable time whose first 11 characters are the day ("16 Dec 2026 10:30"), as the app groups by. */
    private fun readable(t: Instant?) = t?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.ENGLISH))
    private fun staffAudience(vararg users: Long?) = db.admins().map { it.id } + users.filterNotNull()

    // ---------------- modules ----------------

    private inner class Overview : Module("overview", "Overview", "Your operation at a glance.", "Operations") {
        override fun rows(u: User): List<Row> {
            val today = LocalDate.now()
            val open = db.tickets.filter { it.status != "Closed" }
            val renewals = db.subscriptions.filter { it.status == "active" && !it.endDate.isBefore(today) && !it.endDate.isAfter(today.plusDays(30)) }
            return listOf(
                record(1, "Open tickets", open.size.toString(), statuses.dropLast(1).map { s -> s to open.count { it.status == s } }),
                record(2, "Work Done", db.tickets.count { it.status == "Work Done" }.toString(), listOf("Awaiting approval" to "Close to approve")),
                record(3, "Renewals in 30 days", renewals.size.toString(), renewals.map { s -> (db.lift(s.liftId)?.code ?: "") to "Ends ${s.endDate}" }),
                record(4, "Outstanding balance", money(db.invoices.sumOf { it.balance }), listOf("Unpaid invoices" to db.invoices.count { it.balance > 0 })),
            ).map { Row(it) }
        }
    }

    private open inner class Tickets(key: String = "tickets", title: String = "Tickets", description: String = "Assign, follow up and review service work.") :
        Module(key, title, description, "Maintenance") {
        private fun fields(edit: Boolean) = listOfNotNull(
            if (edit) null else field("lift_id", "Lift", "select", true, lookup = "lifts"),
            field("title", "Title", required = true), field("description", "Description", "textarea", true),
            field("type", "Type", "select", options = types, default = "breakdown"),
            field("priority", "Priority", "select", options = priorities, default = "normal"),
            if (edit) field("status", "Status", "select", true, options = statuses) else null,
            field("employee_id", "Technician", "select", lookup = "employees"), field("scheduled_at", "Scheduled at", "datetime"),
            if (edit) field("note", "Note", "textarea") else null)

        fun row(t: Ticket): Row {
            val lift = db.lift(t.liftId)
            val values = json("lift_id" to t.liftId.toString(), "lift_id__label" to lift?.let(::liftLabel), "title" to t.title,
                "description" to t.description, "type" to t.type, "priority" to t.priority, "status" to t.status,
                "employee_id" to t.employeeId?.toString(), "employee_id__label" to db.user(t.employeeId)?.name,
                "scheduled_at" to t.scheduledAt?.toString(), "note" to "", "staff_remark" to t.staffRemark,
                "project_id" to lift?.projectId?.toString())
            return Row(record(t.id, "${t.reference} · ${t.title}", "${t.status} · ${lift?.code.orEmpty()} · ${db.project(lift?.projectId)?.name.orEmpty()}",
                listOf("Reference" to t.reference, "Status" to t.status, "Priority" to t.priority, "Type" to t.type,
                    "Lift" to lift?.code, "Project" to db.project(lift?.projectId)?.name, "Customer" to db.user(db.ownerOf(t))?.name,
                    "Guest" to t.guestName, "Assigned To" to db.user(t.employeeId)?.name, "Scheduled At" to readable(t.scheduledAt),
                    "Created At" to t.createdAt, "Staff Remark" to t.staffRemark),
                values, listOf(action("edit", "Edit ticket", fields(true)), action("remark", "Add staff remark", listOf(field("staff_remark", "Staff remark", "textarea", true)))),
                t.version, t.updatedAt), date(t), t.status)
        }
        open fun date(t: Ticket): LocalDate? = t.createdAt.localDate()
        override fun rows(u: User) = db.tickets.sortedByDescending { it.id }.map(::row)
        override fun create(): JSONObject? = action("create", "New ticket", fields(false))
        override fun filters() = listOf(filter("priority", "Priority", priorities.map { it to it }),
            filter("employee_id", "Technician", db.users.filter { it.role == "employee" }.map { it.id to it.name }))

        override fun save(u: User, action: String, id: Long?, b: JSONObject): JSONObject {
            val t = if (action == "create") null else find(db.tickets, id) { it.id }
            val employee = b.long("employee_id")
            val scheduled = parseTime(b.str("scheduled_at"))
            if (t != null) checkVersion(b, t.version)
            if (action == "remark") {
                Check().rule(b.str("staff_remark").isNotBlank(), "staff_remark", "The staff remark field is required.").done()
                t!!.staffRemark = b.str("staff_remark"); t.version++; t.updatedAt = now()
                server.emit(db.audience(t), t.id)
                return saved("Remark saved.")
            }
            if (action != "create" && action != "edit") fail(404, "This action is not available.")
            Check().rule(t != null || db.lift(b.long("lift_id")) != null, "lift_id", "Select a valid lift.")
                .rule(b.str("title").isNotBlank(), "title", "The title field is required.")
                .rule(b.str("description").isNotBlank(), "description", "The description field is required.")
                .rule(b.str("priority").ifBlank { "normal" } in priorities, "priority", "The selected priority is invalid.")
                .rule(t == null || b.str("status") in statuses, "status", "The selected status is invalid.")
                .rule(employee == null || db.user(employee)?.role == "employee", "employee_id", "Select a valid technician.")
                .rule(b.str("scheduled_at").isBlank() || scheduled != null, "scheduled_at", "Enter a valid date and time.").done()
            val ticket = t ?: Ticket(db.id(), b.long("lift_id")!!, u.id, "", "", "", "").also {
                it.logs += Log(null, "Created", "Ticket created by the office", u.id); db.tickets += it
            }
            val previousEmployee = ticket.employeeId
            ticket.title = b.str("title"); ticket.description = b.str("description")
            ticket.type = b.str("type").ifBlank { "breakdown" }; ticket.priority = b.str("priority").ifBlank { "normal" }
            ticket.employeeId = employee; ticket.scheduledAt = scheduled
            var status = if (t == null) "Created" else b.str("status")
            if (employee != null && status in setOf("Created", "Reopened") && employee != previousEmployee) status = "Assigned"
            if (status != ticket.status) server.changeStatus(ticket, status, b.str("note"), u)
            else { ticket.version++; ticket.updatedAt = now() }
            if (employee != null && employee != previousEmployee)
                server.notifyUser(employee, "New job ${ticket.reference}", ticket.title, "ticket_assigned", ticket.id)
            server.emit(db.audience(ticket) + listOfNotNull(previousEmployee), ticket.id)
            return saved(if (t == null) "Ticket ${ticket.reference} created." else "Ticket updated.", "id" to ticket.id)
        }
    }

    private inner class Calendar : Tickets("calendar", "Calendar", "Your scheduled visits, organised by date.") {
        override fun date(t: Ticket) = t.scheduledAt?.localDate()
        override fun rows(u: User) = db.tickets.filter { it.scheduledAt != null }.sortedBy { it.scheduledAt }.map(::row)
        override fun create(): JSONObject? = null
    }

    private inner class Renewals : Module("renewals", "Renewals", "Upcoming expiries and renewal reminders.", "Maintenance") {
        override fun rows(u: User) = db.subscriptions.filter { it.status == "active" }.sortedBy { it.endDate }.map { s ->
            val lift = db.lift(s.liftId)
            Row(record(s.id, "${db.plan(s.planId)?.name} · ${lift?.code.orEmpty()}", "${db.user(s.customerId)?.name.orEmpty()} · ${db.project(lift?.projectId)?.name.orEmpty()}",
                listOf("End Date" to s.endDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)), "Customer" to db.user(s.customerId)?.name,
                    "Lift" to lift?.code, "Next Due" to s.nextDueDate)), s.endDate, s.status)
        }
    }

    private inner class EmailTemplates : Module("email-templates", "Email templates", "Create, preview and test branded emails.", "Communication") {
        private val fields = listOf(field("name", "Name", required = true), field("subject", "Subject", required = true),
            field("heading", "Heading"), field("body", "Body", "textarea", true), field("footer", "Footer"))
        override fun rows(u: User) = db.templates.sortedBy { it.name }.map { t ->
            Row(record(t.id, t.name, t.subject, listOf("Subject" to t.subject, "Heading" to t.heading, "Updated" to readable(t.updatedAt)),
                json("name" to t.name, "subject" to t.subject, "heading" to t.heading, "body" to t.body, "footer" to t.footer),
                listOf(action("edit", "Edit template", fields), action("preview", "Preview")), t.version, t.updatedAt))
        }
        override fun create() = action("create", "New template", fields)

        /** The stored template as HTML, its {{placeholders}} filled with the first customer's values. */
        private fun preview(t: EmailTemplate): String {
            val customer = db.users.first { it.role == "customer" }
            val values = mapOf("name" to customer.name, "email" to customer.email, "phone" to customer.phone,
                "project" to db.projects.firstOrNull { it.customerId == customer.id }?.name.orEmpty())
            fun fill(text: String) = esc(Regex("""\{\{\s*(\w+)\s*}}""").replace(text) { values[it.groupValues[1]] ?: it.value })
            return "<html><body><p><b>${fill(t.subject)}</b></p><h2>${fill(t.heading)}</h2><p>${fill(t.body)}</p><small>${fill(t.footer)}</small></body></html>"
        }

        override fun save(u: User, action: String, id: Long?, b: JSONObject): JSONObject {
            val t = if (action == "create") null else find(db.templates, id) { it.id }
            if (action == "preview") return saved("Preview ready.", "preview" to preview(t!!))
            if (action != "create" && action != "edit") fail(404, "This action is not available.")
            if (t != null) checkVersion(b, t.version)
            Check().rule(b.str("name").isNotBlank(), "name", "The name field is required.")
                .rule(b.str("subject").isNotBlank(), "subject", "The subject field is required.")
                .rule(b.str("body").isNotBlank(), "body", "The body field is required.").done()
            val template = t ?: EmailTemplate(db.id(), "", "", "", "", "").also { db.templates += it }
            template.name = b.str("name"); template.subject = b.str("subject"); template.heading = b.str("heading")
            template.body = b.str("body"); template.footer = b.str("footer")
            if (t != null) { template.version++; template.updatedAt = now() }
            server.emit(staffAudience())
            return saved(if (t == null) "Template created." else "Template updated.", "id" to template.id)
        }
    }

    private inner class Projects : Module("projects", "Projects", "Buildings, wings and lifts in one place.", "Assets") {
        private val fields = listOf(field("name", "Name", required = true), field("address", "Address", "textarea"),
            field("customer_id", "Customer", "select", true, lookup = "customers"), field("contact_person", "Contact person"),
            field("contact_phone", "Contact phone", "tel"), field("image", "Photo", "image"))
        override fun rows(u: User) = db.projects.sortedBy { it.name }.map { p ->
            Row(record(p.id, p.name, p.address, listOf("Address" to p.address, "Customer" to db.user(p.customerId)?.name,
                "Contact" to listOf(p.contactPerson, p.contactPhone).filter(String::isNotBlank).joinToString(" · "),
                "Wings" to db.wings.count { it.projectId == p.id }, "Lifts" to db.lifts.count { it.projectId == p.id }),
                json("name" to p.name, "address" to p.address, "customer_id" to p.customerId.toString(), "customer_id__label" to db.user(p.customerId)?.name,
                    "contact_person" to p.contactPerson, "contact_phone" to p.contactPhone, "image" to p.image),
                listOf(action("edit", "Edit project", fields)), p.version, p.updatedAt, p.image?.let { "${server.url}/api/uploads/$it" }))
        }
        override fun create() = action("create", "Add project", fields)
        override fun filters() = listOf(filter("customer_id", "Customer", db.users.filter { it.role == "customer" }.map { it.id to it.name }))
        override fun save(u: User, action: String, id: Long?, b: JSONObject): JSONObject {
            if (action != "create" && action != "edit") fail(404, "This action is not available.")
            val p = if (action == "edit") find(db.projects, id) { it.id }.also { checkVersion(b, it.version) } else null
            Check().rule(b.str("name").isNotBlank(), "name", "The name field is required.")
                .rule(db.user(b.long("customer_id"))?.role == "customer", "customer_id", "Select a valid customer.")
                .rule(b.str("image").isBlank() || b.str("image") in db.uploads, "image", "Upload the image again.").done()
            val project = p ?: Project(db.id(), "", "", 0, "", "").also { db.projects += it }
            val previousOwner = project.customerId
            project.name = b.str("name"); project.address = b.str("address"); project.customerId = b.long("customer_id")!!
            project.contactPerson = b.str("contact_person"); project.contactPhone = b.str("contact_phone")
            project.image = b.str("image").ifBlank { null }
            if (p != null) { project.version++; project.updatedAt = now() }
            server.emit(staffAudience(previousOwner, project.customerId))
            return saved(if (p == null) "Project created." else "Project updated.", "id" to project.id)
        }
    }

    private inner class Wings : Module("wings", "Wings", "Organise the wings within your project.", "Assets") {
        private val fields = listOf(field("project_id", "Project", "select", true, lookup = "projects"), field("name", "Name", required = true))
        override fun rows(u: User) = db.wings.sortedBy { it.name }.map { w ->
            Row(record(w.id, w.name, db.project(w.projectId)?.name.orEmpty(), listOf("Project" to db.project(w.projectId)?.name, "Lifts" to db.lifts.count { it.wingId == w.id }),
                json("project_id" to w.projectId.toString(), "project_id__label" to db.project(w.projectId)?.name, "name" to w.name),
                listOf(action("edit", "Edit wing", fields)), w.version, w.updatedAt))
        }
        override fun create() = action("create", "Add wing", fields)
        override fun save(u: User, action: String, id: Long?, b: JSONObject): JSONObject {
            if (action != "create" && action != "edit") fail(404, "This action is not available.")
            val w = if (action == "edit") find(db.wings, id) { it.id }.also { checkVersion(b, it.version) } else null
            Check().rule(db.project(b.long("project_id")) != null, "project_id", "Select a valid project.")
                .rule(b.str("name").isNotBlank(), "name", "The name field is required.").done()
            val wing = w ?: Wing(db.id(), 0, "").also { db.wings += it }
            wing.projectId = b.long("project_id")!!; wing.name = b.str("name")
            if (w != null) { wing.version++; wing.updatedAt = now() }
            server.emit(staffAudience(db.project(wing.projectId)?.customerId))
            return saved(if (w == null) "Wing created." else "Wing updated.", "id" to wing.id)
        }
    }

    private inner class Lifts : Module("lifts", "Lifts", "Equipment, service instructions and QR access.", "Assets") {
        private val fields = listOf(field("project_id", "Project", "select", true, lookup = "projects"),
            field("wing_id", "Wing", "select", lookup = "wings"), field("code", "Lift code", required = true),
            field("capacity", "Capacity"), field("remark", "Technician note", "textarea"),
            field("show_remark_to_technician", "Show note to technician", "boolean", default = false))
        override fun rows(u: User) = db.lifts.sortedBy { it.code }.map { l ->
            Row(record(l.id, l.code, listOfNotNull(db.project(l.projectId)?.name, db.wing(l.wingId)?.name).joinToString(" · "),
                listOf("Project" to db.project(l.projectId)?.name, "Wing" to (db.wing(l.wingId)?.name ?: "Main building"),
                    "Capacity" to l.capacity, "QR token" to l.qrToken, "Open tickets" to db.tickets.count { it.liftId == l.id && it.status != "Closed" }),
                json("project_id" to l.projectId.toString(), "project_id__label" to db.project(l.projectId)?.name,
                    "wing_id" to l.wingId?.toString(), "wing_id__label" to db.wing(l.wingId)?.name, "code" to l.code,
                    "capacity" to l.capacity, "remark" to l.remark, "show_remark_to_technician" to l.showRemark),
                listOf(action("edit", "Edit lift", fields), action("qr", "QR label")), l.version, l.updatedAt))
        }
        override fun create() = action("create", "Add lift", fields)
        override fun filters() = listOf(filter("project_id", "Project", db.projects.map { it.id to it.name }))
        private fun qr(l: Lift) = arrayOf("qr_png" to Base64.getEncoder().encodeToString(Png.qr("elevaters://qr/${l.qrToken}")),
            "qr_label" to liftLabel(l), "qr_token" to l.qrToken)
        override fun save(u: User, action: String, id: Long?, b: JSONObject): JSONObject {
            val l = if (action == "create") null else find(db.lifts, id) { it.id }
            if (action == "qr") return saved("QR label ready.", *qr(l!!))
            if (action != "create" && action != "edit") fail(404, "This action is not available.")
            if (l != null) checkVersion(b, l.version)
            val project = b.long("project_id")
            val wing = b.long("wing_id")
            Check().rule(db.project(project) != null, "project_id", "Select a valid project.")
                .rule(wing == null || db.wing(wing)?.projectId == project, "wing_id", "Select a wing of this project.")
                .rule(b.str("code").isNotBlank(), "code", "The lift code field is required.")
                .rule(db.lifts.none { it !== l && it.code.equals(b.str("code"), true) }, "code", "The lift code has already been taken.").done()
            val lift = l ?: Lift(db.id(), project!!, wing, b.str("code")).also { db.lifts += it }
            lift.projectId = project!!; lift.wingId = wing; lift.code = b.str("code")
            lift.capacity = b.str("capacity"); lift.remark = b.str("remark"); lift.showRemark = b.flag("show_remark_to_technician")
            if (l != null) { lift.version++; lift.updatedAt = now() }
            server.emit(staffAudience(db.project(project)?.customerId))
            return if (l == null) saved("Lift ${lift.code} created.", "id" to lift.id, *qr(lift)) else saved("Lift updated.", "id" to lift.id)
        }
    }

    private inner class Invoices : Module("invoices", "Invoices", "Track billed, paid and outstanding amounts.", "Finance") {
        private val editFields = listOf(field("description", "Description", "textarea", true), field("amount", "Amount", "number", true),
            field("due_date", "Due date", "date", true))
        override fun rows(u: User) = db.invoices.sortedByDescending { it.id }.map { i ->
            Row(record(i.id, i.number, "${db.user(i.customerId)?.name.orEmpty()} · ${money(i.balance)} due",
                listOf("Customer" to db.user(i.customerId)?.name, "Description" to i.description, "Amount" to money(i.amount),
                    "Paid" to money(i.paid), "Balance" to money(i.balance), "Status" to i.status, "Due Date" to i.dueDate, "Issued" to i.issuedAt),
                json("number" to i.number, "customer_id" to i.customerId.toString(), "customer_id__label" to db.user(i.customerId)?.name,
                    "description" to i.description, "amount" to i.amount, "due_date" to i.dueDate.toString(), "status" to i.status),
                listOf(action("edit", "Edit invoice", editFields)),
                i.version, i.updatedAt), i.issuedAt, i.status)
        }
        override fun create() = action("create", "New invoice", listOf(field("number", "Invoice number", required = true),
            field("customer_id", "Customer", "select", true, lookup = "customers")) + editFields)
        override fun extra() = listOf(action("generate", "Generate renewal invoices", listOf(field("due_date", "Due date", "date", true)), confirm = true))
        override fun filters() = listOf(filter("status", "Status", listOf("unpaid", "partially_paid", "overdue", "paid").map { it to it.replace('_', ' ') }),
            filter("customer_id", "Customer", db.users.filter { it.role == "customer" }.map { it.id to it.name }))

        override fun save(u: User, action: String, id: Long?, b: JSONObject): JSONObject {
            val due = parseDate(b.str("due_date"))
            val amount = b.double("amount")
            val i = if (action == "edit") find(db.invoices, id) { it.id }.also { checkVersion(b, it.version) } else null
            when (action) {
                "generate" -> {
                    Check().rule(due != null, "due_date", "Enter a valid due date.").done()
                    val soon = LocalDate.now().plusDays(30)
                    val made = db.subscriptions.filter { s -> s.status == "active" && !s.endDate.isAfter(soon) && db.invoices.none { it.subscriptionId == s.id && it.balance > 0 } }.map { s ->
                        Invoice(db.id(), "INV-${1000 + db.invoices.size + 1}", s.customerId, "${db.plan(s.planId)?.name} renewal - ${db.lift(s.liftId)?.code}",
                            db.plan(s.planId)?.price ?: 0.0, due!!).also { it.subscriptionId = s.id; db.invoices += it }
                    }
                    server.emit(staffAudience(*made.map { it.customerId }.toTypedArray()))
                    return saved("${made.size} invoice${if (made.size == 1) "" else "s"} generated.")
                }
                "create", "edit" -> {
                    Check().rule(i != null || b.str("number").isNotBlank(), "number", "The invoice number field is required.")
                        .rule(i != null || db.invoices.none { it.number.equals(b.str("number"), true) }, "number", "The invoice number has already been taken.")
                        .rule(i != null || db.user(b.long("customer_id"))?.role == "customer", "customer_id", "Select a valid customer.")
                        .rule(b.str("description").isNotBlank(), "description", "The description field is required.")
                        .rule(amount != null && amount > 0 && amount >= (i?.paid ?: 0.0), "amount", "Enter an amount greater than zero and not below what was paid.")
                        .rule(due != null, "due_date", "Enter a valid due date.").done()
                    val invoice = i ?: Invoice(db.id(), b.str("number"), b.long("customer_id")!!, "", 0.0, due!!).also { db.invoices += it }
                    invoice.description = b.str("description"); invoice.amount = amount!!; invoice.dueDate = due!!
                    if (i != null) { invoice.version++; invoice.updatedAt = now() }
                    server.emit(staffAudience(invoice.customerId))
                    return saved(if (i == null) "Invoice ${invoice.number} created." else "Invoice updated.", "id" to invoice.id)
                }
                else -> fail(404, "This action is not available.")
            }
        }
    }

    private inner class Inbox : Module("inbox", "Admin inbox", "Who changed what, and when.", "Communication") {
        override fun rows(u: User) = db.notices.filter { it.userId == u.id }.sortedByDescending { it.id }.map { n ->
            val state = if (n.readAt == null) "unread" else "read"
            Row(record(n.id, n.title, n.body, listOf("Event" to n.event.replace('_', ' '), "Ticket" to db.ticket(n.ticketId)?.reference,
                "Received" to n.createdAt, "Read At" to n.readAt), json("state" to state, "ticket_id" to n.ticketId?.toString()),
                if (n.readAt == null) listOf(action("read", "Mark read")) else emptyList()), n.createdAt.localDate(), state)
        }
        override fun extra() = listOf(action("read-all", "Mark all read", confirm = true))
        override fun filters() = listOf(filter("state", "Show", listOf("unread" to "Unread", "read" to "Read")))
        override fun save(u: User, action: String, id: Long?, b: JSONObject): JSONObject {
            val mine = db.notices.filter { it.userId == u.id && it.readAt == null }
            when (action) {
                "read-all" -> mine.forEach { it.readAt = now() }
                "read" -> db.notices.firstOrNull { it.id == id && it.userId == u.id }?.let { if (it.readAt == null) it.readAt = now() } ?: fail(404, "Record not found.")
                else -> fail(404, "This action is not available.")
            }
            server.emit(setOf(u.id))
            return saved(if (action == "read-all") "${mine.size} marked read." else "Marked read.")
        }
    }
}
