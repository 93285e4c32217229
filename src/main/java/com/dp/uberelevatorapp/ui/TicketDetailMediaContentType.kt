/*
 * Adapts a per-item content-type function into an index lookup over a ticket's media list.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Media

class TicketDetailMediaContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Media>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
