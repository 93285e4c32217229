// Stand-in for the app's CRM server, for runs and tests here: the in-memory data model, its seed and
// small helpers (JSON reading, PNG writing). Nothing here is the real server.
package stubs.crm

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

class User(val id: Long, var name: String, var email: String, var phone: String, var password: String, val role: String) {
    var version = 1
    var updatedAt: Instant = now()
}
class Project(val id: Long, var name: String, var address: String, var customerId: Long, var contactPerson: String, var contactPhone: String) {
    var image: String? = null
    var version = 1
    var updatedAt: Instant = now()
}
class Wing(val id: Long, var projectId: Long, var name: String) { var version = 1; var updatedAt: Instant = now() }
class Lift(val id: Long, var projectId: Long, var wingId: Long?, var code: String, val qrToken: String = UUID.randomUUID().toString()) {
    var capacity = ""
    var remark = ""
    var showRemark = false
    var version = 1
    var updatedAt: Instant = now()
}
class Comment(val id: Long, val userId: Long, val text: String, val createdAt: Instant = now())
class Media(val id: Long, val ticketId: Long, val type: String, val mime: String, val bytes: ByteArray, val userId: Long, val createdAt: Instant = now())
class Log(val from: String?, val to: String, val note: String, val userId: Long, val createdAt: Instant = now())
class Ticket(val id: Long, var liftId: Long, val createdBy: Long, var title: String, var description: String, var type: String, var priority: String) {
    var status = "Created"
    var employeeId: Long? = null
    var scheduledAt: Instant? = null
    var staffRemark = ""
    var guestName = ""
    var guestPhone = ""
    var chargeAmount = 0.0
    var pointsDiscount = 0.0
    var subscriptionId: Long? = null
    var serviceId: Long? = null
    var serviceCompletedAt: Instant? = null
    val comments = mutableListOf<Comment>()
    val logs = mutableListOf<Log>()
    var version = 1
    val createdAt: Instant = now()
    var updatedAt: Instant = createdAt
    val reference get() = "EL-" + id.toString().padStart(5, '0')
}
class Plan(val id: Long, val name: String, val visitsIncluded: Int, val frequency: String, val coverageNotes: String, val price: Double)
class Subscription(val id: Long, val planId: Long, val liftId: Long, val customerId: Long, var status: String, val startDate: LocalDate, var endDate: LocalDate, var nextDueDate: LocalDate?)
class PackageService(val id: Long, val subscriptionId: Long, val name: String, val description: String, val included: Int)
class Invoice(val id: Long, val number: String, val customerId: Long, var description: String, var amount: Double, var dueDate: LocalDate) {
    var paid = 0.0
    var currency = "INR"
    var subscriptionId: Long? = null
    val issuedAt: LocalDate = LocalDate.now()
    var version = 1
    var updatedAt: Instant = now()
    val balance get() = (amount - paid).coerceAtLeast(0.0)
    val status get() = when {
        balance <= 0.0 -> "paid"
        dueDate.isBefore(LocalDate.now()) -> "overdue"
        paid > 0 -> "partially_paid"
        else -> "unpaid"
    }
}
class Notice(val id: Long, val userId: Long, val title: String, val body: String, val event: String, val ticketId: Long? = null, val image: ByteArray? = null) {
    var readAt: Instant? = null
    val createdAt: Instant = now()
}
class Promotion(val id: Long, var title: String, var body: String, var placement: String, var kind: String, var buttonLabel: String, var destination: String, var endsAt: Instant?, var image: ByteArray?) {
    var revision = 1
    var active = true
}
class Referral(val id: Long, val customerId: Long, val name: String, val phone: String, val building: String, var status: String = "pending", var pointsAwarded: Int = 0) {
    val createdAt: Instant = now()
    var version = 1
}
class PointEntry(val id: Long, val customerId: Long, val points: Int, val description: String, val createdAt: Instant = now())
class Upload(val mime: String, val bytes: ByteArray)
class EmailTemplate(val id: Long, var name: String, var subject: String, var heading: String, var body: String, var footer: String) {
    var version = 1
    var updatedAt: Instant = now()
}

fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
fun Instant.localDate(): LocalDate = atZone(ZoneId.systemDefault()).toLocalDate()
fun money(value: Double) = "₹" + String.format("%,.2f", value)
/** Text made safe inside HTML (invoice pages, template previews). */
fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** The whole state of one server instance: a fresh seed per instance, shared by every request. */
class Db {
    private var nextId = 100L
    fun id() = ++nextId

    val users = mutableListOf<User>()
    val projects = mutableListOf<Project>()
    val wings = mutableListOf<Wing>()
    val lifts = mutableListOf<Lift>()
    val tickets = mutableListOf<Ticket>()
    val media = mutableListOf<Media>()
    val plans = mutableListOf<Plan>()
    val subscriptions = mutableListOf<Subscription>()
    val services = mutableListOf<PackageService>()
    val invoices = mutableListOf<Invoice>()
    val notices = mutableListOf<Notice>()
    val promotions = mutableListOf<Promotion>()
    val referrals = mutableListOf<Referral>()
    val points = mutableListOf<PointEntry>()
    val tokens = mutableMapOf<String, Long>()
    val devices = mutableMapOf<String, Pair<Long, String>>()
    val uploads = mutableMapOf<String, Upload>()
    val templates = mutableListOf<EmailTemplate>()
    /** Lifts a user reached through a QR code; they may raise tickets on them. */
    val resolved = mutableMapOf<Long, MutableSet<Long>>()
    /** Replayed answers of mutations by client_request_id (or idempotency_key). */
    val replies = mutableMapOf<String, Pair<Int, String>>()

    val bookingCharge = 750.0
    val rewardPoints = 500
    val pointValue = 1.0
    val maxPercent = 20

    fun user(id: Long?) = users.firstOrNull { it.id == id }
    fun project(id: Long?) = projects.firstOrNull { it.id == id }
    fun wing(id: Long?) = wings.firstOrNull { it.id == id }
    fun lift(id: Long?) = lifts.firstOrNull { it.id == id }
    fun ticket(id: Long?) = tickets.firstOrNull { it.id == id }
    fun plan(id: Long?) = plans.firstOrNull { it.id == id }
    fun subscription(id: Long?) = subscriptions.firstOrNull { it.id == id }
    fun admins() = users.filter { it.role == "admin" }
    fun balance(customerId: Long) = points.filter { it.customerId == customerId }.sumOf { it.points }
    fun ownerOf(t: Ticket) = project(lift(t.liftId)?.projectId)?.customerId

    fun canSee(u: User, t: Ticket) = when (u.role) {
        "admin" -> true
        "employee" -> t.employeeId == u.id
        "customer" -> t.createdBy == u.id || ownerOf(t) == u.id
        else -> t.createdBy == u.id
    }

    /** Users whose lists change when this ticket changes. */
    fun audience(t: Ticket) = (admins().map { it.id } + listOfNotNull(t.employeeId, t.createdBy, ownerOf(t))).toSet()

    fun notify(userId: Long, title: String, body: String, event: String, ticketId: Long? = null, image: ByteArray? = null) =
        Notice(id(), userId, title, body, event, ticketId, image).also { notices += it }

    /** Largest redeemable points for a booking: capped by the balance and max_percent of the charge. */
    fun maxPoints(customerId: Long) =
        minOf(balance(customerId), (bookingCharge * maxPercent / 100 / pointValue).toInt()).coerceAtLeast(0)

    init { seed() }

