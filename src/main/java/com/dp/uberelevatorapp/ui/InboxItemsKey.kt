package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Notice

// Maps a list index to the key of the notice at that index.
private val InboxItemsKey: (List<Notice>, (Notice) -> Any) -> (Int) -> Any = { items: List<Notice>, key: (Notice) -> Any ->
    { i: Int ->
        key(items[i])
    }
}
