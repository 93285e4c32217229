/*
 * Drives one admin screen for a single module by holding all screen data in one NativeAdminState
 * flow and turning each NativeAdminIntent from dispatch into state updates and network calls. List
 * loads, picker lookups, saves and uploads run in viewModelScope, do their I/O on Dispatchers.IO,
 * and write results back through the same mutable flow. loadJob and pickerJob keep only the newest
 * list and picker request alive, because starting a new one cancels the old one. Every error is
 * routed through failure. The first page loads on construction, and a successful save reloads the
 * current page.
 */
package com.dp.uberelevatorapp.presentation

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dp.uberelevatorapp.data.ApiException
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AdminEditor
import com.dp.uberelevatorapp.domain.AdminOption
import com.dp.uberelevatorapp.domain.AdminPicker
import com.dp.uberelevatorapp.domain.NativeAdminIntent
import com.dp.uberelevatorapp.domain.NativeAdminState
import com.dp.uberelevatorapp.domain.adminPage
import com.dp.uberelevatorapp.domain.objects
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * module is used as the endpoint path segment for every request. filter is a raw query fragment:
 * it is appended to every list load and also parsed for a project_id prefill.
 */
class NativeAdminViewModel(
    private val repo: CrmRepository,
    val module: String,
    private val filter: String,
    private val context: Context,
) : ViewModel() {
    /**
     * The default range runs from the first to the last day of the current month. The end is found
     * as the first day plus one month minus one day, so a 30-day month gives day 1 to day 30 and
     * LocalDate handles month length.
     */
    private val mutable = MutableStateFlow(NativeAdminState(from = LocalDate.now().withDayOfMonth(1).toString(), to = LocalDate.now().withDayOfMonth(1).plusMonths(1).minusDays(1).toString()))
    val state: StateFlow<NativeAdminState> = mutable.asStateFlow()
    /**
     * Holding these jobs lets a newer list load or picker load cancel the older one, so a slow
     * stale response can never overwrite fresher state.
     */
    private var loadJob: Job? = null
    private var pickerJob: Job? = null

    init { load() }

    fun dispatch(intent: NativeAdminIntent) {
        when (intent) {
            // Refresh is ignored while saving or while an editor is open, so a reload cannot
            // disturb an in-progress form. It keeps the current page number.
            NativeAdminIntent.Refresh -> if (!state.value.saving && state.value.editor == null) load(state.value.page?.page ?: 1)
            is NativeAdminIntent.Search -> { mutable.update { it.copy(search = intent.value, selected = null) }; load(debounce = true) }
            is NativeAdminIntent.Status -> { mutable.update { it.copy(statusFilter = intent.value, selected = null) }; load() }
            is NativeAdminIntent.Filter -> { mutable.update { it.copy(filters = it.filters + (intent.key to intent.value), selected = null) }; load() }
            is NativeAdminIntent.Dates -> { mutable.update { it.copy(from = intent.from, to = intent.to, selected = null) }; load() }
            is NativeAdminIntent.Page -> load(intent.number)
            is NativeAdminIntent.Select -> mutable.update { it.copy(selected = intent.row) }
            is NativeAdminIntent.Edit -> {
                // For edit and remark, the form starts from the row's value, treating JSON null as
                // missing, then falls back to the field default, then to JSON null. Other actions
                // use defaults only. Any "__label" companion is copied so picker fields show text.
                val values = JSONObject()
                intent.action.fields.forEach { field ->
                    values.put(
                        field.key,
                        if (intent.action.key == "edit" || intent.action.key == "remark") {
                            intent.row?.values?.opt(field.key)?.takeUnless { it == JSONObject.NULL }
                                ?: field.default
                                ?: JSONObject.NULL
                        } else {
                            field.default ?: JSONObject.NULL
                        },
                    )
                    intent.row?.values?.opt("${field.key}__label")?.let { values.put("${field.key}__label", it) }
                }
                // A new invoice gets a number such as "INV-" plus the first eight UUID characters
                // uppercased, for example "INV-3F2A9C1B".
                if (module == "invoices" && intent.action.key == "create") values.put("number", "INV-${UUID.randomUUID().toString().take(8).uppercase()}")
                // With filter "project_id=42", a wings or lifts form is prefilled with project_id
                // "42" as a string.
                if (module in setOf("wings", "lifts") && filter.startsWith("project_id=")) values.put("project_id", filter.substringAfter('='))
                // Opening an editor issues a fresh requestId, which save later sends as
                // client_request_id.
                mutable.update { it.copy(editor = AdminEditor(intent.action, intent.row, values, UUID.randomUUID().toString(), intent.section), error = null, message = null) }
            }
            is NativeAdminIntent.Change -> change(intent.key, intent.value)
            // Cancel is refused mid-save. It also stops any pending option lookup so its result
            // cannot reopen stale picker data.
            NativeAdminIntent.Cancel -> if (!state.value.saving) {
                pickerJob?.cancel()
                mutable.update { it.copy(editor = null, picker = null, error = null) }
            }
            NativeAdminIntent.Save -> if (!state.value.saving) save()
            is NativeAdminIntent.Pick -> {
                pickerJob?.cancel()
                // A null field closes the picker. Otherwise the picker opens with the field's
                // static options, and lookup fields then fetch from the server.
                mutable.update { it.copy(picker = intent.field?.let { field -> AdminPicker(field, options = field.options) }) }
                if (intent.field?.lookup != null) loadOptions()
            }
            is NativeAdminIntent.PickerSearch -> {
                mutable.update { it.copy(picker = it.picker?.copy(query = intent.value)) }
                if (state.value.picker?.field?.lookup != null) loadOptions(debounce = true)
            }
            // Asks for the next page. loadOptions appends results for any page above 1.
            NativeAdminIntent.MoreOptions -> loadOptions((state.value.picker?.page ?: 1) + 1)
            is NativeAdminIntent.Choose -> {
                val picker = state.value.picker ?: return
                val field = picker.field ?: return
                // Multi fields toggle membership in a string list read from the current array.
                // Selecting two values labels the field "2 selected" and leaves the picker open,
                // while single fields store value and label, then close the picker.
                if (field.type == "multi") {
                    val values = state.value.editor?.values?.optJSONArray(field.key)
                        ?.let { array -> (0 until array.length()).map(array::optString).toMutableList() }
                        ?: mutableListOf()
                    if (intent.option.value in values) values.remove(intent.option.value) else values.add(intent.option.value)
                    change(field.key, JSONArray(values))
                    change("${field.key}__label", "${values.size} selected")
                } else {
                    change(field.key, intent.option.value)
                    change("${field.key}__label", intent.option.label)
                    mutable.update { it.copy(picker = null) }
                }
            }
            is NativeAdminIntent.Upload -> upload(intent.field, intent.uri)
            // Dismiss clears messages and any preview or QR image, but leaves the editor
            // untouched.
            NativeAdminIntent.Dismiss -> mutable.update { it.copy(error = null, message = null, preview = null, qrImage = null) }
        }
    }

    /**
     * Does nothing when no editor is open. The values are copied through a JSON round trip, so a
     * new object reaches the flow instead of mutating the previous state's JSONObject.
     */
    private fun change(key: String, value: Any?) = mutable.update {
        val editor = it.editor ?: return@update it
        val values = JSONObject(editor.values.toString()).put(key, value ?: JSONObject.NULL)
        // Changing a parent clears its dependent child and that child's label, so a wing or source
        // from the old parent cannot be saved.
        if (key == "project_id") values.put("wing_id", JSONObject.NULL).remove("wing_id__label")
        if (key == "product_id") values.put("source_id", JSONObject.NULL).remove("source_id__label")
        // Only in forms that contain product_id does a type change reset these four dependent
        // fields.
        if (key == "type" && editor.action.fields.any { field -> field.key == "product_id" }) {
            listOf("employee_id", "source_id", "ticket_id", "unit_cost").forEach {
                values.put(it, JSONObject.NULL)
                values.remove("${it}__label")
            }
        }
        // Each edit gets a new requestId, so a retry reuses the same id only while the values are
        // unchanged.
        it.copy(editor = editor.copy(values = values, requestId = UUID.randomUUID().toString()))
    }

    internal fun failure(e: Exception) {
        // Cancellation is rethrown so that superseded jobs never surface as errors.
        if (e is CancellationException) throw e
        mutable.update {
            it.copy(
                error = if (e is IOException) "Could not connect. Your changes are kept here; reconnect and retry." else e.message ?: "Unable to complete this action.",
                expired = e is ApiException && e.status == 401,
            )
        }
    }

    private fun load(page: Int = 1, debounce: Boolean = false) {
        // Cancelling here, and also during the 300 ms delay, drops earlier keystrokes, so only the
        // last search reaches the server.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (debounce) delay(300)
            mutable.update { it.copy(loading = true, error = null) }
            try {
                // State is read after the delay so the query reflects the latest filters. A blank
                // status and blank filter values are omitted. Uri.encode turns "a b" into "a%20b".
                val current = state.value
                val query = "search=${Uri.encode(current.search)}&from=${current.from}&to=${current.to}" +
                    (if (current.statusFilter.isBlank()) "" else "&status=${Uri.encode(current.statusFilter)}") +
                    current.filters.filterValues(String::isNotBlank).entries.joinToString("") { "&${Uri.encode(it.key)}=${Uri.encode(it.value)}" } +
                    if (filter.isBlank()) "" else "&$filter"
                val loaded = withContext(Dispatchers.IO) { JSONObject(repo.api.request("admin/native/$module?page=$page&$query")).adminPage() }
                // A selected row is replaced by its fresh copy with the same id, or kept as-is
                // when it is not on the new page.
                mutable.update { value -> value.copy(page = loaded, selected = value.selected?.let { selected -> loaded.records.firstOrNull { it.id == selected.id } ?: selected }) }
            } catch (e: Exception) {
                // On 401 or 403, all loaded data and open forms are cleared before the error is
                // shown.
                if (e is ApiException && e.status in setOf(401, 403)) mutable.update { it.copy(page = null, selected = null, editor = null, picker = null) }
                failure(e)
            } finally {
                // A superseded load leaves loading to the newer one still in flight.
                if (isActive) mutable.update { it.copy(loading = false) }
            }
        }
    }

    private fun loadOptions(page: Int = 1, debounce: Boolean = false) {
        pickerJob?.cancel()
        pickerJob = viewModelScope.launch {
            if (debounce) delay(300)
            // The picker may have been closed during the debounce, in which case nothing is
            // fetched.
            val picker = state.value.picker ?: return@launch
            mutable.update { it.copy(picker = it.picker?.copy(loading = true)) }
            try {
                val recordId = state.value.editor?.record?.id
                // Scope ids are sent only when numeric: "17" gives "&project_id=17", while a JSON
                // null reads as "null" and is skipped.
                val scope = listOf("project_id", "product_id").mapNotNull { key ->
                    val raw = state.value.editor?.values?.optString(key)
                    if (raw?.toLongOrNull() == null) null else "&$key=$raw"
                }.joinToString("")
                val response = withContext(Dispatchers.IO) {
                    JSONObject(repo.api.request(
                        "admin/native/$module/lookup/${picker.field.lookup}?page=$page&search=${Uri.encode(picker.query)}" +
                            (if (recordId == null) "" else "&record=$recordId") + scope,
                    ))
                }
                // Every option needs string value and label keys, because getString throws
                // otherwise and the error goes to failure.
                val options = response.getJSONArray("data").objects().map { AdminOption(it.getString("value"), it.getString("label")) }
                mutable.update {
                    it.copy(picker = it.picker?.copy(
                        options = if (page == 1) options else picker.options + options,
                        page = page,
                        lastPage = response.optInt("last_page", 1),
                        loading = false,
                    ))
                }
            } catch (e: Exception) {
                failure(e)
                // The spinner is cleared on failure, while the picker and its options stay as they
                // were.
                mutable.update { it.copy(picker = it.picker?.copy(loading = false)) }
            }
        }
    }

    private fun save() = viewModelScope.launch {
        // The editor is snapshotted, so edits made during the request are not part of this save.
        val editor = state.value.editor ?: return@launch
        mutable.update { it.copy(saving = true, error = null) }
        try {
            val body = JSONObject().put("client_request_id", editor.requestId)
            editor.action.fields.forEach { field ->
                val value = editor.values.opt(field.key) ?: JSONObject.NULL
                // Dotted keys are sent as nested objects: "parent.child" -> {"parent": {"child": value}}
                if (field.key.contains('.')) {
                    // Only the first dot splits: "a.b.c" becomes {"a": {"b.c": value}}.
                    val parent = field.key.substringBefore('.')
                    body.optJSONObject(parent)?.put(field.key.substringAfter('.'), value)
                        ?: body.put(parent, JSONObject().put(field.key.substringAfter('.'), value))
                } else {
                    body.put(field.key, value)
                }
            }
            // version and updated_at are sent only when the record carries them.
            editor.record?.version?.let { body.put("version", it) }
            editor.record?.updatedAt?.let { body.put("updated_at", it) }
            // An action "approve" on record 5 posts to "/5/approve". Edit and record-level actions
            // need editor.record, while create, generate and read-all do not.
            val suffix = when (val key = editor.action.key) {
                "create" -> ""
                "edit" -> "/${editor.record!!.id}"
                "generate" -> "/generate"
                "read-all" -> "/read-all"
                else -> "/${editor.record!!.id}/$key"
            }
            // Only edit uses PATCH, and every other action uses POST.
            val method = if (editor.action.key == "edit") "PATCH" else "POST"
            val response = withContext(Dispatchers.IO) {
                JSONObject(repo.api.request("admin/native/$module$suffix", method, body))
            }
            // Blank preview or qr_png fields become null so no empty image is shown. The message
            // defaults to "Saved".
            mutable.update {
                it.copy(
                    editor = null,
                    selected = null,
                    message = response.optString("message", "Saved"),
                    preview = response.optString("preview").ifBlank { null },
                    qrImage = response.optString("qr_png").ifBlank { null },
                    qrLabel = response.optString("qr_label"),
                )
            }
            // Reloads the current page through a new loadJob so the list reflects the saved
            // change.
            load(state.value.page?.page ?: 1)
        } catch (e: Exception) {
            failure(e)
        } finally {
            // saving is cleared on both success and failure, re-enabling Save, Cancel and Refresh.
            mutable.update { it.copy(saving = false) }
        }
    }

    private fun upload(field: String, uri: Uri) = viewModelScope.launch {
        mutable.update { it.copy(saving = true, error = null) }
        try {
            val token = withContext(Dispatchers.IO) {
                // An unknown MIME type is treated as JPEG. Only JPEG, PNG and WebP pass, and
                // others fail through failure with the require message.
                val type = context.contentResolver.getType(uri) ?: "image/jpeg"
                require(type in setOf("image/jpeg", "image/png", "image/webp")) { "Choose a JPG, PNG or WebP image." }
                val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Stop reading once the size limit is exceeded; the size check below rejects it.
                    while (output.size() <= 2 * 1024 * 1024) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                } ?: error("Unable to open image")
                require(bytes.size <= 2 * 1024 * 1024) { "Choose an image smaller than 2 MB." }
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "image.${when (type) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }}", bytes.toRequestBody(type.toMediaType()))
                    .build()
                // The returned token becomes the field value. If the editor was closed meanwhile,
                // change ignores it.
                JSONObject(repo.api.execute("admin/native/$module/upload", "POST", body)).getString("token")
            }
            change(field, token)
        } catch (e: Exception) {
            failure(e)
        } finally {
            mutable.update { it.copy(saving = false) }
        }
    }

}
