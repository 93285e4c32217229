package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Notice

// Default content type of an inbox list item: none.
private val InboxItemsNullContentType = { _: Notice ->
    null
}
