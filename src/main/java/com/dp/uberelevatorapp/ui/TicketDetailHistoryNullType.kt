package com.dp.uberelevatorapp.ui

// Default content type for lazy list items: always null.
class TicketDetailHistoryNullType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so all history rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
            return null
        }

}
