/*
 * Draws one invoice as a vertical card: number and status on top, then the description, a headline
 * amount, optional part-payment and due-date lines, and action buttons. Whether the balance is
 * above zero decides the label, the figure shown and whether payment is offered. The card keeps no
 * state. Each button hands an AppIntent carrying the invoice id to send, so the caller decides
 * what paying or opening does.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Invoice
import com.dp.uberelevatorapp.ui.theme.BrandColors

@Composable
fun InvoiceCard(invoice: Invoice, send: (AppIntent) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(21.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the number all the width the status leaves over, which pushes the
            // status to the right edge.
            Text(invoice.number, Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            CareStatus(invoice.status)
        }
        Text(invoice.description, color = CareMuted, fontSize = 13.sp, lineHeight = 20.sp)
        HorizontalDivider(color = BrandColors.Line)
        Text(
            if (invoice.balance > 0) "BALANCE DUE" else "PAID IN FULL",
            color = CareMuted,
            fontSize = 9.sp,
            letterSpacing = 1.3.sp
        )
        // Shows what is still owed while the balance is positive, and the full amount otherwise.
        // For example, balance 0 and amount 300 shows 300.
        Text(
            money(if (invoice.balance > 0) invoice.balance else invoice.amount, invoice.currency),
            fontSize = 27.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Only a partly paid invoice gets this line. Amount 500 with balance 200 shows 200 above
        // and Total 500 here, while a balance of 500 shows no line.
        if (invoice.balance > 0 && invoice.balance < invoice.amount) {
            Text(
                "Total ${money(invoice.amount, invoice.currency)} · Part payment received",
                color = CareMuted,
                fontSize = 11.sp
            )
        }
        // A blank due date skips the line instead of reaching careDate.
        if (invoice.dueDate.isNotBlank()) {
            Text("Due ${careDate(invoice.dueDate)}", color = CareMuted, fontSize = 11.sp)
        }
        // Paying is offered only while something is owed, which matches the BALANCE DUE label.
        if (invoice.balance > 0) {
            Button(
                { send(AppIntent.PayInvoice(invoice.id)) },
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Rounded.Lock, null, Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("Pay online", fontWeight = FontWeight.SemiBold)
            }
        }
        // The PDF button is shown for every invoice, whether paid or not.
        OutlinedButton(
            { send(AppIntent.OpenInvoice(invoice.id)) },
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Rounded.Download, null, Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text("Invoice PDF", fontWeight = FontWeight.SemiBold)
        }
    }
}
