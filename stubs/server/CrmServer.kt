// Stand-in for the app's CRM server, for runs and tests here: HTTP routing, session, app endpoints
// and the realtime WebSocket, on MockWebServer with a custom Dispatcher. State lives in memory
// (a fresh seed per CrmServer instance) and every answer is computed from it.
//
// Seeded accounts (password for all: password123!):
//   admin@crm.test     Priya Menon  (admin; sees every ticket and the admin modules)
//   employee@crm.test  Ravi Kumar   (employee; assigned tickets 1 Assigned and 2 In Process, both scheduled
//                                    today, 3 Closed, 4 Work Done)
//   customer@crm.test  Asha Rao     (customer; project 11 "Lakeview Residency" with lifts 31-33, AMC 51 on
//                                    lift 31, invoices 71 paid and 72 with a balance, 650 points)
//   guest@crm.test     Vikram Shah  (guest; ticket 6 on lift 33)
//   other@crm.test     Neha Joshi   (customer; project 12 "Harbour View Tower" with lifts 34-35, ticket 5, invoice 73)
// A customer sees the tickets on its projects' lifts and those it raised; an employee those assigned to it;
// a guest those it raised; an admin all. Lift QR tokens are random UUIDs (read them from projects/mine or
// admin/native/lifts). Promotions 81 (banner, image) and 82 (offer).
//
// Start: java -cp <test classpath> stubs.crm.CrmServerKt [port]   (default 8080); prints the base URL.
package stubs.crm

import java.io.Closeable
import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

fun main(args: Array<String>) {
    val server = CrmServer()
    server.start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println(server.url)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}

/** An answer: JSON by default, or raw bytes (images, media, HTML). */
class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json") {
    constructor(status: Int, body: Any) : this(status, body.toString().toByteArray())
}

/** Thrown to answer early with an error (a JSON text, so the order of the errors is kept). */
class Http(val status: Int, val text: String) : RuntimeException(text)

fun fail(status: Int, message: String): Nothing = throw Http(status, json("message" to message).toString())
fun invalid(errors: Map<String, String>): Nothing = throw Http(422, "{\"message\":${JSONObject.quote(errors.values.first())},\"errors\":{" +
    errors.entries.joinToString(",") { (k, v) -> "${JSONObject.quote(k)}:[${JSONObject.quote(v)}]" } + "}}")

/** Collects validation errors (first per field) and answers 422 in the shape ApiClient reads. */
class Check {
    private val errors = linkedMapOf<String, String>()
    fun rule(ok: Boolean, field: String, message: String) = apply { if (!ok && field !in errors) errors[field] = message }
    fun done() { if (errors.isNotEmpty()) invalid(errors) }
}

class Part(val fileName: String?, val type: String, val bytes: ByteArray) { val text get() = String(bytes) }

class Call(val raw: RecordedRequest, val url: HttpUrl, val user: User?) {
    val method: String = raw.method.orEmpty()
    val path = url.pathSegments.drop(1).filter(String::isNotEmpty)
    var args: List<String> = emptyList()
    private val type = raw.getHeader("Content-Type").orEmpty()
    val parts: Map<String, Part> by lazy {
        if (!type.startsWith("multipart/")) emptyMap() else buildMap {
            MultipartReader(raw.body.clone(), type.substringAfter("boundary=").substringBefore(';').trim('"')).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                    put(name, Part(Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                        part.headers["Content-Type"] ?: "text/plain", part.body.readByteArray()))
                }
            }
        }
    }
    val body: JSONObject by lazy {
        if (type.startsWith("multipart/")) JSONObject().apply { parts.forEach { (k, v) -> if (v.fileName == null) put(k, v.text) } }
        else raw.body.clone().readUtf8().trim().let { text ->
            if (text.isEmpty()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { fail(400, "The request body is not valid JSON.") }
        }
    }
    fun q(name: String) = url.queryParameter(name).orEmpty()
    fun me(): User = user ?: fail(401, "Unauthenticated.")
    fun arg(i: Int): Long = args[i].toLongOrNull() ?: fail(404, "Not found.")

    /** Matches method and path; "*" captures one segment into [args]. */
    fun at(method: String, pattern: String): Boolean {
        val want = pattern.split('/')
        if (method != this.method || want.size != path.size) return false
        if (want.indices.any { want[it] != "*" && want[it] != path[it] }) return false
        args = want.indices.filter { want[it] == "*" }.map { path[it] }
        return true
    }
}

