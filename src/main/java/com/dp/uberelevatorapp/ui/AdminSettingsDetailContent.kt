/*
 * Shows one settings pair in a column, passing its first then second string to AdminInfo.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class AdminSettingsDetailContent(private val detail: Pair<String, String>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        AdminInfo(detail.first, detail.second)
    }
}
