package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Plan

// Maps a list index to the key of the item at that index.
class PlansItemKey2(
    private val key: (Plan) -> Any,
    private val items: List<Plan>
) : (Int) -> Any {
    /**
     * The index must be valid for items, or this throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
