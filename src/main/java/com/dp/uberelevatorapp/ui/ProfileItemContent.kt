/*
 * Renders one pending action in a lazy list as its label plus a status line. With no error, the
 * row shows only a quiet waiting-to-sync note. With an error, it also shows the recovery hint and
 * two buttons. Retry sends RetryPending with the action id. Dismiss only stores the action in
 * dismissActionState, so any confirmation or removal is left to whoever reads that state.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.PendingAction

@Composable
fun LazyItemScope.ProfileItemContent(
    items: List<PendingAction>,
    send: (AppIntent) -> Unit,
    state: AppState,
    dismissActionState: MutableState<PendingAction?>,
    index: Int
) {
    // index must be a valid position in items, otherwise the lookup throws.
    val action = items[index]
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(action.label, color = ProfileInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // A null error selects both the default text and the Quiet color; any non-null error
            // is shown in the warning color.
            Text(
                action.error ?: "Waiting to sync",
                color = if (action.error == null) Quiet else Color(0xFFAA573D),
                fontSize = 12.sp,
                lineHeight = 19.sp
            )
            if (action.error != null) {
                Text(action.recoveryHint, color = Quiet, fontSize = 12.sp, lineHeight = 19.sp)
                // Both buttons are disabled while state.loading is true, so no retry or dismiss
                // can start during a load.
                TextButton(onClick = { send(AppIntent.RetryPending(action.id)) }, enabled = !state.loading) { RetryLabel() }
                TextButton(onClick = { dismissActionState.value = action }, enabled = !state.loading) { DismissLabel() }
            }
        }
    }
}
