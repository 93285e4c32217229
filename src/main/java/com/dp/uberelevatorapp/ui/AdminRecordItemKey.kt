/*
 * Bridges a typed (index, record) key function to the index-only key parameter of
 * LazyListScope.items.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.AdminRecord

/**
 * Item key for admin records, passing both the index and the record to the key function.
 */
class AdminRecordItemKey(
    private val key: (Int, AdminRecord) -> Any,
    private val items: List<AdminRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