class CrmServer : Closeable {
    private val server = MockWebServer()
    private val db = Db()
    private val admin = Admin(db, this)
    private val sockets = mutableListOf<Socket>()
    private val publicPaths = setOf("auth/login", "auth/guest")

    val port: Int get() = server.port
    val url: String get() = "http://127.0.0.1:${server.port}"
    val realtimeUrl: String get() = "ws://127.0.0.1:${server.port}/realtime"
    /** app/config's min_app_version (tests set it to reach the app's update gate). */
    @Volatile var minAppVersion = 1
    /** Registered devices: device id to (user id, push token). */
    fun devices(): Map<String, Pair<Long, String>> = synchronized(db) { db.devices.toMap() }

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    override fun close() {
        synchronized(db) { sockets.toList().forEach { it.ws?.close(1001, "Server stopped") }; sockets.clear() }
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request for takeRequest(); nothing here reads them, so drop them.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        val url = request.requestUrl ?: return respond(Reply(404, json("message" to "Not found.")))
        return synchronized(db) {
            val user = db.tokens[token]?.let(db::user)
            if (url.encodedPath == "/realtime") {
                if (user == null || token == null) return@synchronized respond(Reply(401, json("message" to "Unauthenticated.")))
                return@synchronized MockResponse().withWebSocketUpgrade(Socket(user.id, token))
            }
            val call = Call(request, url, user)
            val reply = try {
                if (url.pathSegments.firstOrNull() != "api") fail(404, "Not found.")
                if (call.path.joinToString("/") !in publicPaths) call.me()
                replayed(call)
            } catch (e: Http) {
                Reply(e.status, e.text)
            } catch (e: Exception) {
                Reply(500, json("message" to (e.message ?: e.toString())))
            }
            flush()
            respond(reply)
        }
    }

    private fun respond(reply: Reply) = MockResponse().setResponseCode(reply.status)
        .setHeader("Content-Type", if (reply.type.startsWith("text/") || reply.type.endsWith("json")) "${reply.type}; charset=utf-8" else reply.type)
        .setBody(Buffer().write(reply.bytes))

    /** A mutation carrying a client_request_id (or idempotency_key) already answered is answered the same way again. */
    private fun replayed(call: Call): Reply {
        val id = if (call.method in setOf("POST", "PATCH", "PUT", "DELETE"))
            call.body.str("client_request_id").ifBlank { call.body.str("idempotency_key") } else ""
        val key = "${call.user?.id}|${call.method}|${call.path.joinToString("/")}|$id"
        if (id.isNotBlank()) db.replies[key]?.let { return Reply(it.first, it.second) }
        return route(call).also { if (id.isNotBlank() && it.status in 200..299 && it.type == "application/json") db.replies[key] = it.status to String(it.bytes) }
    }

    private fun route(c: Call): Reply = with(c) {
        when {
            at("POST", "auth/login") -> login(c)
            at("POST", "auth/guest") -> guest(c)
            at("GET", "auth/me") -> Reply(200, account(me()))
            at("POST", "profile") || at("PATCH", "auth/profile") -> profile(c)
            at("POST", "auth/logout") -> logout(c)
            at("POST", "devices") -> device(c)
            at("GET", "app/config") -> Reply(200, config())
            at("GET", "tickets") -> tickets(c)
            at("GET", "tickets/quote") -> quote(c)
            at("POST", "tickets") -> createTicket(c)
            at("GET", "tickets/*") -> Reply(200, ticketJson(visibleTicket(c, arg(0))))
            at("PATCH", "tickets/*/status") -> status(c)
            at("POST", "tickets/*/comments") -> comment(c)
            at("POST", "tickets/*/media") -> upload(c)
            at("GET", "media/*") -> media(c)
            at("POST", "qr/resolve") -> Reply(200, json("lift" to liftJson(resolve(c, c.body.str("qr")))))
            at("GET", "lifts/qr/*") -> resolve(c, c.args[0]).let { l ->
                Reply(200, json("lift_id" to l.id, "code" to l.code, "project" to db.project(l.projectId)?.name.orEmpty(),
                    "wing" to db.wing(l.wingId)?.name.orEmpty(), "qr_token" to l.qrToken))
            }
            at("GET", "projects/mine") -> Reply(200, array(myProjects(me()).map(::projectJson)))
            at("GET", "subscriptions/mine") -> Reply(200, array(db.subscriptions.filter { it.customerId == me().id }.map(::subscriptionJson)))
            at("GET", "work/services") -> Reply(200, array(db.services.filter { db.subscription(it.subscriptionId)?.customerId == me().id }.map(::serviceJson)))
            at("GET", "invoices") -> Reply(200, array(db.invoices.filter { me().role == "admin" || it.customerId == me().id }.map(::invoiceJson)))
            at("GET", "invoices/*/print") -> Reply(200, printInvoice(invoiceOf(c, arg(0))).toByteArray(), "text/html")
            at("POST", "payments/checkout") -> checkout(c)
            at("GET", "notifications") -> notifications(c)
            at("POST", "notifications/*/read") -> readNotice(c)
            at("GET", "notifications/*/image") -> db.notices.firstOrNull { it.id == arg(0) && it.userId == me().id && it.image != null }
                ?.let { Reply(200, it.image!!, "image/png") } ?: fail(404, "Image not found.")
            at("GET", "referrals") -> Reply(200, wallet(customer(c)))
            at("POST", "referrals") -> refer(c)
            at("GET", "promotions") -> Reply(200, array(currentPromotions().map(::promotionJson)))
            at("GET", "promotions/*/image") -> currentPromotions().firstOrNull { it.id == arg(0) && it.image != null }
                ?.let { Reply(200, it.image!!, "image/png") } ?: fail(404, "Image not found.")
            at("GET", "uploads/*") -> db.uploads[args[0]]?.let { Reply(200, it.bytes, it.mime) } ?: fail(404, "Image not found.")
            at("GET", "admin/mobile/modules") -> Reply(200, admin.modules(staff(c)))
            path.size >= 3 && path[0] == "admin" && path[1] == "native" -> admin.route(c, staff(c))
            else -> fail(404, "Not found.")
        }
    }

