/*
 * Renders the plan at position index by handing it, together with send, to CarePlanCard.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Plan

@Composable
internal fun PlansItemContent(scope: LazyItemScope, index: Int, items: List<Plan>, send: (AppIntent) -> Unit) {
    // Index must lie within items, or the lookup throws.
    val plan = items[index]
    CarePlanCard(plan, send)
}
