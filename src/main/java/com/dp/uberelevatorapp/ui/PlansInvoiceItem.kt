/*
 * Renders one invoice row of a lazy list by taking the invoice at index and wrapping InvoiceCard
 * in a white CareShape surface with a 1dp border, passing send through unchanged.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Invoice
import com.dp.uberelevatorapp.ui.theme.BrandColors

@Composable
fun LazyItemScope.PlansInvoiceItem(
    items: List<Invoice>,
    send: (AppIntent) -> Unit,
    index: Int
) {
    // index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val invoice = items[index]
    Surface(
        shape = CareShape,
        color = Color.White,
        border = BorderStroke(1.dp, BrandColors.Line)
    ) {
        InvoiceCard(invoice, send)
    }
}
