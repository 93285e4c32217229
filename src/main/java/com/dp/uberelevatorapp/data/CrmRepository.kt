/*
 * Wraps the backend API, the session and a per-user local store behind suspend functions that the
 * UI calls. Reads go through read, which caches each successful response per user and path and
 * falls back to that cache on an IOException, setting offline. Writes go through mutate, which
 * puts the action in a per-user outbox first, schedules a WorkManager job and then tries to send
 * it; sync later replays whatever is still queued. mutate, sync and retry share one companion
 * Mutex, so queue changes and replays never interleave, even across instances. Most calls need a
 * signed-in user and otherwise throw ApiException with status 401.
 */
package com.dp.uberelevatorapp.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.dp.uberelevatorapp.domain.AdminModule
import com.dp.uberelevatorapp.domain.BookingQuote
import com.dp.uberelevatorapp.domain.Comment
import com.dp.uberelevatorapp.domain.History
import com.dp.uberelevatorapp.domain.Invoice
import com.dp.uberelevatorapp.domain.Lift
import com.dp.uberelevatorapp.domain.Media
import com.dp.uberelevatorapp.domain.Notice
import com.dp.uberelevatorapp.domain.OutboxOrder
import com.dp.uberelevatorapp.domain.PackageService
import com.dp.uberelevatorapp.domain.PendingAction
import com.dp.uberelevatorapp.domain.Plan
import com.dp.uberelevatorapp.domain.PointTransaction
import com.dp.uberelevatorapp.domain.Project
import com.dp.uberelevatorapp.domain.Promotion
import com.dp.uberelevatorapp.domain.ReferralLead
import com.dp.uberelevatorapp.domain.ReferralWallet
import com.dp.uberelevatorapp.domain.ServiceJob
import com.dp.uberelevatorapp.domain.Session
import com.dp.uberelevatorapp.domain.Ticket
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

class CrmRepository(private val context: Context) {
    companion object {
        /**
         * Kept in the companion object so every CrmRepository in the process locks the same
         * outbox.
         */
        private val mutationLock = Mutex()
    }
    val session = SecureSession(context)
    val api = ApiClient(session)
    val local = LocalStore(context)
    private val offerPreferences = context.getSharedPreferences("offer_dismissals", Context.MODE_PRIVATE)
    /**
     * Dismissals are stored per user under the key "user-<id>", and userId throws 401 when signed
     * out. dismissOffer rewrites the whole set, so dismissing the same key twice changes nothing.
     */
    fun dismissedOffers(): Set<String> = offerPreferences.getStringSet("user-${userId()}", emptySet())?.toSet().orEmpty()
    fun dismissOffer(key: String) = offerPreferences.edit().putStringSet("user-${userId()}", dismissedOffers() + key).apply()

    /**
     * Uses read, so a cached wallet is returned while offline. A missing point_value counts as
     * 1.0.
     */
    suspend fun referralWallet(): ReferralWallet = withContext(Dispatchers.IO) {
        val body = JSONObject(read("referrals"))
        ReferralWallet(
            balance = body.optInt("balance"),
            reward = body.optInt("reward_points"),
            pointValue = body.optDouble("point_value", 1.0),
            maxPercent = body.optInt("max_percent"),
            referrals = body.optJSONArray("referrals").objects().map {
                ReferralLead(it.text("name"), it.text("phone"), it.text("status"), it.optInt("points_awarded"))
            },
            ledger = body.optJSONArray("ledger").objects().map {
                PointTransaction(it.optInt("points"), it.text("description"), it.text("created_at"))
            },
        )
    }

    /**
     * Sent straight to the API rather than through the outbox, so a network failure reaches the
     * caller instead of being queued.
     */
    suspend fun submitReferral(name: String, phone: String, building: String, consent: Boolean) = withContext(Dispatchers.IO) {
        api.request("referrals", "POST", JSONObject().put("name", name.trim()).put("phone", phone.trim()).put("building", building.trim()).put("consent", consent))
    }

    /**
     * Not cached. org.json's optDouble gives NaN when gross_amount or point_value is absent.
     */
    suspend fun ticketQuote(liftId: Long): BookingQuote = withContext(Dispatchers.IO) {
        val body = JSONObject(api.request("tickets/quote?lift_id=$liftId"))
        BookingQuote(
            body.optDouble("gross_amount"),
            body.optDouble("point_value"),
            body.optInt("max_points"),
            body.optInt("balance"),
        )
    }

