/*
 * Draws one settings-menu row by rendering the indexed pair through AdminSettingsDetailContent
 * inside AdminPanel.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AdminSettingsMenuItem(private val items: List<Pair<String, String>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val detail = items[index]
        AdminPanel {
            // The panel lambda's receiver serves as the ColumnScope.
            AdminSettingsDetailContent(detail)(this)
        }
    }
}
