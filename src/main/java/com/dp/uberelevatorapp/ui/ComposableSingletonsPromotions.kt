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
object ComposableSingletonsPromotions {
    // Carousel item content that draws nothing
    internal val `lambda$1936493747`: @Composable BoxScope.(Promotion) -> Unit = {}

    /**
     * These only draw fixed labels and read no state.
     */
    internal val `lambda$960402741`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val `lambda$-601527207`: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }
}
