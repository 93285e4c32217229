/*
 * Key function that ignores its item and always returns null.
 */
package com.dp.uberelevatorapp.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
