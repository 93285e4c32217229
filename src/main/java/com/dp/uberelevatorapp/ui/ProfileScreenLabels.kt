/*
 * Holds fixed composable lambdas for the profile screen's button labels, dialog titles and text
 * field labels. Callers pass these vals straight into slot parameters. The RowScope entries fit
 * button-style row content. The receiver-less ones fit plain title or label slots. None of them
 * reads state, so each one draws the same output every time it runs.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Button labels and dialog texts used by the profile screen. */
object ProfileScreenLabels {

    /**
     * Each value is one shared instance held by this object, so every caller reuses the same
     * lambda. The RowScope receiver means each one can only be passed where row-scoped content is
     * expected.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Like the other row labels, this is only a plain Text with the default style.
     */
    internal val allAdminModulesLabel: @Composable RowScope.() -> Unit = {
        Text("All admin modules →")
    }

    internal val companySettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Company settings →")
    }

    internal val viewRewardsLabel: @Composable RowScope.() -> Unit = {
        Text("View rewards →")
    }

    internal val editLabel: @Composable RowScope.() -> Unit = {
        Text("Edit")
    }

    /**
     * This is the only label here with its own font size, 12 sp. The other labels keep the
     * surrounding text style.
     */
    internal val syncNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sync now",
            fontSize = 12.sp
        )
    }

    internal val retrySavedActionLabel: @Composable RowScope.() -> Unit = {
        Text("Retry saved action")
    }

    /**
     * This label sets its own fixed text color instead of taking the content color of the button
     * that hosts it.
     */
    internal val dismissRejectedActionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Dismiss rejected action",
            color = Color(color = 0xFFAA573D)
        )
    }

    /**
     * The glyph, the 10dp spacer and the label sit in one row, in that order. Without the spacer,
     * the text would touch the glyph.
     */
    internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
        ProfileGlyph(ProfileSymbol.Logout, Color(color = 0xFF9A503C))
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = "Sign out",
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * This is a plain label with no glyph, unlike the sign-out content above.
     */
    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    /**
     * This pairs with signOutLabel as the two choices under signOutTitle.
     */
    internal val staySignedInLabel: @Composable RowScope.() -> Unit = {
        Text("Stay signed in")
    }

    /**
     * This has no RowScope receiver, so it fits where a plain composable is expected.
     */
    internal val signOutTitle: @Composable () -> Unit = {
        Text("Sign out?")
    }

    /**
     * This is receiver-less like signOutTitle, so it can fill a dialog's title slot.
     */
    internal val dismissSavedActionTitle: @Composable () -> Unit = {
        Text("Dismiss saved action?")
    }

    /**
     * This label and keepActionLabel are the two choices that go with dismissSavedActionTitle.
     */
    internal val dismissActionLabel: @Composable RowScope.() -> Unit = {
        Text("Dismiss action")
    }

    internal val keepActionLabel: @Composable RowScope.() -> Unit = {
        Text("Keep action")
    }

    /**
     * This is a plain label that takes the default text style.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * The SemiBold weight sets this title apart from the plain-weight titles above.
     */
    internal val editProfileTitle: @Composable () -> Unit = {
        Text(
            text = "Edit your profile",
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * It has no receiver, so it can fill a plain () -> Unit slot such as a text field's label.
     */
    internal val fullNameLabel: @Composable () -> Unit = {
        Text("Full name")
    }

    /**
     * This is receiver-less like fullNameLabel and draws only fixed text.
     */
    internal val phoneNumberLabel: @Composable () -> Unit = {
        Text("Phone number")
    }
}
