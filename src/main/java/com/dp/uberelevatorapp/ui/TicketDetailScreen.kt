/*
 * Renders one service ticket as a scrolling list. The list holds a summary panel, the status
 * buttons the role may use, visit photos, the activity history, and the team conversation with a
 * voice recorder and a message box. Every change leaves through onIntent as an AppIntent, so the
 * screen keeps only local UI state: the draft message, the pending note dialog and the chosen
 * photo type. Two dialogs sit outside the list. One asks for a note for statuses that need it. The
 * other picks a photo source and starts either the content picker or the camera. Photo bitmaps
 * load off the main thread through the repository.
 */
package com.dp.uberelevatorapp.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.History
import com.dp.uberelevatorapp.domain.Media
import com.dp.uberelevatorapp.domain.Ticket
import com.dp.uberelevatorapp.domain.TicketVisibility
import com.dp.uberelevatorapp.domain.Workflow
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Composes the detail screen for the ticket as the given role sees it. While loading is true, the
 * status, photo-type, message and note-confirm controls are disabled. The repository is used only
 * to load media for display.
 */
@Composable
fun TicketDetail(ticket: Ticket, role: String, loading: Boolean, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    val context = LocalContext.current
    // Each piece of state is saved with ticket.id as its key, so it survives configuration changes
    // and starts fresh when a different ticket is shown.
    var message by rememberSaveable(ticket.id) { mutableStateOf("") }
    // noteFor holds the status that is waiting for a note. While it is non-null, the note dialog
    // below is shown.
    var noteFor by rememberSaveable(ticket.id) { mutableStateOf<String?>(null) }
    var note by rememberSaveable(ticket.id) { mutableStateOf("") }
    // photoDialog holds "before" or "after" while the source picker is open. photoType keeps that
    // choice after the dialog closes, because the launcher callbacks read photoType.
    var photoDialog by rememberSaveable(ticket.id) { mutableStateOf<String?>(null) }
    var photoType by rememberSaveable(ticket.id) { mutableStateOf("before") }
    val actions = Workflow.actions(role, ticket.status)
    // Only the exact lowercase strings count as staff. Staff always get the photo heading and the
    // upload buttons, even when there are no photos yet.
    val staff = role == "admin" || role == "employee"
    val photos = ticket.media.filter { TicketVisibility.photo(role, it.type) }
    val voices = ticket.media.filter { it.type == "voice" }
    // When TicketVisibility hides the activity for this role and status, history becomes empty,
    // and the list shows the updates empty state instead.
    val history = if (TicketVisibility.activity(role, ticket.status)) ticket.history else emptyList()
    // A null uri means the picker was closed without a choice, so no upload is sent.
    val choosePhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onIntent(AppIntent.UploadPhoto(uri, photoType))
    }
    // The preview bitmap is written to a cache file so the upload can read it like a chosen photo.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // A random UUID in the name gives each capture its own cache file, so repeated
            // captures never overwrite one another.
            val file = File(context.cacheDir, "camera-${UUID.randomUUID()}.jpg")
            // The bitmap is written as JPEG at quality 95. The use block closes the stream before
            // the upload intent is sent.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            onIntent(AppIntent.UploadPhoto(Uri.fromFile(file), photoType))
        }
    }

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            ServicePanel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the reference fill the remaining width, which pushes the
                    // status chip to the end of the row.
                    Text(ticket.reference, Modifier.weight(1f), color = ServiceStyle.Muted, fontSize = 11.sp, letterSpacing = 1.sp)
                    ServiceStatus(ticket.status)
                }
                Text(ticket.title, color = ServiceStyle.Ink, fontSize = 24.sp, lineHeight = 29.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.6).sp)
                if (ticket.description.isNotBlank()) Text(ticket.description, color = ServiceStyle.Muted, fontSize = 14.sp, lineHeight = 22.sp)
                // Blank lift parts are dropped before joining. For example, code "L1", project ""
                // and wing "B" give "L1 · B".
                TicketDetailLine("Lift", listOf(ticket.lift.code, ticket.lift.project, ticket.lift.wing).filter { it.isNotBlank() }.joinToString(" · "))
                TicketDetailLine("Scheduled", serviceDate(ticket.scheduledAt))
                if (ticket.address.isNotBlank()) TicketDetailLine("Address", ticket.address)
                if (ticket.phone.isNotBlank()) TicketDetailLine("Contact", ticket.phone)
                // The guest line appears if either the guest name or the guest phone is set, and
                // it joins only the non-blank ones.
                if (ticket.guestName.isNotBlank() || ticket.guestPhone.isNotBlank()) {
                    TicketDetailLine("Guest", listOf(ticket.guestName, ticket.guestPhone).filter { it.isNotBlank() }.joinToString(" · "))
                }
                if (ticket.assignee.isNotBlank()) TicketDetailLine("Technician", ticket.assignee)
                if (ticket.address.isNotBlank()) {
                    OutlinedButton(
                        onClick = {
                            val opened = runCatching {
                                // The geo: URI with a q= query asks a maps app to search for the
                                // address, and Uri.encode keeps spaces and commas inside the
                                // query. If no app can handle it, startActivity throws, and
                                // runCatching turns that into an error intent.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(ticket.address)}")))
                            }
                            if (opened.isFailure) onIntent(AppIntent.ReportError("No maps app is available to open directions."))
                        },
                        content = TicketDetailLabels.openDirectionsButtonContent,
                    )
                }
            }
        }
        // The action row is added only when Workflow gives at least one next status for this role
        // and the current status.
        if (actions.isNotEmpty()) item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each allowed status gets an equal-width button. A status that needs a note opens
                // the dialog. Any other status is sent at once with an empty note.
                actions.forEach { status ->
                    Button(
                        onClick = {
                            if (Workflow.requiresNote(status)) {
                                // The note is cleared before the dialog opens, so text typed for
                                // an earlier status does not carry over.
                                note = ""
                                noteFor = status
                            } else onIntent(AppIntent.ChangeStatus(status, ""))
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !loading,
                    ) { Text(statusAction(status)) }
                }
            }
        }

        // Staff always see the photos heading. Other roles see it only when at least one photo is
        // visible to them.
        if (staff || photos.isNotEmpty()) item(content = TicketDetailLabels.visitPhotosHeading)
        if (staff) item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each button opens the source picker for its type. For example, "before" gives
                // the label "Before photo".
                listOf("before", "after").forEach { type ->
                    OutlinedButton(onClick = { photoDialog = type }, modifier = Modifier.weight(1f), enabled = !loading) {
                        Text("${type.replaceFirstChar { it.uppercase() }} photo")
                    }
                }
            }
        }
        // Photo rows are keyed through TicketDetailMediaKey with a lambda that reads each Media's
        // id. Each row is drawn by TicketDetailMediaItem with the same photos list.
        items(
            photos.size,
            key = TicketDetailMediaKey({ (it as Media).id }, photos),
            contentType = TicketDetailMediaContentType(TicketDetailMediaNullType(), photos),
        ) { index ->
            TicketDetailMediaItem(photos, repository)(this, index)
        }

        // This is also the path taken when history was hidden for the role, because history is
        // then an empty list.
        if (history.isEmpty()) item(content = TicketDetailLabels.updatesEmptyState)
        // No key is given here, so Compose identifies each history row by its position.
        items(history.size, contentType = TicketDetailHistoryNullType()) { index ->
            TicketDetailHistoryItem(history)(this, index)
        }

        item(content = TicketDetailLabels.teamConversationHeading)
        if (ticket.comments.isEmpty() && voices.isEmpty()) item(content = TicketDetailLabels.noTeamMessagesText)
        // All comments are listed before all voice notes, so the two kinds are not interleaved.
        items(ticket.comments.size) { index -> CommentLazyItem(ticket.comments, index) }
        items(
            voices.size,
            key = TicketDetailMediaKey({ (it as Media).id }, voices),
            contentType = TicketDetailMediaContentType(TicketDetailMediaNullType(), voices),
        ) { index ->
            TicketDetailMediaItem(voices, repository)(this, index)
        }
        // The recorder gets the same loading flag and onIntent, so it sends its own intents.
        item { VoiceRecorder(loading, onIntent) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    message,
                    { message = it },
                    Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = TicketDetailLabels.messageOfficeLabel,
                    shape = RoundedCornerShape(14.dp),
                    minLines = 2,
                )
                // Sends the current draft and clears it straight away. The isNotBlank check keeps
                // messages made only of whitespace from being sent.
                Button(
                    onClick = {
                        onIntent(AppIntent.AddComment(message))
                        message = ""
                    },
                    enabled = !loading && message.isNotBlank(),
                    content = TicketDetailLabels.sendMessageButtonLabel,
                )
            }
        }
    }

    // Confirming clears noteFor first and then sends the status with the note. The status captured
    // by let stays valid after the clear.
    noteFor?.let { status ->
        AlertDialog(
            onDismissRequest = { noteFor = null },
            title = { Text(statusAction(status), fontWeight = FontWeight.SemiBold) },
            text = {
                OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Note") }, minLines = 3)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        noteFor = null
                        onIntent(AppIntent.ChangeStatus(status, note))
                    },
                    enabled = !loading && note.isNotBlank(),
                    content = TicketDetailLabels.confirmButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { noteFor = null }, content = TicketDetailLabels.cancelButtonLabel)
            },
        )
    }

    // Both buttons copy the type into photoType before launching, because photoDialog is cleared
    // here and the launcher callbacks read photoType. TakePicturePreview takes no input, so null
    // is passed to launch.
    photoDialog?.let { type ->
        AlertDialog(
            onDismissRequest = { photoDialog = null },
            title = { Text("${type.replaceFirstChar { it.uppercase() }} photo", fontWeight = FontWeight.SemiBold) },
            text = TicketDetailLabels.photoSharingNote,
            confirmButton = {
                TextButton(
                    onClick = {
                        photoType = type
                        photoDialog = null
                        choosePhoto.launch("image/*")
                    },
                    content = TicketDetailLabels.choosePhotoButtonLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        photoType = type
                        photoDialog = null
                        takePhoto.launch(null)
                    },
                    content = TicketDetailLabels.takePhotoButtonLabel,
                )
            },
        )
    }
}

