package com.dp.uberelevatorapp.ui

/**
 * Ignores its argument and yields null for every item alike.
 */
object PlansNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