    /**
     * Network failures and non-401 API errors both give an empty list, so promotions never stop a
     * screen from loading. A 401 is rethrown so the caller can handle the expired session.
     */
    suspend fun promotions(): List<Promotion> = withContext(Dispatchers.IO) {
        try {
            JSONArray(api.request("promotions")).objects().map {
                Promotion(
                    it.getLong("id"), it.text("title"), it.text("body"), it.optBoolean("has_image"),
                    it.text("placement"), it.text("kind"), it.text("button_label"),
                    it.text("destination"), it.text("revision"), it.text("ends_at"),
                )
            }
        } catch (_: IOException) {
            emptyList()
        } catch (exception: ApiException) {
            if (exception.status == 401) throw exception else emptyList()
        }
    }

    suspend fun login(email: String, password: String) = withContext(Dispatchers.IO) {
        // The email is trimmed but the password is sent as typed. The device id ties the session
        // to this install.
        session.save(JSONObject(api.request("auth/login", "POST", JSONObject().put("email", email.trim()).put("password", password).put("device_id", device))))
    }

    suspend fun adminModules(): List<AdminModule> = withContext(Dispatchers.IO) {
        // getString makes any module without title, path, group or description throw a
        // JSONException and fail the whole list.
        JSONArray(api.request("admin/mobile/modules")).objects().map {
            AdminModule(it.getString("title"), it.getString("path"), it.getString("group"), it.getString("description"), it.optBoolean("upgrade_required"))
        }
    }

    suspend fun guest(name: String, email: String, phone: String, password: String) = withContext(Dispatchers.IO) {
        session.save(JSONObject(api.request("auth/guest", "POST", JSONObject().put("name", name).put("email", email.trim()).put("phone", phone).put("password", password).put("device_id", device))))
    }

    suspend fun pushToken(token: String) = withContext(Dispatchers.IO) {
        // Does nothing when no user is stored, so a token that arrives before sign-in is dropped.
        if (session.user() != null) api.request("devices", "POST", JSONObject().put("device_id", device).put("push_token", token))
    }

    private fun userId(): Long = session.user()?.userId ?: throw ApiException(401, "Please sign in again.")
    /**
     * ApiException is not caught here, so only network errors fall back to the cache. A server
     * rejection always propagates. Caching by user id keeps one account from seeing another's
     * data.
     */
    private fun read(path: String): String {
        val user = userId()
        return try { api.request(path).also { local.cache(user, path, it) } }
        catch (error: IOException) { offline = true; local.cached(user, path) ?: throw error }
    }
    /**
     * Created on first use, saved, and reused on later launches. It is evaluated when the
     * repository is built.
     */
    private val device: String = run {
        val preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        preferences.getString("id", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
    }

    /**
     * Set by read, profile and mutate when the network fails. It is cleared only at the start of
     * tickets.
     */
    var offline = false
        private set

    suspend fun tickets(): List<Ticket> = withContext(Dispatchers.IO) {
        offline = false
        buildList<Ticket> {
            var page = 1
            // Fetches pages until last_page is passed or 100 pages are reached. With last_page 3,
            // pages 1, 2 and 3 load, page becomes 4 and the loop stops. A missing last_page loads
            // one page.
            do {
                // Each page is cached under its own path, so offline paging replays the same
                // pages.
                val body = JSONObject(read("tickets?page=$page"))
                addAll(body.getJSONArray("data").objects().map(::ticket))
                page += 1
            } while (page <= body.optInt("last_page", 1) && page <= 100)
        }
    }

    suspend fun detail(id: Long): Ticket = withContext(Dispatchers.IO) { ticket(JSONObject(read("tickets/$id"))) }

    suspend fun configuration(): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(read("app/config"))
    }

    /**
     * When the network fails, the stored user is returned instead, or the error is rethrown if
     * there is none.
     */
    suspend fun profile(): Session = withContext(Dispatchers.IO) {
        val body = try {
            JSONObject(api.request("auth/me"))
        } catch (error: IOException) {
            offline = true
            return@withContext session.user() ?: throw error
        }
        val previousRole = session.user()?.role
        session.updateUser(body)
        // Cached responses can depend on role, for example the notice filter, so the cache is
        // dropped whenever the role changes, including when it goes from none to some.
        if (previousRole != session.user()?.role) local.clearCache(userId())
        session.user() ?: throw ApiException(401, "Please sign in again.")
    }

