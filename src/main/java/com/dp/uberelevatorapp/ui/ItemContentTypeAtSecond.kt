/*
 * Same index-to-content-type lookup as ItemContentTypeAt: applies contentType to items[index].
 */
package com.dp.uberelevatorapp.ui

class ItemContentTypeAtSecond(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
