package com.dp.uberelevatorapp.ui

// Default content type for lazy list items: always null.
class PackageServiceListNullType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so all service rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
            return null
        }

}
