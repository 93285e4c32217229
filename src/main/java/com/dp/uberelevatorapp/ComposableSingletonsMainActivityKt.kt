package com.dp.uberelevatorapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MainActivityLabels {
    internal val `lambda$1483862370`: @Composable RowScope.() -> Unit = {
        Text("Allow local network access")
    }

    internal val `lambda$1646297013`: @Composable RowScope.() -> Unit = {
        Text("Open app settings")
    }
}
