/*
 * Suspends while the pager animates to the given page index.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