    private fun staff(c: Call) = c.me().takeIf { it.role == "admin" } ?: fail(403, "This action is unauthorized.")
    private fun customer(c: Call) = c.me().takeIf { it.role == "customer" } ?: fail(403, "Only customer accounts have a referral wallet.")

    // ---------------- session ----------------

    fun userJson(u: User) = json("id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone, "role" to u.role, "roles" to array(listOf(u.role)))
    private fun account(u: User) = json("user" to userJson(u), "realtime" to json("url" to realtimeUrl))
    private fun session(u: User) = UUID.randomUUID().toString().replace("-", "").let { token ->
        db.tokens[token] = u.id
        account(u).put("token", token)
    }

    private fun login(c: Call): Reply {
        val email = c.body.str("email")
        Check().rule(email.isNotBlank(), "email", "The email field is required.")
            .rule(c.body.optString("password").isNotEmpty(), "password", "The password field is required.").done()
        val user = db.users.firstOrNull { it.email.equals(email, true) && it.password == c.body.optString("password") }
            ?: invalid(mapOf("email" to "These credentials do not match our records."))
        return Reply(200, session(user))
    }

    private fun guest(c: Call): Reply {
        val b = c.body
        val email = b.str("email")
        Check().rule(b.str("name").isNotBlank(), "name", "The name field is required.")
            .rule(b.str("name").length <= 120, "name", "The name may not be greater than 120 characters.")
            .rule(email.isNotBlank(), "email", "The email field is required.")
            .rule(Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email), "email", "The email must be a valid email address.")
            .rule(db.users.none { it.email.equals(email, true) }, "email", "The email has already been taken.")
            .rule(b.str("phone").length <= 30, "phone", "The phone may not be greater than 30 characters.")
            .rule(b.optString("password").length >= 12, "password", "The password must be at least 12 characters.").done()
        val user = User(db.id(), b.str("name"), email, b.str("phone"), b.optString("password"), "guest")
        db.users += user
        db.admins().forEach { notifyUser(it.id, "New visitor registered", "${user.name} created a guest account.", "guest_registered") }
        return Reply(200, session(user))
    }

    private fun profile(c: Call): Reply {
        val u = c.me()
        val name = c.body.str("name")
        val phone = c.body.str("phone")
        Check().rule(name.isNotBlank(), "name", "The name field is required.")
            .rule(name.length <= 120, "name", "The name may not be greater than 120 characters.")
            .rule(phone.length <= 30, "phone", "The phone may not be greater than 30 characters.").done()
        u.name = name; u.phone = phone; u.version++; u.updatedAt = now()
        emit(setOf(u.id))
        return Reply(200, account(u))
    }

    private fun logout(c: Call): Reply {
        val token = c.raw.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        db.tokens.remove(token)
        sockets.filter { it.token == token }.forEach { it.ws?.close(1000, "Signed out") }
        return Reply(200, json("message" to "Signed out."))
    }

