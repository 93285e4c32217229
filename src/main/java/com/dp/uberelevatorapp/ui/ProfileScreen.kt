/*
 * Shows the signed-in user's profile and account actions as a lazy column, with four dialogs
 * layered after it: editing the profile, dismissing a saved action, reading a legal document and
 * confirming sign-out. The profile editor is driven by AppState flags (editingProfile,
 * profileSaving, profileError) and closes only when that state changes. The other three dialogs
 * open and close through local state held in this composable. Pending actions are rendered by
 * ProfileItemContent, which gets the dismissAction holder so a row can raise the dismiss dialog.
 * ProfileGlyph draws the small line icons on a 24-unit grid.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.PendingAction
import com.dp.uberelevatorapp.ui.theme.BrandColors

/**
 * Public aliases of the brand ink and muted colours, used by the rows and glyphs below.
 */
val ProfileInk = BrandColors.Ink
val Quiet = BrandColors.Muted

@Composable
fun ProfileScreen(state: AppState, onIntent: (AppIntent) -> Unit) {
    val session = state.session
    val role = session?.role.orEmpty()
    // rememberSaveable keeps the sign-out confirmation open across configuration changes; the
    // document below uses plain remember and is lost on recreation.
    var signingOut by rememberSaveable { mutableStateOf(false) }
    // Title and body of the document being read, or null while that dialog is closed.
    var document by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Kept as a State object rather than a delegated var so the holder itself can be passed to
    // each pending row, which sets it to ask for confirmation.
    val dismissAction = remember { mutableStateOf<PendingAction?>(null) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            ServicePanel {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Surface(shape = CircleShape, color = ServiceStyle.Mist) {
                        Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                            ProfileGlyph(ProfileSymbol.Person, ProfileInk)
                        }
                    }
                    Column(Modifier.weight(1f)) {
                        Text(session?.name.orEmpty(), color = ProfileInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        // The role is shown with its first letter capitalised, so customer reads
                        // Customer; an empty role shows nothing.
                        Text(role.replaceFirstChar { it.uppercase() }, color = Quiet, fontSize = 12.sp)
                    }
                    // Edit, like Sync now below, is disabled while state.loading is true.
                    TextButton(onClick = { onIntent(AppIntent.EditProfile) }, enabled = !state.loading, content = ProfileScreenLabels.editLabel)
                }
                // Email and phone rows appear only when their values are non-blank.
                if (!session?.email.isNullOrBlank()) ProfileRow(ProfileSymbol.Mail, session?.email.orEmpty())
                if (!session?.phone.isNullOrBlank()) ProfileRow(ProfileSymbol.Phone, session?.phone.orEmpty())
            }
        }
        item {
            ServicePanel {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ProfileGlyph(ProfileSymbol.Sync, ProfileInk)
                    Column(Modifier.weight(1f)) {
                        Text("Saved actions", color = ProfileInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // Three pending actions read "3 waiting to sync"; none reads that
                        // everything is up to date.
                        Text(
                            if (state.pending.isEmpty()) "Everything is up to date." else "${state.pending.size} waiting to sync",
                            color = Quiet,
                            fontSize = 12.sp,
                        )
                    }
                    TextButton(onClick = { onIntent(AppIntent.Sync) }, enabled = !state.loading, content = ProfileScreenLabels.syncNowLabel)
                }
            }
        }
        // One row per pending action, keyed by its id; the cast expects every entry in
        // state.pending to be a PendingAction, and ProfileItemNullType gives every row a null
        // content type.
        items(
            state.pending.size,
            key = ProfileItemKey({ (it as PendingAction).id }, state.pending),
            contentType = ProfileItemContentType(ProfileItemNullType, state.pending),
        ) { index ->
            ProfileItemContent(state.pending, onIntent, state, dismissAction, index)
        }
        // Exact lowercase role strings gate these entries: only customer sees rewards and only
        // admin sees the admin links.
        if (role == "customer") item {
            TextButton(onClick = { onIntent(AppIntent.Navigate(Destination.Referrals)) }, content = ProfileScreenLabels.viewRewardsLabel)
        }
        if (role == "admin") item {
            Column {
                TextButton(onClick = { onIntent(AppIntent.Navigate(Destination.Admin)) }, content = ProfileScreenLabels.allAdminModulesLabel)
                // Opens a fixed admin path through OpenAdmin rather than a Destination.
                TextButton(onClick = { onIntent(AppIntent.OpenAdmin("/admin/settings")) }, content = ProfileScreenLabels.companySettingsLabel)
            }
        }
        // The whole panel is skipped when phone, terms and privacy are all blank; inside it each
        // row shows only if its own value is non-blank.
        if (state.supportPhone.isNotBlank() || state.terms.isNotBlank() || state.privacy.isNotBlank()) item {
            ServicePanel {
                if (state.supportPhone.isNotBlank()) ProfileRow(ProfileSymbol.Phone, "Support · ${state.supportPhone}")
                // Tapping a document row fills document, which opens the reader dialog further
                // down.
                if (state.terms.isNotBlank()) ProfileRow(ProfileSymbol.Document, "Terms of service") { document = "Terms of service" to state.terms }
                if (state.privacy.isNotBlank()) ProfileRow(ProfileSymbol.Shield, "Privacy policy") { document = "Privacy policy" to state.privacy }
            }
        }
        item {
            // Sign out only raises a confirmation; Logout is sent from that dialog.
            TextButton(onClick = { signingOut = true }, content = ProfileScreenLabels.signOutButtonContent)
        }
    }

    // The dialog stays while state.editingProfile is true and closes only when state turns it
    // false, not through anything done here.
    if (state.editingProfile) {
        // Drafts are seeded from the session when the dialog enters composition; being declared
        // inside this branch, they are dropped when it leaves, so reopening starts again from the
        // saved values.
        var name by rememberSaveable { mutableStateOf(session?.name.orEmpty()) }
        var phone by rememberSaveable { mutableStateOf(session?.phone.orEmpty()) }
        // While a save is in flight, outside taps are ignored and fields and buttons are disabled,
        // so the draft cannot change under the request.
        AlertDialog(
            onDismissRequest = { if (!state.profileSaving) onIntent(AppIntent.DismissProfileEditor) },
            title = ProfileScreenLabels.editProfileTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        name,
                        { name = it },
                        Modifier.fillMaxWidth(),
                        enabled = !state.profileSaving,
                        label = ProfileScreenLabels.fullNameLabel,
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        phone,
                        { phone = it },
                        Modifier.fillMaxWidth(),
                        enabled = !state.profileSaving,
                        label = ProfileScreenLabels.phoneNumberLabel,
                        shape = RoundedCornerShape(14.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                    // An error from the last save shows under the fields until state clears it.
                    state.profileError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = { onIntent(AppIntent.UpdateProfile(name, phone)) }, enabled = !state.profileSaving) {
                    // The label reads Saving… while profileSaving is true; the click sends
                    // UpdateProfile with the drafts exactly as typed.
                    Text(if (state.profileSaving) "Saving…" else "Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { onIntent(AppIntent.DismissProfileEditor) }, enabled = !state.profileSaving, content = ProfileScreenLabels.cancelLabel)
            },
        )
    }

    // Rows set dismissAction to ask before discarding; confirming clears it first so the dialog
    // closes, then sends DiscardPending with that action's id, while Keep or an outside tap only
    // clears it.
    dismissAction.value?.let { action ->
        AlertDialog(
            onDismissRequest = { dismissAction.value = null },
            title = ProfileScreenLabels.dismissSavedActionTitle,
            text = { Text(action.label) },
            confirmButton = {
                TextButton(onClick = {
                    dismissAction.value = null
                    onIntent(AppIntent.DiscardPending(action.id))
                }, content = ProfileScreenLabels.dismissActionLabel)
            },
            dismissButton = {
                TextButton(onClick = { dismissAction.value = null }, content = ProfileScreenLabels.keepActionLabel)
            },
        )
    }

    // The pair is split into title and body; the body is capped at 420 dp tall and scrolls within
    // that height.
    document?.let { (title, body) ->
        AlertDialog(
            onDismissRequest = { document = null },
            title = { Text(title, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    Text(body, fontSize = 13.sp, lineHeight = 20.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = { document = null }, content = ProfileScreenLabels.closeLabel)
            },
        )
    }

    // Confirming resets the flag before sending Logout; either other choice only closes the
    // dialog.
    if (signingOut) {
        AlertDialog(
            onDismissRequest = { signingOut = false },
            title = ProfileScreenLabels.signOutTitle,
            confirmButton = {
                TextButton(onClick = {
                    signingOut = false
                    onIntent(AppIntent.Logout)
                }, content = ProfileScreenLabels.signOutLabel)
            },
            dismissButton = {
                TextButton(onClick = { signingOut = false }, content = ProfileScreenLabels.staySignedInLabel)
            },
        )
    }
}

/**
 * The row is clickable, and shows a trailing chevron, only when onClick is given; the text takes
 * the remaining width.
 */
@Composable
private fun ProfileRow(symbol: ProfileSymbol, text: String, onClick: (() -> Unit)? = null) {
    Row(
        if (onClick != null) Modifier.fillMaxWidth().clickable(onClick = onClick) else Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileGlyph(symbol, Quiet)
        Text(text, Modifier.weight(1f), color = ProfileInk, fontSize = 14.sp)
        if (onClick != null) ProfileGlyph(ProfileSymbol.Chevron, Quiet)
    }
}

/**
 * RowScope wrappers that call the stored label lambdas with this row as receiver, so they can
 * serve as button content.
 */
@Composable
fun RowScope.RetryLabel() = ProfileScreenLabels.retrySavedActionLabel(this)

@Composable
fun RowScope.DismissLabel() = ProfileScreenLabels.dismissRejectedActionLabel(this)

/**
 * Every symbol is drawn in 24-unit coordinates scaled to the canvas with round-capped strokes, so
 * shapes keep their proportions at any size.
 */
@Composable
fun ProfileGlyph(symbol: ProfileSymbol, color: Color) {
    // Drawn on the same 24x24 grid as ServiceGlyph.
    Canvas(Modifier.size(24.dp)) {
        // Scale from grid units to pixels: a 24 dp canvas at density 2 is 48 px, so s is 2 and the
        // stroke is 3.4 px wide.
        val s = size.minDimension / 24f
        val stroke = Stroke(width = s * 1.7f, cap = StrokeCap.Round)
        // Both helpers map grid coordinates through s; path moves to the first point, then draws
        // straight segments and stays open unless the last point repeats the first, as the Mail
        // and Phone outlines do.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(color, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), stroke.width, StrokeCap.Round)
        }
        fun path(vararg pairs: Pair<Float, Float>) {
            val path = Path()
            pairs.forEachIndexed { index, (x, y) ->
                if (index == 0) path.moveTo(x * s, y * s) else path.lineTo(x * s, y * s)
            }
            drawPath(path, color, style = stroke)
        }
        when (symbol) {
            ProfileSymbol.Bell -> {
                path(7f to 17f, 7f to 10f, 9f to 6f, 12f to 5f, 15f to 6f, 17f to 10f, 17f to 17f)
                line(5f, 17f, 19f, 17f)
                line(10.5f, 20f, 13.5f, 20f)
            }
            ProfileSymbol.Person -> {
                // The head is a circle of radius 4 units at 12,8; the path below traces the
                // shoulders.
                drawCircle(color, 4f * s, Offset(12f * s, 8f * s), style = stroke)
                path(4f to 21f, 5f to 17f, 8f to 14.5f, 16f to 14.5f, 19f to 17f, 20f to 21f)
            }
            ProfileSymbol.Mail -> {
                // A closed rectangle, then a V from the side edges to the middle for the flap.
                path(3f to 5f, 21f to 5f, 21f to 19f, 3f to 19f, 3f to 5f)
                path(3f to 7f, 12f to 13f, 21f to 7f)
            }
            ProfileSymbol.Phone -> {
                path(7f to 2f, 17f to 2f, 17f to 22f, 7f to 22f, 7f to 2f)
                line(11f, 18.5f, 13f, 18.5f)
            }
            ProfileSymbol.Sync -> {
                // Two half circles share a 14-unit box centred on 12,12: the first sweeps the top
                // half from the left edge, the second the bottom half, and each is followed by an
                // arrowhead at one end, pointing down at x 19 and up at x 5.
                drawArc(color, 180f, 180f, false, Offset(5f * s, 5f * s), Size(14f * s, 14f * s), style = stroke)
                path(16.5f to 10f, 19f to 12.5f, 21.5f to 10f)
                drawArc(color, 0f, 180f, false, Offset(5f * s, 5f * s), Size(14f * s, 14f * s), style = stroke)
                path(2.5f to 14f, 5f to 11.5f, 7.5f to 14f)
            }
            ProfileSymbol.Shield -> {
                // The shield outline closes by returning to its top point.
                path(12f to 3f, 19f to 6f, 19f to 12f, 12f to 21f, 5f to 12f, 5f to 6f, 12f to 3f)
            }
            ProfileSymbol.Document -> {
                // The outline cuts the top-right corner from 14,3 to 19,8, the second path draws
                // the fold, and two short lines stand for text.
                path(6f to 3f, 14f to 3f, 19f to 8f, 19f to 21f, 6f to 21f, 6f to 3f)
                path(14f to 3f, 14f to 8f, 19f to 8f)
                line(9f, 13f, 16f, 13f)
                line(9f, 17f, 14f, 17f)
            }
            ProfileSymbol.Arrow -> {
                line(4f, 12f, 20f, 12f)
                path(14f to 6f, 20f to 12f, 14f to 18f)
            }
            ProfileSymbol.Chevron -> {
                path(9f to 6f, 15f to 12f, 9f to 18f)
            }
            ProfileSymbol.Logout -> {
                // An open bracket for a door, then an arrow pointing right out of it.
                path(10f to 4f, 5f to 4f, 5f to 20f, 10f to 20f)
                line(10f, 12f, 21f, 12f)
                path(17f to 8f, 21f to 12f, 17f to 16f)
            }
        }
    }
}
