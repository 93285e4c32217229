/*
 * Builds a one-page PDF label holding a heading, a caption shrunk to fit, a QR bitmap and a footer
 * line, and hands it to the Android print framework. The framework calls onLayout first, which
 * reports a single page. It then calls onWrite, which draws that page into a PdfDocument and
 * streams it to the destination descriptor. Both methods check the cancellation signal before
 * doing any work, and onWrite checks it again after a successful write.
 */
package com.dp.uberelevatorapp.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

class LiftQrPrintAdapter(
    private val bitmap: Bitmap,
    private val label: String,
) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder("lift-qr.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(1)
            .build()
        // The layout counts as changed whenever the attributes differ, which prompts the framework
        // to ask for a fresh write even though the drawing does not depend on them.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onWriteCancelled()
            return
        }
        // Page 0 is the only page. If no requested range covers it (for example a range of 1 to
        // 3), no page is written and an empty result is reported.
        if (pages.none { it.start <= 0 && it.end >= 0 }) {
            callback.onWriteFinished(emptyArray())
            return
        }
        val result = runCatching {
            val document = PdfDocument()
            try {
                // The page is 595 by 842 points, which is A4 at 72 points per inch.
                val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
                val page = document.startPage(pageInfo)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
                val margin = 50f
                paint.textSize = 22f
                paint.textAlign = Paint.Align.CENTER
                page.canvas.drawText("UBER ELEVATOR", pageInfo.pageWidth / 2f, margin + 50f, paint)
                paint.textSize = 14f
                var size = 14f
                // Shrink the label until it fits between the margins.
                while (paint.measureText(label) > pageInfo.pageWidth - margin * 2 && size > 7f) {
                    size -= 0.5f
                    paint.textSize = size
                }
                page.canvas.drawText(label, pageInfo.pageWidth / 2f, margin + 90f, paint)
                val side = 360f
                // Centres the 360-point square: left is (595 − 360) / 2 = 117.5, and top is 180.
                val left = (pageInfo.pageWidth - side) / 2f
                val top = margin + 130f
                page.canvas.drawBitmap(
                    bitmap,
                    null,
                    RectF(left, top, left + side, top + side),
                    null,
                )
                // Resets the size, because the shrinking loop may have lowered it.
                paint.textSize = 14f
                page.canvas.drawText(
                    "Scan to report an issue with this lift",
                    pageInfo.pageWidth / 2f,
                    top + side + 40f,
                    paint,
                )
                document.finishPage(page)
                // use closes the stream after writeTo, and the finally block closes the document
                // even if drawing or writing throws.
                FileOutputStream(destination.fileDescriptor).use(document::writeTo)
            } finally {
                document.close()
            }
        }
        if (result.isSuccess) {
            // A cancellation that arrives during the write is still reported as cancelled rather
            // than finished.
            if (cancellationSignal.isCanceled) {
                callback.onWriteCancelled()
            } else {
                callback.onWriteFinished(arrayOf(PageRange(0, 0)))
            }
        }
        // Any exception thrown in the block ends up here as a single generic failure message.
        if (result.isFailure) callback.onWriteFailed("Could not prepare the QR label.")
    }
}
