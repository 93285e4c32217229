/*
 * Adapts a key function that takes an index and an item into the index-only key callback that lazy
 * lists expect.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.AdminAction

/**
 * Item key for admin actions, passing both the index and the action to the key function.
 */
class AdminActionItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<AdminAction>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
