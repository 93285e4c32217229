/*
 * Renders a history entry by handing it straight to TicketTimelineItem inside the caller's column.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dp.uberelevatorapp.domain.History

@Composable
fun ColumnScope.TicketHistoryItem(history: History) = TicketTimelineItem(history)
