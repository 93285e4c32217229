package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Ticket

// Default content type of a calendar list item: none.
private val CalendarItemsNullContentType = { _: Ticket ->
    null
}
