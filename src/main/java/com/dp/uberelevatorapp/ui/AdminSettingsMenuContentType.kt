package com.dp.uberelevatorapp.ui

class AdminSettingsMenuContentType(private val items: List<Any?>) : (Int) -> Any? {
    // Items share no content type; the lookup only validates the index.
    override fun invoke(index: Int): Any? {
        // Throws for an out-of-range index, like the other per-index lookups here.
        items[index]
        return null
    }
}
