package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static composables hoisted into [androidx.compose.runtime.Composable] singletons.
 */
internal object ComposableSingletons {
    /**
     * Each lambda is created once as a property of this object, so the same instance is passed on
     * every recomposition. The RowScope receiver must match a slot that lays out its content in a
     * Row, such as a button's content.
     */
    internal val signOutButtonText: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    internal val whatsAppHelpText: @Composable RowScope.() -> Unit = {
        Text("WhatsApp help")
    }

    internal val backIconText: @Composable RowScope.() -> Unit = {
        Text("‹", fontSize = 28.sp)
    }

    /**
     * The BoxScope receiver fits only slots whose content is laid out in a Box.
     */
    internal val profileBadgeIcon: @Composable BoxScope.() -> Unit = {
        ProfileGlyph(ProfileSymbol.Bell, Accent)
    }

    /**
     * Having no receiver, this fits slots typed as a plain composable lambda.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Text("↻", color = Accent, fontSize = 26.sp)
    }

    internal val scanQrText: @Composable RowScope.() -> Unit = {
        Text("▦ Scan QR")
    }

    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    /**
     * The title and body have no receiver, so they fit slots typed as a plain composable lambda.
     */
    internal val scannerUnavailableBody: @Composable () -> Unit = {
        Text("Use the QR link/code field instead. Google Play services may need to download the scanner module.")
    }

    internal val scannerUnavailableTitle: @Composable () -> Unit = {
        Text("Scanner unavailable")
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     */
    internal val myProjectsHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("My projects", "Choose the building and lift that needs attention.")
    }

    internal val noLinkedProjectsState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No linked projects", "Your administrator can link a project to your account.")
    }

    internal val howCanWeHelpHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("How can we help?", "Tell us what happened. We'll take it from here.")
    }

    internal val findThisLiftText: @Composable RowScope.() -> Unit = {
        Text("Find this lift")
    }

    internal val selectALiftLabel: @Composable LazyItemScope.() -> Unit = {
        Text("SELECT A LIFT", color = Muted, fontSize = 11.sp, letterSpacing = 1.sp)
    }

    internal val scanLiftHint: @Composable LazyItemScope.() -> Unit = {
        Text("Scan a lift QR or paste its link to continue.", color = Muted, fontSize = 13.sp)
    }

    /**
     * Having no receiver, this fits slots typed as a plain composable lambda.
     */
    internal val whatWrongText: @Composable () -> Unit = {
        Text("What seems to be wrong?")
    }

    internal val refreshPriceText: @Composable RowScope.() -> Unit = {
        Text("Refresh price")
    }

    internal val submitRequestText: @Composable RowScope.() -> Unit = {
        Text("Submit service request →")
    }

    internal val yourScheduleHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("Your schedule", "A clear plan for every visit.")
    }

    internal val arrowRightText: @Composable RowScope.() -> Unit = {
        Text("→")
    }

    internal val arrowLeftText: @Composable RowScope.() -> Unit = {
        Text("←")
    }

    internal val noVisitsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No visits scheduled",
            modifier = Modifier.padding(bottom = 10.dp),
            color = Muted,
            fontSize = 12.sp,
        )
    }

    internal val yourInboxHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("Your inbox", "Service updates, reminders and messages.")
    }

    internal val caughtUpState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("You're all caught up", "New service updates will appear here.")
    }
}
