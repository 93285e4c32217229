/*
 * Item key function that returns null for any item, supplying no key.
 */
package com.dp.uberelevatorapp.ui

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
