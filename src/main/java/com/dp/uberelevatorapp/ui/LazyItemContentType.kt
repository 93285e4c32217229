package com.dp.uberelevatorapp.ui

/**
 * Maps a lazy-list index to the content type of the item at that index.
 */
class LazyItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; the lookup is done on each call.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
