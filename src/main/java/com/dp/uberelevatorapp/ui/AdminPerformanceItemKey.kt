/*
 * Turns a list index into a key by passing the index and its item to key.
 */
package com.dp.uberelevatorapp.ui

/**
 * Key function that receives the index and the untyped item.
 */
class AdminPerformanceItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
