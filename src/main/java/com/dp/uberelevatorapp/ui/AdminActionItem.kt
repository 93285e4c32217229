/*
 * Renders one admin action from a list as a full-width outlined button with rounded corners,
 * labelled with the action's label. A click sends an Edit intent to the act callback. The intent
 * carries that action and the optional record, which may be null and is passed through unchanged.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dp.uberelevatorapp.domain.AdminAction
import com.dp.uberelevatorapp.domain.AdminRecord
import com.dp.uberelevatorapp.domain.NativeAdminIntent

class AdminActionItem(
    private val items: List<AdminAction>,
    private val act: (NativeAdminIntent) -> Unit,
    private val row: AdminRecord?,
) {
    @Composable
    operator fun  invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items, or this throws.
        val action = items[index]
        OutlinedButton(
            onClick = { act(NativeAdminIntent.Edit(action, row)) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) { Text(action.label) }
    }
}
