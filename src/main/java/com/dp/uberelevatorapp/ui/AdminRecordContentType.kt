/*
 * Content-type callback for admin record lists, giving every record the same null type.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.AdminRecord

class AdminRecordContentType(
    private val items: List<AdminRecord>,
) : (Int) -> Any? {
    /**
     * Every record gets a null content type; indexing still throws on an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
