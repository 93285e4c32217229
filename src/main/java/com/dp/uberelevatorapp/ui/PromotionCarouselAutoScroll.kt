/*
 * Advances a promotion pager one page per interval, wrapping from the last page to the first, and
 * loops until its coroutine is cancelled.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import com.dp.uberelevatorapp.domain.Promotion
import kotlinx.coroutines.delay

internal suspend fun autoScrollPromotions(
    intervalMillis: Long,
    carouselState: PagerState,
    promotions: List<Promotion>
) {
    delay(intervalMillis)
    while (true) {
        if (!carouselState.isScrollInProgress) {
            // With 4 promotions, page 3 gives (3 + 1) % 4 = 0.
            val nextPage = (carouselState.currentPage + 1) % promotions.size
            carouselState.animateScrollToPage(nextPage, animationSpec = tween(650))
        }
        delay(intervalMillis)
    }
}