    private fun device(c: Call): Reply {
        Check().rule(c.body.str("device_id").isNotBlank(), "device_id", "The device id field is required.").done()
        db.devices[c.body.str("device_id")] = c.me().id to c.body.str("push_token")
        return Reply(200, json("message" to "Device registered."))
    }

    private fun config() = json("min_app_version" to minAppVersion, "company_name" to "Demo Lift Services",
        "emergency_whatsapp" to json("phone" to "+91 98200 00000", "roles" to array(listOf("customer", "guest"))),
        "terms" to "Service visits are booked through this app. Breakdown calls are charged as quoted before booking; AMC visits are included in your plan.",
        "privacy" to "We keep your name, phone, email and service history only to deliver and bill lift service. We never sell them.",
        "support_phone" to "+91 20 4000 0000")

    // ---------------- tickets ----------------

    private fun visibleTicket(c: Call, id: Long) = db.ticket(id)?.takeIf { db.canSee(c.me(), it) } ?: fail(404, "Ticket not found.")

    fun ticketJson(t: Ticket): JSONObject {
        val lift = db.lift(t.liftId)
        val project = db.project(lift?.projectId)
        fun person(id: Long?) = db.user(id)?.let { json("id" to it.id, "name" to it.name) }
        return json("id" to t.id, "reference" to t.reference, "title" to t.title, "description" to t.description,
            "status" to t.status, "type" to t.type, "priority" to t.priority, "lift_id" to t.liftId,
            "lift" to lift?.let { l -> json("id" to l.id, "code" to l.code, "wing" to db.wing(l.wingId)?.let { json("id" to it.id, "name" to it.name) },
                "project" to project?.let { json("id" to it.id, "name" to it.name, "address" to it.address, "contact_phone" to it.contactPhone) }) },
            "scheduled_at" to t.scheduledAt?.toString(), "version" to t.version,
            "comments" to array(t.comments.map { json("id" to it.id, "user" to person(it.userId), "comment" to it.text, "created_at" to it.createdAt.toString()) }),
            "media" to array(db.media.filter { it.ticketId == t.id }.map { json("id" to it.id, "type" to it.type, "mime" to it.mime, "created_at" to it.createdAt.toString()) }),
            "logs" to array(t.logs.map { json("from_status" to it.from, "to_status" to it.to, "note" to it.note, "user" to person(it.userId), "created_at" to it.createdAt.toString()) }),
            "staff_remark" to t.staffRemark, "guest_name" to t.guestName, "guest_phone" to t.guestPhone,
            "charge_amount" to t.chargeAmount, "points_discount" to t.pointsDiscount, "subscription_id" to t.subscriptionId,
            "service_completed_at" to t.serviceCompletedAt?.toString(),
            "employee" to db.user(t.employeeId)?.let { json("id" to it.id, "user" to json("id" to it.id, "name" to it.name, "phone" to it.phone)) },
            "customer" to person(db.ownerOf(t)), "created_at" to t.createdAt.toString(), "updated_at" to t.updatedAt.toString())
    }

    private fun tickets(c: Call): Reply {
        val u = c.me()
        val rows = db.tickets.filter { db.canSee(u, it) && (c.q("status").isBlank() || it.status == c.q("status")) }.sortedByDescending { it.id }
        return Reply(200, page(rows, c.q("page").toIntOrNull() ?: 1, 20) { ticketJson(it) })
    }

    private fun canUseLift(u: User, l: Lift) = u.role in setOf("admin", "employee") ||
        db.project(l.projectId)?.customerId == u.id || l.id in db.resolved[u.id].orEmpty()

    private fun quote(c: Call): Reply {
        val u = c.me()
        val lift = db.lift(c.q("lift_id").toLongOrNull())?.takeIf { canUseLift(u, it) } ?: fail(404, "Lift not found.")
        val customer = u.role == "customer"
        return Reply(200, json("lift_id" to lift.id, "gross_amount" to db.bookingCharge, "point_value" to db.pointValue,
            "max_points" to if (customer) db.maxPoints(u.id) else 0, "balance" to if (customer) db.balance(u.id) else 0,
            "max_percent" to db.maxPercent, "currency" to "INR"))
    }

