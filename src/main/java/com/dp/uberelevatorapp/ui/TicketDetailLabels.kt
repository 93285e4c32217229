/*
 * Supplies the fixed slot contents that TicketDetail passes directly as arguments: button labels,
 * lazy-list headings and empty states, and the photo dialog's note. The lazy-item entries build on
 * the shared ServiceHeading and ServiceEmpty helpers. The button entries are plain Text calls.
 * None of the entries reads any ticket data.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda captures nothing, so one instance held here is reused by every caller. Passing the
 * same reference lets Compose skip recomposing these slots. Any content that needs runtime state
 * must be written at its call site instead.
 */
internal object TicketDetailLabels {
    /**
     * The spacer keeps 8 dp between the label and the 18 dp arrow glyph.
     */
    internal val openDirectionsButtonContent: @Composable RowScope.() -> Unit = {
        Text("Open directions")
        Spacer(modifier = Modifier.width(8.dp))
        ServiceGlyph(symbol = ServiceSymbol.Arrow, modifier = Modifier.size(18.dp))
    }

    /**
     * The LazyItemScope receiver means this can only be invoked as lazy list item content.
     */
    internal val visitPhotosHeading: @Composable LazyItemScope.() -> Unit = {
        ServiceHeading(title = "Visit photos", subtitle = "Before and after photos are shared with the customer.")
    }

    /**
     * TicketDetail adds this only when the history list it shows is empty, so it takes the place
     * of the timeline.
     */
    internal val updatesEmptyState: @Composable LazyItemScope.() -> Unit = {
        ServiceEmpty(title = "Updates will appear here", description = "You’ll see service progress as work begins.", symbol = ServiceSymbol.Clock)
    }

    /**
     * TicketDetail always adds this heading, so the conversation section is labelled even when it
     * has no messages.
     */
    internal val teamConversationHeading: @Composable LazyItemScope.() -> Unit = {
        ServiceHeading(title = "Team conversation", subtitle = "Private messages and voice notes with the office.")
    }

    /**
     * This placeholder appears only when the ticket has neither comments nor voice notes.
     */
    internal val noTeamMessagesText: @Composable LazyItemScope.() -> Unit = {
        Text(text = "No team messages yet.", color = ServiceStyle.Muted, fontSize = 13.sp)
    }

    /**
     * This is the send button's content. The button itself stays disabled while the draft is blank
     * or a request is loading.
     */
    internal val sendMessageButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Send message")
    }

    /**
     * This has no receiver, unlike the button labels, so it fits slots typed () -> Unit rather
     * than RowScope content.
     */
    internal val messageOfficeLabel: @Composable () -> Unit = {
        Text("Message the office")
    }

    /**
     * This is the note dialog's confirm label. Its button stays disabled until the note has
     * non-blank text.
     */
    internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Confirm")
    }

    /**
     * This closes the note dialog without sending any status change.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * This fills the confirm slot of the photo dialog, and choosing it opens the system image
     * picker.
     */
    internal val choosePhotoButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Choose photo")
    }

    /**
     * This is receiver-less because it fills the photo dialog's text slot, which is not
     * row-scoped.
     */
    internal val photoSharingNote: @Composable () -> Unit = {
        Text(text = "Before and after photos are shared with the customer for this ticket.")
    }

    /**
     * This sits in the photo dialog's dismiss slot, yet choosing it starts a camera preview
     * capture rather than only closing the dialog.
     */
    internal val takePhotoButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Take photo")
    }

    /**
     * TicketDetailMediaPanel uses this to close its full-size photo dialog.
     */
    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
