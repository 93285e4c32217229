/*
 * Maps a list index to the key that the key function gives for that media item.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Media

class TicketDetailMediaKey(private val key: (Any?) -> Any, private val items: List<Media>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