    suspend fun updateProfile(name: String, phone: String): Session = withContext(Dispatchers.IO) {
        // A blank phone is sent as JSON null rather than an empty string.
        session.updateUser(JSONObject(api.request("auth/profile", "PATCH", JSONObject().put("name", name.trim()).put("phone", phone.trim().ifBlank { JSONObject.NULL }))))
        session.user() ?: throw ApiException(401, "Please sign in again.")
    }

    suspend fun projects(): List<Project> = withContext(Dispatchers.IO) {
        JSONArray(read("projects/mine")).objects().map { project ->
            Project(
                project.getLong("id"), project.getString("name"), project.text("address"),
                project.optJSONArray("lifts").objects().map { lift ->
                    val wing = project.optJSONArray("wings").objects().firstOrNull { it.optLong("id") == lift.optLong("wing_id") }
                    Lift(lift.getLong("id"), lift.getString("code"), project.getString("name"), wing?.text("name").orEmpty(), lift.text("qr_token"))
                },
            )
        }
    }

    suspend fun plans(): List<Plan> = withContext(Dispatchers.IO) {
        JSONArray(read("subscriptions/mine")).objects().map {
            // take(10) keeps only the date part of ISO-8601 timestamps such as next_due_date and
            // end_date.
            Plan(it.getLong("id"), it.getJSONObject("plan").getString("name"), it.getJSONObject("lift").getString("code"), it.text("next_due_date").take(10), it.text("end_date").take(10), it.optInt("visits_used"), it.getJSONObject("plan").optInt("visits_included"), it.getString("status"), it.getJSONObject("lift").optJSONObject("project")?.text("name").orEmpty(), it.getJSONObject("plan").text("frequency"), it.getJSONObject("plan").text("coverage_notes"))
        }
    }

    suspend fun invoices(): List<Invoice> = withContext(Dispatchers.IO) {
        JSONArray(read("invoices")).objects().map {
            // A blank currency falls back to "INR".
            Invoice(it.getLong("id"), it.getString("number"), it.getString("description"), it.optDouble("amount"), it.optDouble("balance"), it.getString("status"), it.text("currency").ifBlank { "INR" }, it.text("due_date").take(10))
        }
    }

    var unreadNotifications = 0
        private set

    suspend fun notices(): List<Notice> = withContext(Dispatchers.IO) {
        val body = JSONObject(read("notifications"))
        val role = session.user()?.role
        // Roles other than admin and employee never see ticket_comment or ticket_media events.
        val rows = body.getJSONArray("data").objects().filter {
            role in setOf("admin", "employee") || it.text("event") !in setOf("ticket_comment", "ticket_media")
        }
        // The server's unread_count wins. Without it the unread count comes from the filtered
        // rows, so 5 rows with 2 null read_at give 2.
        unreadNotifications = body.optInt("unread_count", rows.count { it.isNull("read_at") })
        rows.map { Notice(it.getLong("id"), it.getString("title"), it.getString("body"), !it.isNull("read_at"), !it.isNull("image_path")) }
    }

    suspend fun packageServices(): List<PackageService> = withContext(Dispatchers.IO) {
        JSONArray(read("work/services")).objects().map {
            // getJSONObject makes a service without a progress object throw and fail the whole
            // list.
            val progress = it.getJSONObject("progress")
            PackageService(
                it.getLong("id"), it.getLong("subscription_id"), it.text("name"), it.text("description"),
                it.text("plan"), it.text("project"), it.text("lift"), it.text("status"),
                it.text("start_date"), it.text("end_date"), it.text("next_due_date"), it.text("frequency"),
                progress.optInt("included"), progress.optInt("completed"), progress.optInt("pending"),
                progress.optInt("scheduled"), progress.optInt("awaiting_approval"), progress.optInt("available"),
                it.optJSONArray("tickets").objects().map { ticket -> ServiceJob(ticket.getLong("id"), ticket.text("reference"), ticket.text("status"), ticket.text("due_date"), ticket.optBoolean("completed")) },
            )
        }
    }

    suspend fun resolveQr(value: String): Lift = withContext(Dispatchers.IO) {
        // A scanned URL is reduced to its last path segment, so ".../q/<uuid>" becomes "<uuid>".
        // Plain text is trimmed instead.
        val candidate = if (value.contains("/")) Uri.parse(value).lastPathSegment.orEmpty() else value.trim()
        // Anything that does not parse as a UUID is rejected before any network call.
        runCatching { UUID.fromString(candidate) }
            .getOrElse { throw IllegalArgumentException("Scan a valid Skyline lift QR code.") }
        val response = JSONObject(api.request("lifts/qr/$candidate"))
        Lift(
            id = response.getLong("lift_id"),
            code = response.getString("code"),
            project = response.getString("project"),
            wing = response.text("wing"),
            qrToken = candidate,
        )
    }

