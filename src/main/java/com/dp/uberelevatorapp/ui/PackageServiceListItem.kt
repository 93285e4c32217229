/*
 * Draws one row of a lazy list of package services as a PackageCareCard, which receives send so it
 * can emit app intents.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.PackageService

class PackageServiceListItem(val items: List<PackageService>, val send: (AppIntent) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val service = items[index]
        PackageCareCard(service,send)
    }
}
