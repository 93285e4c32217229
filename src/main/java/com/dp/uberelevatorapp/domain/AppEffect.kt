/*
 * One-off UI actions: open a web address, or open a document uri.
 */
package com.dp.uberelevatorapp.domain

import android.net.Uri

sealed interface AppEffect {
    data class OpenUrl(val url: String) : AppEffect
    data class OpenDocument(val uri: Uri) : AppEffect
}