/**
 * Maps workflow status names to button wording. Any other status string passes through unchanged
 * as the label.
 */
private fun statusAction(status: String) = when (status) {
    "In Process" -> "Start work"
    "Hold" -> "Put on hold"
    "Work Done" -> "Mark work done"
    "Reopened" -> "Reopen ticket"
    else -> status
}

/**
 * Draws a 9 sp uppercased label above a 14 sp value. Callers skip blank values, except for Lift
 * and Scheduled, which always appear.
 */
@Composable
private fun TicketDetailLine(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label.uppercase(), color = ServiceStyle.Muted, fontSize = 9.sp, letterSpacing = 1.5.sp)
        Text(value, color = ServiceStyle.Ink, fontSize = 14.sp)
    }
}

/**
 * The state starts as null and is filled by evidenceBitmap on the IO dispatcher. A new media.id
 * restarts the load, so callers must handle null while it runs.
 */
@Composable
internal fun rememberEvidence(repository: CrmRepository, media: Media): State<Bitmap?> =
    produceState<Bitmap?>(null, media.id) { value = withContext(Dispatchers.IO) { evidenceBitmap(repository, media) } }

/**
 * Voice media goes to VoicePlaybackItem, and the function returns early. Any other type is drawn
 * as a captioned photo: a cropped preview at most 260 dp tall that opens a full-size dialog when
 * tapped.
 */
