/*
 * Refreshes the shared clock state with the current instant about once a second until the
 * coroutine is cancelled.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.delay

internal suspend fun runPromotionClock(clockNow: MutableState<Instant>) {
    while (true) {
        clockNow.value = Instant.now()
        delay(1_000)
    }
}
