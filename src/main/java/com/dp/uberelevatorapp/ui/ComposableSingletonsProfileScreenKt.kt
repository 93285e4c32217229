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
object ComposableSingletonsProfileScreenKt {

    /**
     * Each value is one shared instance held by this object, so every caller reuses the same
     * lambda. The RowScope receiver means each one can only be passed where row-scoped content is
     * expected.
     */
    internal val lambda765867483: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val lambda1200682943: @Composable RowScope.() -> Unit = {
        Text("All admin modules →")
    }

    internal val lambda1415737180: @Composable RowScope.() -> Unit = {
        Text("Company settings →")
    }

    internal val lambda988269680: @Composable RowScope.() -> Unit = {
        Text("View rewards →")
    }

    internal val lambda1160155725: @Composable RowScope.() -> Unit = {
        Text("Edit")
    }

    internal val lambda1010170120: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sync now",
            fontSize = 12.sp
        )
    }

    internal val lambda1360501955: @Composable RowScope.() -> Unit = {
        Text("Retry saved action")
    }

    internal val lambda1871370342: @Composable RowScope.() -> Unit = {
        Text(
            text = "Dismiss rejected action",
            color = Color(color = 0xFFAA573D)
        )
    }

    /**
     * The glyph, the 10dp spacer and the label sit in one row, in that order. Without the spacer,
     * the text would touch the glyph.
     */
    internal val lambda1324392060: @Composable RowScope.() -> Unit = {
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
    internal val lambda1438492142: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    internal val lambda1909437268: @Composable RowScope.() -> Unit = {
        Text("Stay signed in")
    }

    /**
     * This has no RowScope receiver, so it fits where a plain composable is expected.
     */
    internal val lambda278023929: @Composable () -> Unit = {
        Text("Sign out?")
    }

    internal val lambda22617219: @Composable () -> Unit = {
        Text("Dismiss saved action?")
    }

    internal val lambda1494692252: @Composable RowScope.() -> Unit = {
        Text("Dismiss action")
    }

    internal val lambda1431814434: @Composable RowScope.() -> Unit = {
        Text("Keep action")
    }

    internal val lambda1291037761: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val lambda1989473610: @Composable () -> Unit = {
        Text(
            text = "Edit your profile",
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val lambda166519803: @Composable () -> Unit = {
        Text("Full name")
    }

    internal val lambda427673646: @Composable () -> Unit = {
        Text("Phone number")
    }
}
