package com.dp.uberelevatorapp.ui

/**
 * Maps a lazy-list index to the key of the item at that index.
 */
class LazyItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