    private fun seed() {
        val today = LocalDate.now()
        val zone = ZoneId.systemDefault()
        fun at(hour: Int) = today.atTime(hour, 0).atZone(zone).toInstant()
        val pw = "password123!"
        val admin = User(1, "Priya Menon", "admin@crm.test", "+919820000001", pw, "admin")
        val employee = User(2, "Ravi Kumar", "employee@crm.test", "+919820000002", pw, "employee")
        val customer = User(3, "Asha Rao", "customer@crm.test", "+919820000003", pw, "customer")
        val guest = User(4, "Vikram Shah", "guest@crm.test", "+919820000004", pw, "guest")
        val other = User(5, "Neha Joshi", "other@crm.test", "+919820000005", pw, "customer")
        users += listOf(admin, employee, customer, guest, other)

        projects += Project(11, "Lakeview Residency", "14 MG Road, Pune", customer.id, "Asha Rao", "+919820000003")
        projects += Project(12, "Harbour View Tower", "2 Marine Drive, Mumbai", other.id, "Neha Joshi", "+919820000005")
        wings += listOf(Wing(21, 11, "A Wing"), Wing(22, 11, "B Wing"), Wing(23, 12, "North Tower"))
        lifts += listOf(Lift(31, 11, 21, "LV-A1"), Lift(32, 11, 21, "LV-A2"), Lift(33, 11, 22, "LV-B1"),
            Lift(34, 12, 23, "HV-N1"), Lift(35, 12, null, "HV-SVC"))
        lifts.forEach { it.capacity = "8 persons / 544 kg" }

        plans += Plan(41, "Gold AMC", 4, "quarterly", "Parts, labour and 24x7 breakdown support.", 24000.0)
        subscriptions += Subscription(51, 41, 31, customer.id, "active", today.minusDays(345), today.plusDays(20), today.plusDays(10))
        services += PackageService(61, 51, "Preventive maintenance visit", "Lubrication, safety checks and adjustments.", 4)
        services += PackageService(62, 51, "Annual safety inspection", "Certified load and brake test.", 1)

        fun ticket(id: Long, lift: Long, by: User, title: String, description: String, status: String, priority: String = "normal", type: String = "breakdown") =
            Ticket(id, lift, by.id, title, description, type, priority).also {
                it.status = status
                it.logs += Log(null, "Created", "Ticket created", by.id)
                val path = listOf("Created", "Assigned", "In Process", "Work Done", "Closed")
                path.indexOf(status).let { end -> (1..end).forEach { i -> it.logs += Log(path[i - 1], path[i], "", if (i == 1 || i == 4) admin.id else employee.id) } }
                if (status == "Hold") it.logs += Log("Created", "Hold", "", admin.id)
                tickets += it
            }
        ticket(1, 31, customer, "Lift stuck between floors", "The cabin stopped between 3rd and 4th floor.", "Assigned", "urgent").apply {
            employeeId = employee.id; scheduledAt = at(15); chargeAmount = 750.0
            comments += Comment(id(), customer.id, "Please send someone soon.")
            comments += Comment(id(), employee.id, "On my way this afternoon.")
        }
        ticket(2, 32, customer, "Door sensor fault", "Doors reopen repeatedly.", "In Process").apply {
            employeeId = employee.id; scheduledAt = at(11); chargeAmount = 750.0
            media += Media(id(), id, "before", "image/png", Png.banner(320, 240, 0x8899AA, 0x334455), employee.id)
        }
        ticket(3, 31, customer, "Quarterly maintenance visit", "Scheduled package visit.", "Closed", type = "maintenance").apply {
            employeeId = employee.id; subscriptionId = 51; serviceId = 61; serviceCompletedAt = now().minusSeconds(86400)
        }
        ticket(4, 31, customer, "Quarterly maintenance visit", "Scheduled package visit.", "Work Done", type = "maintenance").apply {
            employeeId = employee.id; subscriptionId = 51; serviceId = 61; serviceCompletedAt = now(); scheduledAt = at(9)
        }
        ticket(5, 34, other, "Button panel not lit", "Car operating panel is dark.", "Created")
        ticket(6, 33, guest, "Grinding sound", "Heard a grinding noise while travelling.", "Created").apply {
            guestName = guest.name; guestPhone = guest.phone
        }

        invoices += Invoice(71, "INV-1001", customer.id, "Gold AMC - annual maintenance", 24000.0, today.minusDays(30)).apply { paid = 24000.0; subscriptionId = 51 }
        invoices += Invoice(72, "INV-1002", customer.id, "Door sensor replacement", 3500.0, today.plusDays(7))
        invoices += Invoice(73, "INV-1003", other.id, "Button panel repair", 1800.0, today.plusDays(14))

        notify(customer.id, "Your AMC renews soon", "Gold AMC for LV-A1 ends in 20 days.", "renewal", image = Png.banner(480, 240, 0x1E88E5, 0x0D47A1))
        notify(customer.id, "EL-00003 closed", "Your maintenance visit is complete.", "ticket_status", 3).readAt = now()
        notify(employee.id, "New message on EL-00001", "Asha Rao: Please send someone soon.", "ticket_comment", 1)
        notify(admin.id, "New message on EL-00001", "Asha Rao: Please send someone soon.", "ticket_comment", 1)
        notify(admin.id, "New visitor registered", "Vikram Shah created a guest account.", "guest_registered")

        promotions += Promotion(81, "Monsoon safety check", "Book a pre-monsoon inspection for every lift.", "both", "banner",
            "See plans", "plans", now().plus(30, ChronoUnit.DAYS), Png.banner(720, 360, 0x26A69A, 0x004D40))
        promotions += Promotion(82, "Refer a building, earn 500 points", "Points work as booking credit.", "home", "offer",
            "Refer now", "projects", now().plus(14, ChronoUnit.DAYS), null)

        referrals += Referral(91, customer.id, "Green Park Society", "+919820001111", "Baner, Pune", "approved", rewardPoints)
        referrals += Referral(92, customer.id, "Sunrise Apartments", "+919820002222", "Aundh, Pune")
        points += PointEntry(id(), customer.id, 250, "Welcome bonus")
        points += PointEntry(id(), customer.id, rewardPoints, "Referral approved: Green Park Society")
        points += PointEntry(id(), customer.id, -100, "Redeemed on EL-00001")

        // Placeholders {{name}}, {{email}}, {{phone}} and {{project}} take a customer's values.
        templates += EmailTemplate(95, "Renewal reminder", "Your AMC for {{project}} renews soon", "Hello {{name}},",
            "Your maintenance plan for {{project}} ends soon. Renew to keep every visit included.", "Questions? Reply to this email.")
        templates += EmailTemplate(96, "Welcome", "Welcome to Demo Lift Services", "Welcome, {{name}}",
            "Your account {{email}} is ready. Raise a service request from any lift's QR code.", "We will call {{phone}} if we need you.")
    }
}

