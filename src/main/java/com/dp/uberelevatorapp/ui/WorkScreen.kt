package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Receiver-less type fits plain slots such as a TextField placeholder or leadingIcon.
 */
internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        "Search lift, project or ticket",
        fontSize = 13.sp
    )
}

internal val searchIcon: @Composable () -> Unit = {
    ServiceGlyph(ServiceSymbol.Search)
}

/**
 * LazyItemScope receiver matches LazyListScope.item content, so these values can be handed
 * directly to item().
 */
internal val approvalNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Completed work is counted after office approval.",
        color = ServiceStyle.Muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

internal val includedCareHeading: @Composable LazyItemScope.() -> Unit = {
    ServiceHeading(
        "Your included care",
        "Remaining includes both scheduled and unscheduled visits."
    )
}

internal val emptyPackagesState: @Composable LazyItemScope.() -> Unit = {
    ServiceEmpty(
        "No packages in this view",
        "Choose another filter or contact the office to arrange coverage.",
        ServiceSymbol.Plan
    )
}
