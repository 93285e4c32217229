/*
 * Draws one media entry of a lazy list as a TicketDetailMediaPanel wrapped in a ServicePanel.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.Media

class TicketDetailMediaItem(val items: List<Media>, val repo: CrmRepository) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val media = items[index]
        ServicePanel {
            // The repository is passed straight through, so the panel does any data access itself.
            TicketDetailMediaPanel(
                media,
                repo
            )
        }
    }
}