    private fun createTicket(c: Call): Reply {
        val u = c.me()
        val b = c.body
        val lift = db.lift(b.long("lift_id"))
        val viaQr = lift != null && b.str("qr_token").isNotBlank() && b.str("qr_token") == lift.qrToken
        val points = b.long("redeem_points")?.toInt() ?: 0
        val customer = u.role == "customer"
        val charge = if (customer) db.bookingCharge else 0.0
        val discount = points * db.pointValue
        Check().rule(lift != null && (viaQr || canUseLift(u, lift)), "lift_id", "Select a valid lift.")
            .rule(b.str("title").isNotBlank(), "title", "The title field is required.")
            .rule(b.str("title").length <= 255, "title", "The title may not be greater than 255 characters.")
            .rule(b.str("description").isNotBlank(), "description", "The description field is required.")
            .rule(b.str("priority").ifBlank { "normal" } in setOf("low", "normal", "high", "urgent"), "priority", "The selected priority is invalid.")
            .rule(points >= 0 && (points == 0 || customer && points <= db.maxPoints(u.id)), "redeem_points", "You cannot redeem that many points.")
            .rule(b.double("expected_amount")?.let { Math.abs(it - (charge - discount)) < 0.01 } ?: true, "expected_amount",
                "The booking price has changed. Refresh the price and try again.").done()
        val t = Ticket(db.id(), lift!!.id, u.id, b.str("title"), b.str("description"), b.str("type").ifBlank { "breakdown" }, b.str("priority").ifBlank { "normal" })
        t.chargeAmount = charge; t.pointsDiscount = discount
        if (u.role == "guest") { t.guestName = u.name; t.guestPhone = u.phone }
        t.logs += Log(null, "Created", "Ticket created", u.id)
        db.tickets += t
        if (points > 0) db.points += PointEntry(db.id(), u.id, -points, "Redeemed on ${t.reference}")
        db.admins().forEach { notifyUser(it.id, "New ticket ${t.reference}", "${u.name}: ${t.title}", "ticket_created", t.id) }
        emit(db.audience(t), t.id)
        return Reply(201, ticketJson(t))
    }

    private fun allowed(u: User, t: Ticket): List<String> = when {
        u.role == "admin" -> listOf("Created", "Assigned", "In Process", "Hold", "Work Done", "Reopened", "Closed") - t.status
        u.role == "customer" && t.status == "Closed" -> listOf("Reopened")
        u.role != "employee" -> emptyList()
        t.status == "Assigned" || t.status == "Hold" -> listOf("In Process")
        t.status == "In Process" -> listOf("Hold", "Work Done")
        else -> emptyList()
    }

    private fun status(c: Call): Reply {
        val u = c.me()
        val t = visibleTicket(c, c.arg(0))
        val to = c.body.str("status")
        val version = c.body.long("version")
        if (version != null && version.toInt() != t.version) fail(409, "This ticket was updated by someone else. Refresh it and try again.")
        Check().rule(to.isNotBlank(), "status", "The status field is required.")
            .rule(to in allowed(u, t), "status", "You cannot move this ticket from ${t.status} to $to.")
            .rule(to !in setOf("Hold", "Work Done", "Reopened") || c.body.str("note").isNotBlank(), "note", "Add a note for this status.").done()
        changeStatus(t, to, c.body.str("note"), u)
        return Reply(200, ticketJson(t))
    }

    fun changeStatus(t: Ticket, to: String, note: String, by: User) {
        if (to == t.status) return
        t.logs += Log(t.status, to, note, by.id)
        t.status = to
        if (to == "Work Done") t.serviceCompletedAt = now()
        t.version++; t.updatedAt = now()
        (listOfNotNull(db.ownerOf(t), t.createdBy).toSet() - by.id).forEach {
            notifyUser(it, "${t.reference} is now $to", note.ifBlank { t.title }, "ticket_status", t.id)
        }
        db.admins().filter { it.id != by.id }.forEach { notifyUser(it.id, "${t.reference} moved to $to", "${by.name}: ${note.ifBlank { t.title }}", "ticket_status", t.id) }
        emit(db.audience(t), t.id)
    }

    private fun comment(c: Call): Reply {
        val u = c.me()
        val t = visibleTicket(c, c.arg(0))
        val text = c.body.str("comment")
        Check().rule(text.isNotBlank(), "comment", "The comment field is required.")
            .rule(text.length <= 2000, "comment", "The comment may not be greater than 2000 characters.").done()
        val comment = Comment(db.id(), u.id, text)
        t.comments += comment
        t.updatedAt = now()
        (db.admins().map { it.id } + listOfNotNull(t.employeeId) - u.id).toSet()
            .forEach { notifyUser(it, "New message on ${t.reference}", "${u.name}: $text", "ticket_comment", t.id) }
        emit(db.audience(t), t.id)
        return Reply(201, json("id" to comment.id, "comment" to text, "user" to json("id" to u.id, "name" to u.name), "created_at" to comment.createdAt.toString()))
    }