    suspend fun mutate(path: String, method: String, body: JSONObject, label: String): Boolean =
        withContext(Dispatchers.IO) {
        mutationLock.withLock {
            val user = userId()
            // The request id is added once and stored in the queued body, so every replay by sync
            // sends the same id.
            if (!body.has("client_request_id")) body.put("client_request_id", UUID.randomUUID().toString())
            // Queue first so the action survives a failed or blocked send.
            val id = local.enqueue(user, path, method, body.toString(), label)
            scheduleSync()
            // When OutboxOrder.isBlocked reports the new entry blocked by the user's pending list,
            // it stays queued and the method returns false, leaving the send to sync.
            val blocked = OutboxOrder.isBlocked(id, path, local.pending(user))
            if (blocked) return@withLock false
            // Returns true only when the send succeeds and the entry is removed. A network failure
            // leaves it queued for the worker. A server rejection marks it failed with the server
            // message and rethrows.
            try { perform(path, method, body); local.remove(user, id); true }
            catch (_: IOException) { offline = true; false }
            catch (error: ApiException) { local.fail(user, id, error.message ?: "Please review this action."); throw error }
        }
    }

    private fun perform(path: String, method: String, body: JSONObject) {
        // A "_file" key marks a multipart upload. version defaults to 0 and the MIME type to
        // image/jpeg.
        if (body.has("_file")) {
            val file = File(body.getString("_file"))
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", body.getString("type"))
                .addFormDataPart("version", body.optInt("version", 0).toString())
                .addFormDataPart("client_request_id", body.getString("client_request_id"))
                .addFormDataPart("file", file.name, file.asRequestBody(body.optString("_mime", "image/jpeg").toMediaType())).build()
            api.execute(path, method, multipart)
            // The file is deleted only after execute returns without throwing, so a failed upload
            // keeps it for the next replay.
            file.delete()
        } else api.request(path, method, body)
    }

    suspend fun upload(id: Long, uri: Uri, type: String, version: Int) = withContext(Dispatchers.IO) {
        // The first pass decodes only the bounds, to choose a sample size without loading the
        // pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        // Throws IllegalArgumentException when the bounds could not be read, for example when the
        // stream could not be opened.
        require(options.outWidth > 0 && options.outHeight > 0) { "Unable to read this photo." }
        var sample = 1
        // Doubles the sample until both sides are at most 1800. For 4000x3000, sample 2 gives
        // 2000, which is still too wide, and sample 4 gives 1000x750.
        while (options.outWidth / sample > 1800 || options.outHeight / sample > 1800) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalStateException("Unable to read this photo.")
        // The "evidence-" prefix in filesDir is what uploadVoice accepts and what logout deletes.
        val output = File(context.filesDir, "evidence-${UUID.randomUUID()}.jpg")
        FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        mutate("tickets/$id/media", "POST", JSONObject().put("type", type).put("version", version).put("_file", output.absolutePath), "Upload $type photo")
    }

    /**
     * Replays the user's queued operations in order under the shared lock and skips entries
     * OutboxOrder reports as blocked. IOException is not caught, so a network failure ends the
     * pass and reaches the caller. A rejection marks the entry failed, and only a 401 stops the
     * loop.
     */
    suspend fun sync() = withContext(Dispatchers.IO) {
        mutationLock.withLock {
            val user = userId()
            local.operations(user).forEach { item ->
                val blocked = OutboxOrder.isBlocked(item.id, item.path, local.pending(user))
                if (blocked) return@forEach
                try { perform(item.path, item.method, JSONObject(item.body)); local.remove(user, item.id) }
                catch (error: ApiException) { local.fail(user, item.id, error.message ?: "Action rejected"); if (error.status == 401) throw error }
            }
        }
    }

    suspend fun uploadVoice(id: Long, path: String, version: Int) = withContext(Dispatchers.IO) {
        // The path is made canonical first so that ".." segments or links cannot leave filesDir.
        // The file must then sit directly in filesDir, start with "evidence-" and be between 1 and
        // 10_485_760 bytes.
        val file = File(path).canonicalFile
        require(file.parentFile == context.filesDir.canonicalFile && file.name.startsWith("evidence-") && file.length() in 1..10_485_760L) { "Invalid voice note. Record a new note." }
        mutate("tickets/$id/media", "POST", JSONObject().put("type", "voice").put("version", version).put("_file", file.path).put("_mime", "audio/mp4"), "Upload voice note")
    }

