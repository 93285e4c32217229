/*
 * Keeps fixed Compose content for admin screens as top-level values, each initialized once and
 * reused wherever it is passed. Lazy-list pieces take a LazyItemScope receiver so they fit item
 * slots, while the pager labels take RowScope, the receiver that Material3 Button content uses.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.ui.theme.BrandColors

val actionsHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Actions", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}
/**
 * Large bold title, then a smaller subtitle in the shared muted brand color.
 */
val performanceOverviewLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Performance overview", fontSize = 28.sp, fontWeight = FontWeight.Bold); Text(
        "Current totals from your service operation.",
        color = BrandColors.Muted,
        fontSize = 13.sp
    )
}
/**
 * The empty state is delegated to ServiceEmpty, passing a title and then a message.
 */
val noEmployeeRecordsLambda: @Composable LazyItemScope.() -> Unit = {
    ServiceEmpty(
        "No employee records",
        "Performance appears when your team is added."
    )
}
val previousButtonLambda: @Composable RowScope.() -> Unit = { Text("Previous") }
val nextButtonLambda: @Composable RowScope.() -> Unit = { Text("Next") }
val makeItYoursLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Make it yours", fontSize = 28.sp, fontWeight = FontWeight.Bold); Text(
        "Company preferences and service rules.",
        color = BrandColors.Muted,
        fontSize = 13.sp
    )
}
val readOnlyAccessLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Read-only access",
        color = BrandColors.Muted
    )
}
