package com.dp.uberelevatorapp.ui

// Default content type for lazy list items: always null.
class TicketDetailMediaNullType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so all media rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
            return null
        }

}
