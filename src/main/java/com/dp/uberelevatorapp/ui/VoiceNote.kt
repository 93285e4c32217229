package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver matches a Button's content slot, so this passes straight in.
 */
internal val sendNoteLabel: @Composable RowScope.() -> Unit = {
    Text("Send note")
}

internal val discardRecordingLabel: @Composable RowScope.() -> Unit = {
    Text("Discard recording")
}
