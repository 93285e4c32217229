/*
 * Content-type callback for lazy lists of admin actions, giving every action the same null type.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.AdminAction

class AdminActionContentType(
    private val items: List<AdminAction>,
) : (Int) -> Any? {
    /**
     * Every action gets a null content type; indexing still throws on an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
