/*
 * Adapts a per-item content-type function into an index lookup over a fixed list of package
 * services.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.PackageService

class PackageServiceListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<PackageService>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