    private fun upload(c: Call): Reply {
        val u = c.me()
        val t = visibleTicket(c, c.arg(0))
        val file = c.parts["file"]
        val type = c.body.str("type")
        Check().rule(type.isNotBlank(), "type", "The type field is required.")
            .rule(file != null && file.bytes.isNotEmpty(), "file", "The file field is required.")
            .rule(file == null || file.bytes.size <= 10 * 1024 * 1024, "file", "The file may not be greater than 10 MB.")
            .rule(file == null || if (type == "voice") file.type.startsWith("audio/") else file.type.startsWith("image/"), "file",
                if (type == "voice") "The voice note must be an audio file." else "The file must be an image.").done()
        val item = Media(db.id(), t.id, type, file!!.type, file.bytes, u.id)
        db.media += item
        t.updatedAt = now()
        (db.admins().map { it.id } + listOfNotNull(t.employeeId) - u.id).toSet()
            .forEach { notifyUser(it, "New ${if (type == "voice") "voice note" else "$type photo"} on ${t.reference}", "From ${u.name}", "ticket_media", t.id) }
        emit(db.audience(t), t.id)
        return Reply(201, json("id" to item.id, "type" to item.type, "mime" to item.mime))
    }

    private fun media(c: Call): Reply {
        val item = db.media.firstOrNull { it.id == c.arg(0) } ?: fail(404, "Media not found.")
        visibleTicket(c, item.ticketId)
        return Reply(200, item.bytes, item.mime)
    }

    // ---------------- QR ----------------

    /** Accepts a bare token, a link ending in it (elevaters://qr/<token>, https://…/qr/<token>), in any case. */
    private fun resolve(c: Call, value: String): Lift {
        val token = value.trim().substringBefore('?').trimEnd('/').substringAfterLast('/')
        val lift = db.lifts.firstOrNull { it.qrToken.equals(token, true) } ?: fail(404, "This QR code is not linked to a lift.")
        db.resolved.getOrPut(c.me().id) { mutableSetOf() } += lift.id
        return lift
    }

    private fun liftJson(l: Lift) = json("id" to l.id, "code" to l.code, "building" to db.project(l.projectId)?.name.orEmpty(),
        "wing" to db.wing(l.wingId)?.name.orEmpty(), "project_id" to l.projectId, "wing_id" to l.wingId)

    // ---------------- customer data ----------------

    private fun myProjects(u: User) = when (u.role) {
        "admin" -> db.projects
        "customer" -> db.projects.filter { it.customerId == u.id }
        "employee" -> db.projects.filter { p -> db.tickets.any { it.employeeId == u.id && db.lift(it.liftId)?.projectId == p.id } }
        else -> emptyList()
    }

    private fun projectJson(p: Project) = json("id" to p.id, "name" to p.name, "address" to p.address,
        "contact_person" to p.contactPerson, "contact_phone" to p.contactPhone,
        "wings" to array(db.wings.filter { it.projectId == p.id }.map { json("id" to it.id, "name" to it.name) }),
        "lifts" to array(db.lifts.filter { it.projectId == p.id }.map { json("id" to it.id, "code" to it.code, "wing_id" to it.wingId, "qr_token" to it.qrToken) }))

    private fun jobs(subscriptionId: Long, serviceId: Long? = null) =
        db.tickets.filter { it.subscriptionId == subscriptionId && (serviceId == null || it.serviceId == serviceId) }
    private fun done(t: Ticket) = t.status == "Closed" && t.serviceCompletedAt != null

    private fun subscriptionJson(s: Subscription): JSONObject {
        val plan = db.plan(s.planId)!!
        val lift = db.lift(s.liftId)!!
        return json("id" to s.id, "status" to s.status, "visits_used" to jobs(s.id).count(::done),
            "start_date" to s.startDate.toString(), "next_due_date" to s.nextDueDate?.toString(), "end_date" to s.endDate.toString(),
            "plan" to json("id" to plan.id, "name" to plan.name, "visits_included" to plan.visitsIncluded, "frequency" to plan.frequency,
                "coverage_notes" to plan.coverageNotes, "price" to plan.price),
            "lift" to json("id" to lift.id, "code" to lift.code, "project" to db.project(lift.projectId)?.let { json("id" to it.id, "name" to it.name) }))
    }

