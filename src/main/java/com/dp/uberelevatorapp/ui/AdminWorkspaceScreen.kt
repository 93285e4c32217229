/*
 * Renders one admin module as a single screen. Its body switches, in priority order, between an
 * option picker, a field editor, a selected record, the settings sections and the module list.
 * State comes from a NativeAdminViewModel made per user, token and path, and every interaction
 * becomes a NativeAdminIntent sent through act. App-level navigation and errors go to send as an
 * AppIntent. A header bar, a progress bar and notices sit above the list, and a dialog shows a QR
 * label or HTML preview.
 */
package com.dp.uberelevatorapp.ui

import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.data.objects
import com.dp.uberelevatorapp.data.text
import com.dp.uberelevatorapp.domain.AdminField
import com.dp.uberelevatorapp.domain.AdminPresentation
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.NativeAdminIntent
import com.dp.uberelevatorapp.presentation.NativeAdminViewModel
import com.dp.uberelevatorapp.ui.AdminWorkspaceLabels as Labels
import com.dp.uberelevatorapp.ui.theme.BrandColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The admin module of state.adminPath: "/admin/<module>", optionally followed by a filter such as
 * "?project_id=12"; "create=1" opens the create editor as soon as the page offers it.
 */
@Composable
fun AdminWorkspace(state: AppState, send: (AppIntent) -> Unit, repository: CrmRepository) {
    // Without an admin path there is nothing to show, so the screen draws nothing.
    val path = state.adminPath ?: return
    // For "/admin/tickets?project_id=12&create=1", module is "tickets", query is ["project_id=12",
    // "create=1"] and filter is "project_id=12". With no '?', query is [""] and filter is empty.
    val module = path.removePrefix("/admin/").substringBefore('?')
    val query = path.substringAfter('?', "").split('&')
    val filter = query.filter { it.isNotBlank() && it != "create=1" }.joinToString("&")
    val context = LocalContext.current
    // Remembered per repository and path, so the factory captures the current module and filter.
    // It hands the view model the application context rather than the activity context.
    val factory = remember(repository, path) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                NativeAdminViewModel(repository, module, filter, context.applicationContext) as T
        }
    }
    // The key joins the user id, a hash of the token and the path. A different user, a new token
    // or a new path each gets a fresh view model instead of the stored one. A missing token hashes
    // as 0.
    val viewModel: NativeAdminViewModel = viewModel(key = "admin:${state.session?.userId}:${repository.session.token()?.hashCode() ?: 0}:$path", factory = factory)
    val adminState = viewModel.state.collectAsStateWithLifecycle()
    val ui = adminState.value
    // Remembered per view model, so children receive the same dispatch lambda across
    // recompositions.
    val act: (NativeAdminIntent) -> Unit = remember(viewModel) { viewModel::dispatch }
    // Starts at the current revision, so opening the screen does not refresh. Entered at revision
    // 3, nothing happens; when the app bumps it to 4, the effect sends one Refresh.
    var handledRevision by remember { mutableIntStateOf(state.adminRevision) }
    LaunchedEffect(state.adminRevision) {
        if (handledRevision != state.adminRevision) {
            handledRevision = state.adminRevision
            act(NativeAdminIntent.Refresh)
        }
    }
    // An expired session reported by the view model logs the whole app out.
    LaunchedEffect(ui.expired) {
        if (ui.expired) send(AppIntent.Logout)
    }
    // Saved per path, so the create editor opens only once, not again after rotation or when the
    // page reloads.
    var createOpened by rememberSaveable(path) { mutableStateOf(false) }
    // Keyed on the page's create action, so it runs again when a load first delivers one. The
    // editor then opens with no record.
    LaunchedEffect(ui.page?.create) {
        val create = ui.page?.create
        if ("create=1" in query && !createOpened && create != null) {
            createOpened = true
            act(NativeAdminIntent.Edit(create, null))
        }
    }
    // Seeded from the view model once. After that the field keeps its own text and pushes each
    // change as a Search intent.
    var search by rememberSaveable(path) { mutableStateOf(ui.search) }
    // Back leaves the picker, the editor, then the selected record, then this module.
    val back = {
        when {
            ui.picker != null -> act(NativeAdminIntent.Pick(null))
            ui.editor != null -> act(NativeAdminIntent.Cancel)
            ui.selected != null -> act(NativeAdminIntent.Select(null))
            else -> send(AppIntent.CloseAdmin)
        }
    }
    BackHandler(onBack = back)
    val page = ui.page
    val editor = ui.editor
    val selected = ui.selected
    val picker = ui.picker

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back, content = Labels.backIcon)
            // Falls back to the module's preset title when the page has no title or a blank one.
            Text(page?.title?.ifBlank { null } ?: AdminPresentation.module(module).title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = { act(NativeAdminIntent.Refresh) }, enabled = !ui.loading, content = Labels.refreshIcon)
            // Offered only when other admin screens are stacked, and closes all of them at once.
            if (state.adminHistory.isNotEmpty()) TextButton(onClick = { send(AppIntent.CloseAllAdmin) }) { Text("Close") }
        }
        // One progress bar covers page loading, saving and picker loading.
        if (ui.loading || ui.saving || picker?.loading == true) LinearProgressIndicator(Modifier.fillMaxWidth())
        (ui.error ?: ui.message)?.let { text ->
            AdminNotice(text, ui.error != null, { act(NativeAdminIntent.Dismiss) }) {
                // Retry reloads the page, and it is offered only for errors raised outside the
                // editor.
                if (ui.error != null && editor == null) TextButton(onClick = { act(NativeAdminIntent.Refresh) }, content = Labels.retryLabel)
            }
        }
        (state.error ?: state.message)?.let { AdminNotice(it, state.error != null, { send(AppIntent.DismissMessage) }) }

        // Exactly one branch fills the list. The order of the when puts the picker over the
        // editor, the editor over a selected record, and that record over the module views.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when {
                picker != null -> {
                    val multi = picker.field.type == "multi"
                    // For a multi field, the chosen values come from the editor's JSON array under
                    // the field key. For other fields the list stays empty and no checkboxes are
                    // drawn.
                    val chosen = editor?.values?.optJSONArray(picker.field.key)?.let { array -> (0 until array.length()).map(array::optString) }.orEmpty()
                    item { Text(AdminPresentation.label(picker.field.key, picker.field.label), fontSize = 24.sp, fontWeight = FontWeight.Bold) }
                    // Only lookup fields get a search box, and typing in it sends PickerSearch.
                    if (picker.field.lookup != null) item {
                        OutlinedTextField(picker.query, { act(NativeAdminIntent.PickerSearch(it)) }, Modifier.fillMaxWidth(), singleLine = true, placeholder = Labels.searchPlaceholder, leadingIcon = Labels.searchIcon)
                    }
                    items(picker.options) { option ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = ChooseOptionClick(act, option)).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (multi) Checkbox(option.value in chosen, ChooseOptionToggle(act, option))
                            Text(option.label, fontSize = 15.sp)
                        }
                    }
                    // Load more shows while picker.page is below lastPage, as on page 2 of 3, and
                    // is disabled during a load.
                    if (picker.page < picker.lastPage) item { TextButton(onClick = { act(NativeAdminIntent.MoreOptions) }, enabled = !picker.loading, content = Labels.loadMoreLabel) }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedButton(onClick = { act(NativeAdminIntent.Pick(null)) }, modifier = Modifier.weight(1f), content = Labels.backToEditingLabel)
                            // A single choice needs no Done button. Multi selection offers one
                            // beside the back button, and both close the picker.
                            if (multi) Button(onClick = { act(NativeAdminIntent.Pick(null)) }, modifier = Modifier.weight(1f), content = Labels.pickerDoneLabel)
                        }
                    }
                }
                editor != null -> {
                    // An editor opened for a settings section is titled by that section; otherwise
                    // it uses the action label.
                    item { Text(editor.section ?: editor.action.label, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
                    // A field is kept when it belongs to the open section, or no section is set,
                    // and AdminPresentation.fieldVisible allows it. fieldVisible receives the
                    // stock-movements flag and the current "type" value, so visibility can follow
                    // the edited type. Kept fields are grouped under uppercase headers.
                    editor.action.fields.filter {
                        (editor.section == null || AdminPresentation.group(module, it.key) == editor.section) &&
                            AdminPresentation.fieldVisible(it.key, module == "stock-movements", editor.values.text("type"))
                    }.groupBy { AdminPresentation.group(module, it.key) }.forEach { (group, fields) ->
                        item { Text(group.uppercase(), fontSize = 11.sp, color = BrandColors.Muted, letterSpacing = 1.3.sp) }
                        // Keyed by field key, so each input keeps its own remembered state, such
                        // as an open date picker, when other fields appear or vanish.
                        items(fields, key = { it.key }) { field -> AdminFieldInput(field, editor.values, act) }
                    }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedButton(onClick = { act(NativeAdminIntent.Cancel) }, enabled = !ui.saving, modifier = Modifier.weight(1f), content = Labels.cancelLabel)
                            // Cancel and save are disabled together while a save is running.
                            Button(onClick = { act(NativeAdminIntent.Save) }, enabled = !ui.saving, modifier = Modifier.weight(1f)) { Text(editor.action.label) }
                        }
                    }
                }
                selected != null -> {
                    // Tapping the record card here deselects it and returns to the list.
                    item { AdminRecordCard(module, selected, repository) { act(NativeAdminIntent.Select(null)) } }
                    if (selected.details.isNotEmpty()) item { AdminPanel { selected.details.forEach { (label, value) -> AdminInfo(label, value) } } }
                    // The actions header is added only when there are actions to list under it.
                    if (selected.actions.isNotEmpty()) item(content = actionsHeaderLambda)
                    // Keys are positional, as in "action-0" and "action-1".
                    items(selected.actions.size, AdminActionItemKey({ index, _ -> "action-$index" }, selected.actions), AdminActionContentType(selected.actions)) {
                        AdminActionItem(selected.actions, act, selected)(this, it)
                    }
                }
                // Settings show the first record's edit action split into tappable sections, one
                // per field group. Tapping a section opens the editor limited to that section.
                module == "settings" -> {
                    item(content = makeItYoursLambda)
                    val record = page?.records?.firstOrNull()
                    // Only a record with an "edit" action gets section buttons. A loaded page
                    // without one shows the read-only notice instead.
                    val edit = record?.actions?.firstOrNull { it.key == "edit" }
                    if (record != null && edit != null) {
                        // distinct keeps the order in which groups first appear, so sections are
                        // listed in field order.
                        items(edit.fields.map { AdminPresentation.group(module, it.key) }.distinct(), key = { "section-$it" }) { section ->
                            Surface(onClick = { act(NativeAdminIntent.Edit(edit, record, section)) }, shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, BrandColors.Line)) {
                                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(section, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    ServiceGlyph(ServiceSymbol.ChevronRight, BrandColors.Muted, Modifier.size(16.dp))
                                }
                            }
                        }
                    } else if (page != null) item(content = readOnlyAccessLambda)
                    // The settings record's details are listed below the sections, keyed by
                    // position.
                    val details = record?.details.orEmpty()
                    items(details.size, AdminSettingsMenuKey({ index, _ -> "setting-$index" }, details), AdminSettingsMenuContentType(details)) {
                        AdminSettingsMenuItem(details)(this, it)
                    }
                }
                else -> {
                    item { Text(AdminPresentation.module(module).description, color = BrandColors.Muted, fontSize = 13.sp) }
                    item {
                        OutlinedTextField(
                            value = search, onValueChange = { search = it; act(NativeAdminIntent.Search(it)) },
                            modifier = Modifier.fillMaxWidth(), singleLine = true,
                            placeholder = Labels.searchPlaceholder, leadingIcon = Labels.searchIcon,
                            shape = RoundedCornerShape(50),
                            colors = OutlinedTextFieldDefaults.colors(unfocusedContainerColor = Color.White, unfocusedBorderColor = Color.Transparent)
                        )
                    }
                    val statuses = AdminPresentation.statusOptions(module)
                    if (statuses.isNotEmpty()) item {
                        // Tab 0 is All, and tab i maps to statuses[i-1]. indexOf gives -1 for an
                        // empty or unknown filter, so +1 selects All. With statuses ["open",
                        // "closed"] and filter "closed", the selected tab is 2.
                        ServiceTabs(listOf("All") + statuses.map(::serviceStatusLabel), statuses.indexOf(ui.statusFilter) + 1, { act(NativeAdminIntent.Status(if (it == 0) "" else statuses[it - 1])) })
                    }
                    page?.filters.orEmpty().forEach { filter ->
                        item {
                            Text(filter.label, color = BrandColors.Muted, fontSize = 12.sp)
                            // Server-provided filters use the same All-first mapping, compared
                            // against the current value for filter.key.
                            ServiceTabs(listOf("All") + filter.options.map { it.label }, filter.options.indexOfFirst { it.value == ui.filters[filter.key] } + 1, {
                                act(NativeAdminIntent.Filter(filter.key, if (it == 0) "" else filter.options[it - 1].value))
                            })
                        }
                    }
                    // The list is always limited to from..to, so the range shows in every list.
                    item {
                        // Each range button sends the new from and to together in one Dates
                        // intent.
                        val dates = { range: Pair<String, String> -> act(NativeAdminIntent.Dates(range.first, range.second)) }
                        Text("${serviceDate(ui.from)} – ${serviceDate(ui.to)}", color = BrandColors.Muted, fontSize = 12.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Previous and Next ask shiftRange for the neighbouring range in each
                            // direction.
                            TextButton(onClick = { dates(AdminPresentation.shiftRange(ui.from, ui.to, -1)) }, content = Labels.previousRangeLabel)
                            // Today keeps roughly the current range size. A span under 7 days asks
                            // dateRange for mode 0, under 32 days for mode 1, and otherwise for
                            // mode 2, so 6, 20 and 90 days give 0, 1 and 2. LocalDate.parse throws
                            // if from or to is not an ISO date.
                            TextButton(onClick = {
                                val days = ChronoUnit.DAYS.between(LocalDate.parse(ui.from), LocalDate.parse(ui.to))
                                dates(AdminPresentation.dateRange(LocalDate.now(), if (days < 7) 0 else if (days < 32) 1 else 2))
                            }, content = Labels.todayLabel)
                            TextButton(onClick = { dates(AdminPresentation.shiftRange(ui.from, ui.to, 1)) }, content = Labels.nextRangeLabel)
                        }
                    }
                    // The page's create action comes first, followed by any extra actions.
                    val pageActions = listOfNotNull(page?.create) + page?.extraActions.orEmpty()
                    items(pageActions.size, AdminActionItemKey({ index, _ -> "page-action-$index" }, pageActions), AdminActionContentType(pageActions)) {
                        AdminActionItem(pageActions, act, null)(this, it)
                    }
                    val records = page?.records.orEmpty()
                    // Records are keyed by their id, so rows keep their state across reloads and
                    // paging.
                    items(records.size, AdminRecordItemKey({ _, record -> record.id }, records), AdminRecordContentType(records)) {
                        // Reports use the report card layout. Other modules use AdminRecordItem,
                        // which also receives the repository, act and the state holder.
                        if (module == "reports") AdminReportCardItem(records)(this, it) else AdminRecordItem(records, module, repository, act, adminState)(this, it)
                    }
                    // The empty message waits for a loaded page, so it does not appear during the
                    // first load. The reports module never shows it.
                    if (page != null && records.isEmpty() && module != "reports") item {
                        // While a search is set, the message suggests another search. The button
                        // clears both the local field and the view model's search.
                        ServiceEmpty("No records found", if (ui.search.isBlank()) AdminPresentation.module(module).description else "Try a different search.")
                        if (ui.search.isNotBlank()) TextButton(onClick = { search = ""; act(NativeAdminIntent.Search("")) }, content = Labels.clearSearchLabel)
                    }
                    // Paging appears only beyond one page, and each button is disabled at its end.
                    if (page != null && page.lastPage > 1) item {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedButton(onClick = { act(NativeAdminIntent.Page(page.page - 1)) }, enabled = page.page > 1, content = Labels.previousPageLabel)
                            Text("${page.page} / ${page.lastPage}", Modifier.weight(1f), color = BrandColors.Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                            OutlinedButton(onClick = { act(NativeAdminIntent.Page(page.page + 1)) }, enabled = page.page < page.lastPage, content = Labels.nextPageLabel)
                        }
                    }
                    // Reports add an employee performance table below the record cards.
                    if (module == "reports" && page != null) {
                        val performance = page.performance
                        item(content = performanceOverviewLambda)
                        if (performance.isEmpty()) item(content = noEmployeeRecordsLambda) else {
                            // Column headers come from the first employee's detail labels. Later
                            // rows fill cells by position, so columns line up only when every
                            // employee lists details in the same order.
                            item { PerformanceRow("Employee", performance.first().details.map { it.first }, header = true) }
                            items(performance.size, AdminPerformanceItemKey({ index, _ -> "performance-$index" }, performance), AdminPerformanceContentType(performance)) {
                                PerformanceRow(performance[it].title, performance[it].details.map { detail -> detail.second })
                            }
                        }
                    }
                }
            }
        }
    }

    // A save may answer with a preview (HTML) and a lift QR label (base64 PNG); Dismiss clears both.
    val qr = remember(ui.qrImage) {
        // Only the text after the first comma is decoded, which drops a data-url prefix such as
        // "data:image/png;base64,". A string with no comma is decoded whole. Bad base64 or bytes
        // that are not an image leave qr null.
        ui.qrImage?.let { runCatching { Base64.decode(it.substringAfter(','), Base64.DEFAULT).let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } }.getOrNull() }
    }
    val preview = ui.preview
    // The dialog shows while either the QR image or the preview is present. Done and an outside
    // tap both send Dismiss.
    if (preview != null || qr != null) AlertDialog(
        onDismissRequest = { act(NativeAdminIntent.Dismiss) },
        confirmButton = { TextButton(onClick = { act(NativeAdminIntent.Dismiss) }, content = Labels.doneLabel) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                qr?.let {
                    Text(ui.qrLabel, fontWeight = FontWeight.SemiBold)
                    Image(it.asImageBitmap(), ui.qrLabel, Modifier.size(240.dp))
                    // Failures from the QR actions are passed up as app errors.
                    AdminQrActions(it, ui.qrLabel) { message -> send(AppIntent.ReportError(message)) }
                }
                // The HTML is loaded with a null base url, so relative links inside it have no
                // server address to resolve against.
                preview?.let { html ->
                    AndroidView(factory = ::WebView, modifier = Modifier.fillMaxWidth().height(420.dp), update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) })
                }
            }
        }
    )
}

