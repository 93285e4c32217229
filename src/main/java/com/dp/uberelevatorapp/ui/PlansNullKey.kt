/*
 * Returns null for every argument, whatever item it receives.
 */
package com.dp.uberelevatorapp.ui

object PlansNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
