/*
 * Same index-to-key lookup as ItemKeyAt; index must be within items.
 */
package com.dp.uberelevatorapp.ui

class ItemKeyAtSecond(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
