/*
 * Content-type callback for untyped performance rows; every row shares one null type.
 */
package com.dp.uberelevatorapp.ui

class AdminPerformanceContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every item gets a null content type; indexing still throws on an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