@Composable
fun ColumnScope.TicketDetailMediaPanel(media: Media, repository: CrmRepository) {
    if (media.type == "voice") {
        VoicePlaybackItem(media, repository)
        return
    }
    // The open flag is keyed by media.id, so a reused slot showing other media starts closed.
    var open by remember(media.id) { mutableStateOf(false) }
    val bitmap by rememberEvidence(repository, media)
    Text("${media.type.replaceFirstChar { it.uppercase() }} photo", color = ServiceStyle.Muted, fontSize = 11.sp, letterSpacing = 1.sp)
    // A delegated property cannot be smart cast, so it is copied to a local to allow the non-null
    // branch. Until a bitmap is loaded, a photo tile is shown instead.
    val image = bitmap
    if (image != null) {
        Image(
            image.asImageBitmap(),
            "${media.type} photo",
            Modifier.fillMaxWidth().heightIn(max = 260.dp).clip(RoundedCornerShape(16.dp)).clickable { open = true },
            contentScale = ContentScale.Crop,
        )
        // The dialog uses ContentScale.Fit, so the whole image is visible, unlike the cropped
        // preview.
        if (open) {
            AlertDialog(
                onDismissRequest = { open = false },
                text = { Image(image.asImageBitmap(), "${media.type} photo", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) },
                confirmButton = {
                    TextButton(onClick = { open = false }, content = TicketDetailLabels.closeButtonLabel)
                },
            )
        }
    } else ServiceTile(ServiceSymbol.Photo)
}

/**
 * This only forwards to TicketHistoryItem and adds no layout of its own.
 */
@Composable
fun ColumnScope.TicketDetailHistoryPanel(history: History) = TicketHistoryItem(history)

/**
 * Draws an 8 dp accent dot, set 6 dp down from the top, beside the status label, the date and the
 * note when the note is not blank.
 */
@Composable
fun ColumnScope.TicketTimelineItem(history: History) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 6.dp).size(8.dp).background(ServiceStyle.Accent, CircleShape))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(serviceStatusLabel(history.status), color = ServiceStyle.Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(serviceDate(history.date), color = ServiceStyle.Muted, fontSize = 11.sp)
            if (history.note.isNotBlank()) Text(history.note, color = ServiceStyle.Ink, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}
