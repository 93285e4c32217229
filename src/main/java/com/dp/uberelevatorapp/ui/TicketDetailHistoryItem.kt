/*
 * Draws one history entry of a lazy list as a TicketDetailHistoryPanel wrapped in a ServicePanel.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dp.uberelevatorapp.domain.History

class TicketDetailHistoryItem(val items: List<History>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise the list lookup throws.
        val history = items[index]
        ServicePanel {
            TicketDetailHistoryPanel(
                history            )
        }
    }
}
