/*
 * Keeps three fixed composable slots for promotion UI: a carousel item that ignores its Promotion
 * argument and draws nothing, and two plain button labels.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dp.uberelevatorapp.domain.Promotion

/**
 * Each val is created once when the object initializes, so every caller shares the same lambda
 * instance.
 */
object PromotionLabels {
    // Carousel item content that draws nothing
    internal val emptyCarouselItem: @Composable BoxScope.(Promotion) -> Unit = {}

    /**
     * These only draw fixed labels and read no state.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * Like closeLabel, this takes a RowScope receiver, so it only fits row-scoped content such as
     * a button's label.
     */
    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }
}
