/*
 * Button labels for the QR actions, typed with a RowScope receiver to match Material3 Button
 * content.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val shareQrLambda: @Composable RowScope.() -> Unit = { Text("Share QR") }
val printSavePdfLambda: @Composable RowScope.() -> Unit = { Text("Print / save PDF") }
