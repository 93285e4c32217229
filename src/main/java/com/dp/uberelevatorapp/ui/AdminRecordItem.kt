/*
 * Renders one record card in a lazy list. Calendar and renewals modules group cards under a bold
 * day header. Each click on a card sends a Select intent for that record through the act callback.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AdminRecord
import com.dp.uberelevatorapp.domain.NativeAdminIntent
import com.dp.uberelevatorapp.domain.detail
import com.dp.uberelevatorapp.ui.theme.BrandColors

class AdminRecordItem(
    private val items: List<AdminRecord>,
    private val module: String,
    private val repository: CrmRepository,
    private val act: (NativeAdminIntent) -> Unit,
    private val adminState: State<NativeAdminUiState>,
) {
    @Composable
    operator fun  invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // Headers apply only to these two modules; every other module gets a bare card.
        if (module in setOf("calendar", "renewals")) {
            val primaryDate = if (module == "calendar") "Scheduled At" else "End Date"
            // Only the first 11 characters of the date detail are kept. Values that differ only
            // after that character share one header, and shorter values are kept whole.
            val day = record.detail(primaryDate).take(11)
            // Day header is shown only when the date differs from the previous record's
            val previous = adminState.value.page?.records?.getOrNull(index - 1)
                ?.let { it.detail(primaryDate).take(11) }
            // A blank date shows no header, even when it differs from the previous one.
            if (day.isNotBlank() && day != previous) {
                Text(
                    text = day,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = BrandColors.Primary,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
        }
        AdminRecordCard(module, record, repository) { act(NativeAdminIntent.Select(record)) }
    }
}
