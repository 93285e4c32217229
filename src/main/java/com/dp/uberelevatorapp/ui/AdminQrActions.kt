/*
 * Shows Share and Print buttons for a QR bitmap and its label. Share saves the bitmap as a PNG in
 * the cache and sends it through a chooser with a read grant. Print passes it to the system print
 * service as an A4 job through LiftQrPrintAdapter. Both paths catch any failure and report a fixed
 * message through onError instead of throwing.
 */
package com.dp.uberelevatorapp.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

@Composable
fun AdminQrActions(bitmap: Bitmap, label: String, onError: (String) -> Unit) {
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Remembered so the click lambda is rebuilt only when context, bitmap, label or onError
        // changes.
        TextButton(onClick = remember(context, bitmap, label, onError) {
            { shareQrLabel(context, bitmap, label, onError) }
        }) { Icon(Icons.Default.Share, null); Spacer(Modifier.width(4.dp)); Text("Share") }
        TextButton(onClick = remember(context, label, bitmap, onError) {
            { printQrLabel(context, bitmap, label, onError) }
        }) { Icon(Icons.Default.Print, null); Spacer(Modifier.width(4.dp)); Text("Print") }
    }
}

// Writes the QR bitmap to a cache file and shares it through the app's FileProvider.
private fun shareQrLabel(context: Context, bitmap: Bitmap, label: String, onError: (String) -> Unit) {
    runCatching {
        // mkdirs does no harm when the folder already exists. Its result is unchecked, so a
        // failure shows up as an exception when the file is opened.
        val directory = File(context.cacheDir, "qr-labels").apply { mkdirs() }
        // A random UUID gives each share its own file, so repeated shares don't overwrite each
        // other.
        val file = File(directory, "lift-${UUID.randomUUID()}.png")
        // use closes the stream even if compress throws. PNG is lossless, so the quality value of
        // 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a declared FileProvider that covers the qr-labels cache path,
        // or this throws and onError runs.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, label)
            // The ClipData carries the same URI, so the read grant set below also reaches the
            // receiving app.
            clipData = ClipData.newUri(context.contentResolver, "Lift QR", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share lift QR"))
    }.onFailure { onError("Could not share the QR label. Please try again.") }
}

private fun printQrLabel(context: Context, bitmap: Bitmap, label: String, onError: (String) -> Unit) {
    runCatching {
        // The cast is inside runCatching, so a missing print service ends in the onError message.
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(
            "Lift QR · $label",
            LiftQrPrintAdapter(bitmap, label),
            PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
        )
    }.onFailure { onError("Printing is not available on this device.") }
}
