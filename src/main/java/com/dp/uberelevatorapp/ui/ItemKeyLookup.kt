package com.dp.uberelevatorapp.ui

class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and applies key to it; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
