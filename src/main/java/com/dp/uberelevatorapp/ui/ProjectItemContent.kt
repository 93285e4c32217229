package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Project

/**
 * Item content for a lazy list addressed by index. Each index must be within items, and every card
 * shares the same selected state and send.
 */
@Composable
internal fun LazyItemScope.ProjectItemContent(
    items: List<Project>,
    selected: MutableState<Long?>,
    send: (AppIntent) -> Unit,
    index: Int,
) {
        val project = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            // The shared selected state lets each card read and set the one selected project.
            ProjectCardContent(selected, project, send)
        }
}