    private fun serviceJson(ps: PackageService): JSONObject {
        val s = db.subscription(ps.subscriptionId)!!
        val jobs = jobs(s.id, ps.id)
        val open = jobs.filter { it.status != "Closed" && it.status != "Work Done" }
        val completed = jobs.count(::done)
        val awaiting = jobs.count { it.status == "Work Done" }
        val scheduled = open.count { it.scheduledAt != null }
        // Remaining: every visit not yet done, booked (scheduled or not) or still to book.
        val pending = (ps.included - completed - awaiting).coerceAtLeast(open.size)
        return json("id" to ps.id, "subscription_id" to s.id, "name" to ps.name, "description" to ps.description,
            "plan" to db.plan(s.planId)?.name, "project" to db.project(db.lift(s.liftId)?.projectId)?.name, "lift" to db.lift(s.liftId)?.code,
            "status" to s.status, "start_date" to s.startDate.toString(), "end_date" to s.endDate.toString(),
            "next_due_date" to s.nextDueDate?.toString(), "frequency" to db.plan(s.planId)?.frequency,
            "progress" to json("included" to ps.included, "completed" to completed, "pending" to pending, "scheduled" to scheduled,
                "awaiting_approval" to awaiting, "available" to pending - open.size),
            "tickets" to array(jobs.map { json("id" to it.id, "reference" to it.reference, "status" to it.status,
                "due_date" to it.scheduledAt?.localDate()?.toString(), "completed" to (it.serviceCompletedAt != null)) }))
    }

    fun invoiceJson(i: Invoice) = json("id" to i.id, "number" to i.number, "description" to i.description, "status" to i.status,
        "amount" to i.amount, "paid" to i.paid, "balance" to i.balance, "currency" to i.currency,
        "due_date" to i.dueDate.toString(), "issued_at" to i.issuedAt.toString())

    private fun invoiceOf(c: Call, id: Long) = db.invoices.firstOrNull { it.id == id && (c.me().role == "admin" || it.customerId == c.me().id) }
        ?: fail(404, "Invoice not found.")

