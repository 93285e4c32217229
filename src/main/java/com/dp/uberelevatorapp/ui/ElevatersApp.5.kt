package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.ui.theme.BrandColors

private val Muted = BrandColors.Muted
private val CardShape = RoundedCornerShape(20.dp)
@Composable
private fun CapitalizedLabel(s: String) = Text(s.replaceFirstChar { it.uppercase() })
@Composable
private fun LazyItemScope.BookingCard(state: AppState, onIntent: (AppIntent) -> Unit, useMax: MutableState<Boolean>) {
    Surface(Modifier.fillMaxWidth(), shape = CardShape, color = Color.White) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Booking & points", fontWeight = FontWeight.SemiBold)
            val b = state.bookingQuote
            if (b == null) {
                Text("Connect to load the booking price.", fontSize = 12.sp)
                // Refresh requests a new quote for the selected lift and is disabled while
                // loading, so repeated taps send no extra requests.
                TextButton(onClick = { onIntent(AppIntent.ComposeTicket(state.selectedLift)) }, enabled = !state.loading) { Text("Refresh") }
            } else {
                Text("Booking charge: ₹" + "%.2f".format(b.gross), fontSize = 13.sp)
                Text("Available points: ${b.balance}", color = Muted, fontSize = 12.sp)
                if (b.maxPoints > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = useMax.value, onCheckedChange = { useMax.value = it })
                        // The rupee value shown is maxPoints times pointValue, e.g. 200 points at
                        // 0.25 gives ₹50.00.
                        Text("Use ${b.maxPoints} points (₹" + "%.2f".format(b.maxPoints * b.pointValue) + ")", fontSize = 12.sp)
                    }
                }
                // When maxPoints is 0 the checkbox is hidden, yet useMax may still be true; the
                // ternary then passes 0 anyway, so no points are redeemed.
                Text("Amount due: ₹" + "%.2f".format(b.amount(if (useMax.value) b.maxPoints else 0)), fontWeight = FontWeight.SemiBold)
                Text("Booking only. Any additional repairs are quoted separately.", color = Muted, fontSize = 11.sp)
            }
        }
    }
}
