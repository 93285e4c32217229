/*
 * Turns a per-item key function into an index lookup over package services; Compose expects these
 * keys to be unique.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.PackageService

class PackageServiceListKey(private val key: (Any?) -> Any, private val items: List<PackageService>):
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
