package com.dp.uberelevatorapp.ui

/**
 * Default lazy-list content type: every item maps to `null`.
 */
object LazyNullContentType : (Any?) -> Nothing? {
    /**
     * A null type for every item lets all items share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
