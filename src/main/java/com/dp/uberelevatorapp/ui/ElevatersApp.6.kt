package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Ticket
import java.time.LocalDate

@Composable
private fun ComposeTicketButton(
    state: AppState,
    onIntent: (AppIntent) -> Unit,
    customer: MutableState<String>,
    floor: MutableState<String>,
    destination: MutableState<String>,
    time: MutableState<String>,
    redeemPoints: MutableState<Boolean>,
) {
    // A customer can book only once a quote is loaded; any other role, or no session at all, can
    // book without one.
    val canBook = !state.loading &&
        state.selectedLift != null &&
        (state.session?.role != "customer" || state.bookingQuote != null) &&
        composeTicketText1(customer).isNotBlank() &&
        composeTicketText2(floor).isNotBlank()

    Button(
        onClick = {
            val quote = state.bookingQuote
            onIntent(
                AppIntent.CreateTicket(
                    composeTicketText1(customer),
                    composeTicketText2(floor),
                    composeTicketText3(destination),
                    composeTicketText4(time),
                    if (composeTicketFlag(redeemPoints) && quote != null) {
                        // Redeeming always uses the quote's full maxPoints; there is no partial
                        // redemption.
                        quote.maxPoints
                    } else {
                        0
                    },
                    quote?.amount(
                        if (composeTicketFlag(redeemPoints)) quote.maxPoints else 0,
                    ),
                ),
            )
        },
        enabled = canBook,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        Text("Confirm Booking")
    }
}

@Composable
private fun CalendarScreen(
    tickets: List<Ticket>,
    onIntent: (AppIntent) -> Unit,
) {
    // The date is kept as ISO text (for example 2024-03-06) so rememberSaveable can save it;
    // LocalDate.parse reads it back.
    val selectedDateText = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val viewMode = rememberSaveable { mutableStateOf("Week") }
    // parse throws if the stored text is not an ISO date.
    val selectedDate = calendarDateText(selectedDateText).let(LocalDate::parse)
    val visibleMode = calendarViewMode(viewMode)
    // Week view starts on the Monday of the selected date's week.
    val startDate = when (visibleMode) {
        "Day" -> selectedDate
        "Month" -> selectedDate.withDayOfMonth(1)
        else -> selectedDate.minusDays((selectedDate.dayOfWeek.value - 1).toLong())
    }
    // This must match startDate's mode. Month starts on day 1 and shows lengthOfMonth days, for
    // example 29 for a leap-year February.
    val visibleDays = when (calendarViewMode(viewMode)) {
        "Day" -> 1
        "Month" -> selectedDate.lengthOfMonth()
        else -> 7
    }
    // Tickets with a blank scheduledAt are left out of every day.
    val dayTickets = tickets
        .filter { it.scheduledAt.isNotBlank() }
        .groupBy { localDate(it.scheduledAt) }

    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            CardPreview()
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                listOf("Day", "Week", "Month").forEach { modeName ->
                FilterChip(
                        selected = calendarViewMode(viewMode) == modeName,
                        onClick = { setCalendarView(viewMode, modeName) },
                    label = { calendarChipLabel(modeName) },
                    )
                }
            }
        }
        item {
            calendarDayHeader(selectedDateText, viewMode, selectedDate, visibleDays)
        }
        repeat(visibleDays) { index ->
            val date = startDate.plusDays(index.toLong())
            item {
                calendarDayRow(date)
            }
            // Days with no tickets still get a placeholder item, so every visible day shows.
            val items = dayTickets[date].orEmpty()
            if (items.isEmpty()) {
                item {
                    EmptyCalendarDay()
                }
            }
            items(items, key = { calendarTicketKey(it) }) { ticket ->
                calendarTicketItem(items, onIntent, ticket)
            }
        }
    }
}

private fun calendarDateText(state: MutableState<String>): String = state.value

private fun calendarViewMode(state: MutableState<String>): String = state.value