    private fun printInvoice(i: Invoice): String {
        val customer = db.user(i.customerId)
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Invoice ${esc(i.number)}</title></head><body>
            |<h1>Invoice ${esc(i.number)}</h1><p>Billed to: ${esc(customer?.name.orEmpty())} (${esc(customer?.email.orEmpty())})</p>
            |<table><tr><th>Description</th><th>Amount</th></tr><tr><td>${esc(i.description)}</td><td>${money(i.amount)}</td></tr></table>
            |<p>Paid: ${money(i.paid)}</p><p>Balance due: ${money(i.balance)}</p><p>Due date: ${i.dueDate}</p><p>Status: ${i.status}</p>
            |</body></html>""".trimMargin()
    }

    /** A billing stand-in: a checkout URL for an owned invoice with a balance; it never marks anything paid. */
    private fun checkout(c: Call): Reply {
        val u = c.me()
        val invoice = db.invoices.firstOrNull { it.id == c.body.long("invoice_id") && it.customerId == u.id }
        Check().rule(invoice != null, "invoice_id", "The selected invoice is invalid.")
            .rule(invoice == null || invoice.balance > 0, "invoice_id", "This invoice has nothing left to pay.").done()
        return Reply(200, json("url" to "https://checkout.stripe.com/c/pay/cs_test_${UUID.randomUUID().toString().replace("-", "")}",
            "invoice_id" to invoice!!.id, "amount" to invoice.balance, "currency" to invoice.currency))
    }

    private fun notifications(c: Call): Reply {
        val mine = db.notices.filter { it.userId == c.me().id }.sortedByDescending { it.id }
        return Reply(200, json("data" to array(mine.map(::noticeJson)), "unread_count" to mine.count { it.readAt == null }))
    }

    fun noticeJson(n: Notice) = json("id" to n.id, "title" to n.title, "body" to n.body, "event" to n.event, "ticket_id" to n.ticketId,
        "read_at" to n.readAt?.toString(), "image_path" to n.image?.let { "notifications/${n.id}/image" }, "created_at" to n.createdAt.toString())

    private fun readNotice(c: Call): Reply {
        val n = db.notices.firstOrNull { it.id == c.arg(0) && it.userId == c.me().id } ?: fail(404, "Notification not found.")
        if (n.readAt == null) n.readAt = now()
        emit(setOf(n.userId))
        return Reply(200, noticeJson(n))
    }

    fun notifyUser(userId: Long, title: String, body: String, event: String, ticketId: Long? = null) {
        db.notify(userId, title, body, event, ticketId)
        emit(setOf(userId))
    }

    private fun wallet(u: User) = json("balance" to db.balance(u.id), "reward_points" to db.rewardPoints,
        "point_value" to db.pointValue, "max_percent" to db.maxPercent,
        "referrals" to array(db.referrals.filter { it.customerId == u.id }.sortedByDescending { it.id }.map(::referralJson)),
        "ledger" to array(db.points.filter { it.customerId == u.id }.sortedByDescending { it.id }
            .map { json("id" to it.id, "points" to it.points, "description" to it.description, "created_at" to it.createdAt.toString()) }))

    fun referralJson(r: Referral) = json("id" to r.id, "name" to r.name, "phone" to r.phone, "building" to r.building,
        "status" to r.status, "points_awarded" to r.pointsAwarded, "created_at" to r.createdAt.toString())

    private fun refer(c: Call): Reply {
        val u = customer(c)
        val b = c.body
        Check().rule(b.str("name").isNotBlank(), "name", "The name field is required.")
            .rule(b.str("name").length <= 120, "name", "The name may not be greater than 120 characters.")
            .rule(b.str("phone").isNotBlank(), "phone", "The phone field is required.")
            .rule(b.str("phone").isBlank() || Regex("""\+?[0-9 ()-]{7,30}""").matches(b.str("phone")), "phone", "Enter a valid phone number.")
            .rule(b.str("building").length <= 255, "building", "The building may not be greater than 255 characters.")
            .rule(b.flag("consent"), "consent", "The consent must be accepted.").done()
        val r = Referral(db.id(), u.id, b.str("name"), b.str("phone"), b.str("building"))
        db.referrals += r
        db.admins().forEach { notifyUser(it.id, "New referral", "${u.name} referred ${r.name}", "referral_submitted") }
        emit(setOf(u.id))
        return Reply(201, json("message" to "Referral submitted for review.", "referral" to referralJson(r)))
    }

    private fun currentPromotions() = db.promotions.filter { p -> p.active && p.endsAt?.isAfter(Instant.now()) != false }

    private fun promotionJson(p: Promotion) = json("id" to p.id, "title" to p.title, "body" to p.body, "has_image" to (p.image != null),
        "placement" to p.placement, "kind" to p.kind, "button_label" to p.buttonLabel, "destination" to p.destination,
        "revision" to p.revision.toString(), "ends_at" to p.endsAt?.toString())

    // ---------------- helpers shared with Admin ----------------

    fun <T> page(rows: List<T>, requested: Int, size: Int, map: (T) -> JSONObject): JSONObject {
        val last = maxOf(1, (rows.size + size - 1) / size)
        val page = requested.coerceIn(1, last)
        return json("data" to array(rows.drop((page - 1) * size).take(size).map(map)), "total" to rows.size,
            "page" to page, "current_page" to page, "per_page" to size, "last_page" to last)
    }

    private val changedUsers = mutableSetOf<Long>()
    private val changedTickets = mutableSetOf<Long>()

    /** Marks users and a ticket as changed; [flush] tells their sockets once the request is done. */
    fun emit(users: Collection<Long>, ticketId: Long? = null) {
        changedUsers += users
        ticketId?.let(changedTickets::add)
    }

    /** Sends {"event":"updated"} to changed users' sockets and {"event":"ticket.updated"} to watchers of changed tickets. */
    private fun flush() {
        sockets.toList().forEach { s ->
            if (s.userId in changedUsers) s.ws?.send(json("event" to "updated").toString())
            val t = db.ticket(s.watch)
            if (t != null && t.id in changedTickets && db.user(s.userId)?.let { db.canSee(it, t) } == true)
                s.ws?.send(json("event" to "ticket.updated", "ticket_id" to t.id).toString())
        }
        changedUsers.clear()
        changedTickets.clear()
    }

    private inner class Socket(val userId: Long, val token: String) : WebSocketListener() {
        var ws: WebSocket? = null
        var watch: Long? = null
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(db) { ws = webSocket; sockets += this; Unit }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (message.has("watch")) synchronized(db) { watch = message.long("watch") }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop() }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()
        private fun drop() = synchronized(db) { sockets.remove(this); Unit }
    }
}
