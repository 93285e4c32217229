package com.dp.uberelevatorapp.ui

// Default item content type: every item maps to null.
object ProfileItemNullType : (Any?) -> Any? {
    /**
     * Holds no state, so this one shared instance serves every list.
     */
    override fun invoke(item: Any?): Any? = null
}
