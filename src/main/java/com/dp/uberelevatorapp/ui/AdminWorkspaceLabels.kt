/*
 * Holds the fixed glyphs and texts that the admin workspace passes into button, icon, placeholder
 * and label slots. Each entry is a composable lambda stored in an object property. The screen
 * therefore hands over the same lambda instance on every recomposition rather than creating a new
 * one each time.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.ui.theme.BrandColors

// Shared, stateless composable lambdas used by the admin workspace screen.
internal object AdminWorkspaceLabels {
    /**
     * Each property holds one lambda that captures nothing, so a single instance serves every use.
     * They are vars, so reassigning one changes every screen that reads it.
     */
    internal var backIcon: @Composable (() -> Unit) =
        {
            Text("‹", fontSize = 32.sp)
        }

    /**
     * Tinted with the brand primary color and drawn larger than plain labels, while the "‹" glyph
     * above keeps the default text color.
     */
    internal var refreshIcon: @Composable (() -> Unit) =
        {
            Text("↻", color = BrandColors.Primary, fontSize = 26.sp)
        }

    /**
     * Lambdas with a RowScope receiver fit row-based content slots such as Material3 button
     * content. The plain () -> Unit ones fit slots without a receiver, such as labels and icons.
     */
    internal var retryLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Retry")
        }

    /**
     * Drawn with ServiceGlyph in the muted brand color. It is the leading icon of both the picker
     * search field and the module search field.
     */
    internal var searchIcon: @Composable (() -> Unit) =
        {
            ServiceGlyph(ServiceSymbol.Search, BrandColors.Muted)
        }

    /**
     * These buttons only display text. The screen decides how far each one moves the from..to
     * range.
     */
    internal var previousRangeLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("‹ Previous")
        }

    internal var todayLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Today")
        }

    internal var nextRangeLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Next ›")
        }

    /**
     * Shown under the empty-records message only while a search term is set.
     */
    internal var clearSearchLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Clear search")
        }

    /**
     * The page buttons appear only when the page reports more than one page.
     */
    internal var previousPageLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Previous")
        }

    internal var nextPageLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Next")
        }

    /**
     * Confirms both the QR/preview dialog and the date picker.
     */
    internal var doneLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Done")
        }

    /**
     * The date picker's dismiss button, which also clears the field's value.
     */
    internal var clearLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Clear")
        }

    internal var searchPlaceholder: @Composable (() -> Unit) =
        {
            Text("Search")
        }

    /**
     * Shown only while the option picker has pages left to load.
     */
    internal var loadMoreLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Load more")
        }

    /**
     * This is a separate instance from the other "Done" lambda, so editing one leaves the other
     * unchanged.
     */
    internal var pickerDoneLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Done")
        }

    /**
     * Closes the option picker by sending Pick(null), the same intent as the multi-select Done
     * button.
     */
    internal var backToEditingLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Back to editing")
        }

    internal var cancelLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Cancel")
        }

    internal var clearDateLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Clear date")
        }

    internal var removeImageLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Remove image")
        }

    /**
     * Field labels for each entry of the additional_services editor. The included quantity goes
     * into a field with a number keyboard.
     */
    internal var serviceNameLabel: @Composable (() -> Unit) =
        {
            Text("Service name")
        }

    internal var includedQuantityLabel: @Composable (() -> Unit) =
        {
            Text("Included quantity")
        }

    internal var whatsIncludedLabel: @Composable (() -> Unit) =
        {
            Text("What's included")
        }

    internal var removeServiceLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Remove service")
        }

    /**
     * Appends an empty service object to the list.
     */
    internal var addServiceLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("+ Add service")
        }
}