/**
 * A tappable banner whose onClick the callers use to dismiss it. Errors use the primary container
 * and primary text colors; messages use mist and ink. action fills an optional trailing slot, such
 * as the retry button.
 */
@Composable
private fun AdminNotice(text: String, error: Boolean, onClick: () -> Unit, action: @Composable () -> Unit = {}) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), shape = RoundedCornerShape(14.dp), color = if (error) BrandColors.PrimaryContainer else BrandColors.Mist) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), color = if (error) BrandColors.Primary else BrandColors.Ink, fontSize = 13.sp)
            action()
        }
    }
}

/**
 * The title column has weight 1.6 against 1 for each cell. With three cells the title takes
 * 1.6/4.6 of the width, about 35 percent. Header rows use muted, non-bold text.
 */
@Composable
private fun PerformanceRow(title: String, cells: List<String>, header: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, Modifier.weight(1.6f), color = if (header) BrandColors.Muted else BrandColors.Ink, fontSize = 13.sp, fontWeight = if (header) FontWeight.Normal else FontWeight.SemiBold)
        cells.forEach { Text(it, Modifier.weight(1f), color = if (header) BrandColors.Muted else BrandColors.Ink, fontSize = 13.sp, textAlign = TextAlign.End) }
    }
}

/** A tappable value: the label above the current value, as in AdminInfo. */
@Composable
private fun AdminValueField(label: String, value: String, onClick: () -> Unit) {
    // Used for values chosen through a picker, a dialog or a file chooser rather than typed.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White, border = BorderStroke(1.dp, BrandColors.Line)) {
        Box(Modifier.padding(16.dp)) { AdminInfo(label, value) }
    }
}

