/*
 * Holds two fixed button labels as RowScope composable lambdas. Each is built once and shared by
 * every caller that passes it as button content.
 */
package com.dp.uberelevatorapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MainActivityLabels {
    internal val allowLocalNetworkLabel: @Composable RowScope.() -> Unit = {
        Text("Allow local network access")
    }

    internal val openAppSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Open app settings")
    }
}
