/*
 * Draws one lazy-list row by placing the indexed record's report card content inside AdminPanel.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dp.uberelevatorapp.domain.AdminRecord

class AdminReportCardItem(private val items: List<AdminRecord>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An out-of-range index throws IndexOutOfBoundsException.
        val record = items[index]
        AdminPanel {
            AdminReportCardContent(record)
        }
    }
}
