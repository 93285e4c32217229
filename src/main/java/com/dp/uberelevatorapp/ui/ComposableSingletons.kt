package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.ui.theme.BrandColors

// Shared, stateless composable lambdas used by the admin workspace screen.
internal object `ComposableSingletons$AdminWorkspaceKt` {
    /**
     * Each property holds one lambda that captures nothing, so a single instance serves every use.
     * They are vars, so reassigning one changes every screen that reads it.
     */
    internal var `lambda$-338261439`: @Composable (() -> Unit) =
        {
            Text("‹", fontSize = 32.sp)
        }

    /**
     * Tinted with the brand primary color and drawn larger than plain labels, while the "‹" glyph
     * above keeps the default text color.
     */
    internal var `lambda$1411471887`: @Composable (() -> Unit) =
        {
            Text("↻", color = BrandColors.Primary, fontSize = 26.sp)
        }

    /**
     * Lambdas with a RowScope receiver fit row-based content slots such as Material3 button
     * content. The plain () -> Unit ones fit slots without a receiver, such as labels and icons.
     */
    internal var `lambda$711583278`: @Composable (RowScope.() -> Unit) =
        {
            Text("Retry")
        }

    internal var `lambda$171299704`: @Composable (() -> Unit) =
        {
            ServiceGlyph(ServiceSymbol.Search, BrandColors.Muted)
        }

    internal var `lambda$-1745844352`: @Composable (RowScope.() -> Unit) =
        {
            Text("‹ Previous")
        }

    internal var `lambda$1201573481`: @Composable (RowScope.() -> Unit) =
        {
            Text("Today")
        }

    internal var `lambda$-541483960`: @Composable (RowScope.() -> Unit) =
        {
            Text("Next ›")
        }

    internal var `lambda$816629356`: @Composable (RowScope.() -> Unit) =
        {
            Text("Clear search")
        }

    internal var `lambda$-1627382314`: @Composable (RowScope.() -> Unit) =
        {
            Text("Previous")
        }

    internal var `lambda$1581429311`: @Composable (RowScope.() -> Unit) =
        {
            Text("Next")
        }

    internal var `lambda$1875983316`: @Composable (RowScope.() -> Unit) =
        {
            Text("Done")
        }

    internal var `lambda$-1108695401`: @Composable (RowScope.() -> Unit) =
        {
            Text("Clear")
        }

    internal var `lambda$661779388`: @Composable (() -> Unit) =
        {
            Text("Search")
        }

    internal var `lambda$710679689`: @Composable (RowScope.() -> Unit) =
        {
            Text("Load more")
        }

    /**
     * This is a separate instance from the other "Done" lambda, so editing one leaves the other
     * unchanged.
     */
    internal var `lambda$-2090749033`: @Composable (RowScope.() -> Unit) =
        {
            Text("Done")
        }

    internal var `lambda$-1966107156`: @Composable (RowScope.() -> Unit) =
        {
            Text("Back to editing")
        }

    internal var `lambda$337157794`: @Composable (RowScope.() -> Unit) =
        {
            Text("Cancel")
        }

    internal var `lambda$400624859`: @Composable (RowScope.() -> Unit) =
        {
            Text("Clear date")
        }

    internal var `lambda$-493310052`: @Composable (RowScope.() -> Unit) =
        {
            Text("Remove image")
        }

    internal var `lambda$1484936661`: @Composable (() -> Unit) =
        {
            Text("Service name")
        }

    internal var `lambda$1961929470`: @Composable (() -> Unit) =
        {
            Text("Included quantity")
        }

    internal var `lambda$-1920131619`: @Composable (() -> Unit) =
        {
            Text("What's included")
        }

    internal var `lambda$1691432978`: @Composable (RowScope.() -> Unit) =
        {
            Text("Remove service")
        }

    internal var `lambda$1545614380`: @Composable (RowScope.() -> Unit) =
        {
            Text("+ Add service")
        }
}
