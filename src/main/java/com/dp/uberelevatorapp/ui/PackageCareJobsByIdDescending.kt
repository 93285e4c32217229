/*
 * Sorts service jobs by descending id, because b is passed to compareValues before a.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.ServiceJob

class PackageCareJobsByIdDescending : Comparator<ServiceJob> {
    override fun compare(a: ServiceJob, b: ServiceJob): Int = compareValues(b.id, a.id)
}
