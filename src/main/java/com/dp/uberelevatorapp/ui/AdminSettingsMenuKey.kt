/*
 * Adapts a two-argument key function into an index-to-key lookup over items.
 */
package com.dp.uberelevatorapp.ui

class AdminSettingsMenuKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