    /**
     * Returns an empty list when signed out instead of throwing.
     */
    fun pending(): List<PendingAction> = session.user()?.userId?.let(local::pending).orEmpty()

    suspend fun retry(id: Long) = withContext(Dispatchers.IO) {
        // The lock is released before sync runs because sync takes the same non-reentrant Mutex.
        // Holding it across the call would deadlock.
        mutationLock.withLock { local.retry(userId(), id) }
        scheduleSync()
        sync()
    }

    /**
     * Removes the entry without taking the shared lock.
     */
    fun discard(id: Long) = local.remove(userId(), id)

    private fun scheduleSync() {
        // KEEP leaves an already enqueued "crm-outbox" job in place instead of adding another. The
        // job waits for a connected network.
        WorkManager.getInstance(context).enqueueUniqueWork("crm-outbox", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(SyncWorker::class.java).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }
    suspend fun checkout(invoiceId: Long): String = withContext(Dispatchers.IO) {
        // A new idempotency key is made on every call, so two taps create two checkout requests.
        JSONObject(api.request("payments/checkout", "POST", JSONObject().put("invoice_id", invoiceId).put("idempotency_key", UUID.randomUUID().toString())))
            .getString("url").also {
                // Only an https URL on the expected checkout host is returned. Anything else
                // throws IllegalArgumentException.
                require(Uri.parse(it).scheme == "https" && Uri.parse(it).host == "checkout.stripe.com") { "Invalid checkout destination." }
            }
    }

    suspend fun invoiceDocument(id: Long): Uri = withContext(Dispatchers.IO) {
        val html = api.request("invoices/$id/print")
        val directory = File(context.cacheDir, "invoices").apply { mkdirs() }
        // The invoice is written to cache/invoices as invoice-<id>.html, replacing any earlier
        // copy for the same id.
        val file = File(directory, "invoice-$id.html").apply { writeText(html) }
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // Server logout errors are ignored so local cleanup always runs.
        try { api.request("auth/logout", "POST") } catch (_: IOException) {} catch (_: ApiException) {}
        // The user id is read before session.clear, which runs last, because clearing the local
        // store needs it.
        val user = session.user()?.userId
        // Cancelled first so that no queued sync runs for a signed-out user.
        WorkManager.getInstance(context).cancelUniqueWork("crm-outbox")
        user?.let(local::clear)
        context.filesDir.listFiles().orEmpty().filter { it.name.startsWith("evidence-") }.forEach(File::delete)
        session.clear()
    }

    private fun ticket(json: JSONObject): Ticket {
        // Missing lift or project objects become empty objects, so lookups fall back to defaults.
        // The lift id then falls back to the top-level lift_id.
        val liftJson = json.optJSONObject("lift") ?: JSONObject()
        val projectJson = liftJson.optJSONObject("project") ?: JSONObject()
        // version defaults to 1. A comment without a user shows "Team" as author. The service
        // counts as completed whenever service_completed_at is non-null.
        return Ticket(json.getLong("id"), json.getString("title"), json.text("description"), json.getString("status"), json.getString("type"), json.getString("priority"),
            Lift(liftJson.optLong("id", json.optLong("lift_id")), liftJson.text("code"), projectJson.text("name"), liftJson.optJSONObject("wing")?.text("name").orEmpty()),
            json.text("scheduled_at"), projectJson.text("address"), projectJson.text("contact_phone"), json.optInt("version", 1),
            json.optJSONArray("comments").objects().map { Comment(it.optJSONObject("user")?.text("name") ?: "Team", it.text("comment"), it.text("created_at")) },
            json.optJSONArray("media").objects().map { Media(it.getLong("id"), it.getString("type")) },
            json.optJSONArray("logs").objects().map { History(it.getString("to_status"), it.text("note"), it.text("created_at")) }, json.text("staff_remark"), json.text("guest_name"), json.text("guest_phone"), json.optDouble("charge_amount", 0.0), json.optDouble("points_discount", 0.0), json.optLong("subscription_id", 0), !json.isNull("service_completed_at"), json.optJSONObject("employee")?.optJSONObject("user")?.text("name").orEmpty())
    }
}