/**
 * Picks the input for one editor field from its key and type. Every edit is reported as
 * Change(key, value), where value may be a string, a boolean, a JSONArray or null. Types without a
 * special case fall back to a text field whose keyboard, line count and masking follow the type.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdminFieldInput(field: AdminField, values: JSONObject, act: (NativeAdminIntent) -> Unit) {
    // Required fields get a trailing asterisk, as in "Name *".
    val label = AdminPresentation.label(field.key, field.label) + if (field.required) " *" else ""
    val value = values.text(field.key)
    val change = { next: Any? -> act(NativeAdminIntent.Change(field.key, next)) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when {
            field.key == "additional_services" -> {
                // A list of included services, each {name, included, description}.
                val services = values.optJSONArray(field.key).objects()
                val update = { list: List<JSONObject> -> change(JSONArray(list)) }
                Text(label, color = BrandColors.Muted, fontSize = 12.sp)
                services.forEachIndexed { index, service ->
                    AdminPanel {
                        // Each edit copies the edited service through its JSON text, so the
                        // current objects are not mutated, then sends the whole new array.
                        listOf("name" to Labels.serviceNameLabel, "included" to Labels.includedQuantityLabel, "description" to Labels.whatsIncludedLabel).forEach { (key, serviceLabel) ->
                            OutlinedTextField(service.text(key), { text ->
                                update(services.mapIndexed { i, item -> if (i == index) JSONObject(item.toString()).put(key, text) else item })
                            }, Modifier.fillMaxWidth(), label = serviceLabel, keyboardOptions = KeyboardOptions(keyboardType = if (key == "included") KeyboardType.Number else KeyboardType.Text))
                        }
                        // Removal filters out the service by index; the add button below appends
                        // an empty object.
                        TextButton(onClick = { update(services.filterIndexed { i, _ -> i != index }) }, content = Labels.removeServiceLabel)
                    }
                }
                TextButton(onClick = { update(services + JSONObject()) }, content = Labels.addServiceLabel)
            }
            // Lookup, select and multi fields open the picker. The shown text prefers a
            // "<key>__label" value. Without one, a multi field shows a count such as "3 selected",
            // and other fields show the matching option label or else the raw value.
            field.lookup != null || field.type == "select" || field.type == "multi" -> AdminValueField(
                label,
                values.text("${field.key}__label").ifBlank {
                    if (field.type == "multi") values.optJSONArray(field.key)?.let { "${it.length()} selected" }.orEmpty()
                    else field.options.firstOrNull { it.value == value }?.label ?: value
                },
            ) { act(NativeAdminIntent.Pick(field)) }
            field.type == "date" -> {
                // Remembered per field, so the picker's open state stays with this field's input.
                var picking by remember { mutableStateOf(false) }
                AdminValueField(label, value) { picking = true }
                // change(null) clears the stored date.
                if (value.isNotBlank()) TextButton(onClick = { change(null) }, content = Labels.clearDateLabel)
                if (picking) {
                    // The first ten characters are parsed as yyyy-MM-dd and turned into UTC
                    // midnight millis, the form DatePicker uses. An unparsable value opens the
                    // picker with no selection.
                    val dateState = rememberDatePickerState(runCatching { LocalDate.parse(value.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull())
                    // Confirming converts the selection back through UTC, so the saved text is the
                    // day that was picked. The Clear button also sets null, while tapping outside
                    // only closes the dialog.
                    DatePickerDialog(
                        onDismissRequest = { picking = false },
                        confirmButton = {
                            TextButton(onClick = {
                                picking = false
                                change(dateState.selectedDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() })
                            }, content = Labels.doneLabel)
                        },
                        dismissButton = { TextButton(onClick = { picking = false; change(null) }, content = Labels.clearLabel) },
                    ) { DatePicker(dateState) }
                }
            }
            field.type == "image" -> {
                // The launcher has to be registered during composition. The chosen content uri is
                // sent as Upload, and a cancelled chooser sends nothing.
                val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { act(NativeAdminIntent.Upload(field.key, it)) } }
                // Only the last path segment is shown, so "uploads/photo.jpg" reads as
                // "photo.jpg".
                AdminValueField(label, value.substringAfterLast('/')) { launcher.launch("image/*") }
                if (value.isNotBlank()) TextButton(onClick = { change(null) }, content = Labels.removeImageLabel)
            }
            field.type == "boolean" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), fontSize = 14.sp)
                // The value is stored as text, so both "true" and "1" read as on; toggling sends a
                // boolean.
                Switch(checked = value == "true" || value == "1", onCheckedChange = { change(it) })
            }
            else -> OutlinedTextField(
                value, { change(it) }, Modifier.fillMaxWidth(), label = { Text(label) },
                singleLine = field.type != "textarea", minLines = if (field.type == "textarea") 3 else 1,
                keyboardOptions = KeyboardOptions(keyboardType = when (field.type) { "number" -> KeyboardType.Number; "tel" -> KeyboardType.Phone; "email" -> KeyboardType.Email; else -> KeyboardType.Text }),
                visualTransformation = if (field.type == "password") PasswordVisualTransformation() else VisualTransformation.None,
            )
        }
    }
}
