/*
 * Turns a notice list and a per-notice content-type selector into a lookup by list index.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Notice

private val InboxItemsContentType: (List<Notice>, (Notice) -> Any?) -> (Int) -> Any? = { items: List<Notice>, contentType: (Notice) -> Any? ->
    { i: Int ->
        contentType(items[i])
    }
}
