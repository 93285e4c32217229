package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.Plan

// Maps a list index to the content type of the item at that index.
class PlansContentType(
    private val contentType: (Plan) -> Any?,
    private val items: List<Plan>
) : (Int) -> Any? {
    /**
     * The index must be valid for items; a null type passes through.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
