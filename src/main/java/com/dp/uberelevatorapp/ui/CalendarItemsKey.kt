package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Ticket

// Maps a list index to the key of the ticket at that index.
private val CalendarItemsKey: (List<Ticket>, (Ticket) -> Any) -> (Int) -> Any = { items: List<Ticket>, key: (Ticket) -> Any ->
    { i: Int ->
        key(items[i])
    }
}
