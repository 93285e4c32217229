package com.dp.uberelevatorapp.ui

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and applies contentType to it; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