// ---- JSON reading: values from the app's editors may come as strings, numbers or JSON null ----

fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key).trim()
fun JSONObject.long(key: String): Long? = when (val v = opt(key)) {
    is Number -> v.toLong()
    is String -> v.trim().toLongOrNull()
    else -> null
}
fun JSONObject.double(key: String): Double? = when (val v = opt(key)) {
    is Number -> v.toDouble()
    is String -> v.trim().replace(",", "").toDoubleOrNull()
    else -> null
}
fun JSONObject.flag(key: String): Boolean = when (val v = opt(key)) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    is String -> v.trim().lowercase() in setOf("1", "true", "yes", "on")
    else -> false
}
fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
fun array(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

/** Lenient date-time reading: an instant, an offset time, a local time (this zone) or a date (09:00). */
fun parseTime(text: String): Instant? = text.trim().takeIf(String::isNotBlank)?.let { s ->
    runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
        ?: runCatching { LocalDate.parse(s.take(10)).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
}
fun parseDate(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim().take(10)) }.getOrNull()

/** A tiny PNG writer (8-bit RGB), so no desktop imaging library is needed. */
object Png {
    fun encode(width: Int, height: Int, rgb: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0)
            for (x in 0 until width) rgb(x, y).let { raw.write(it shr 16 and 255); raw.write(it shr 8 and 255); raw.write(it and 255) }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            data.writeInt(body.size); data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A vertical gradient, used for notice, promotion and evidence images. */
    fun banner(width: Int, height: Int, top: Int, bottom: Int) = encode(width, height) { _, y ->
        fun mix(shift: Int) = ((top shr shift and 255) * (height - y) + (bottom shr shift and 255) * y) / height
        (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    fun qr(text: String, size: Int = 360): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 2))
        return encode(matrix.width, matrix.height) { x, y -> if (matrix[x, y]) 0 else 0xFFFFFF }
    }
}
