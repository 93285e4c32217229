/*
 * Shared admin building blocks: aliases onto the service styles, a label-over-value pair, report
 * and record cards, and the image loader behind record thumbnails. AdminRecordCard loads its image
 * off the main thread through loadAdminImage. The loader reuses the repository's HTTP client, base
 * url and session token.
 */
package com.dp.uberelevatorapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AdminPresentation
import com.dp.uberelevatorapp.domain.AdminRecord
import com.dp.uberelevatorapp.domain.NativeAdminState
import com.dp.uberelevatorapp.domain.detail
import com.dp.uberelevatorapp.ui.theme.BrandColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Lets admin UI code name the domain state type through a UI-side alias.
 */
typealias NativeAdminUiState = NativeAdminState

val adminShape: Shape = ServiceStyle.Shape

@Composable
fun AdminPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = ServicePanel(modifier, content)

@Composable
fun ServiceDot(color: Color, modifier: Modifier) {
    // RoundedCornerShape(50) means 50 percent corners, so the 7dp box draws as a circle.
    Box(modifier.size(7.dp).background(color, RoundedCornerShape(50)))
}

@Composable
fun AdminInfo(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = BrandColors.Muted, fontSize = 12.sp)
        // A blank value shows as a dash instead of an empty line.
        Text(value.ifBlank { "—" }, fontSize = 14.sp)
    }
}

@Composable
fun AdminReportCardContent(record: AdminRecord) {
    Text(record.title, color = BrandColors.Muted, fontSize = 12.sp)
    // The summary is the headline figure, drawn at 26sp bold under the smaller muted title.
    Text(record.summary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    record.details.forEach { (label, value) -> AdminInfo(label, value) }
}

@Composable
fun AdminRecordCard(module: String, record: AdminRecord, repository: CrmRepository, onClick: () -> Unit) {
    // Keyed on record.image, so a card whose image path changes starts a new load. The value stays
    // null while loading, when there is no image, or when the load fails, and no image is drawn in
    // those cases.
    val bitmap by produceState<Bitmap?>(null, record.image) {
        value = record.image?.let { withContext(Dispatchers.IO) { loadAdminImage(repository, it) } }
    }
    // Status is pulled out for the badge at the end of the row and left out of the detail lines.
    val status = record.detail("Status")
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = adminShape, color = Color.White, border = BorderStroke(1.dp, BrandColors.Line)) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            bitmap?.let {
                Image(it.asImageBitmap(), null, Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(record.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (record.summary.isNotBlank()) Text(record.summary, color = BrandColors.Muted, fontSize = 13.sp)
                // Shows at most three non-status details. In the invoices and payments modules
                // each value is formatted by AdminPresentation.money.
                record.details.filter { it.first != "Status" }.take(3).forEach { (label, value) ->
                    Text("$label · ${if (module in setOf("invoices", "payments")) AdminPresentation.money(value) else value}", color = BrandColors.Muted, fontSize = 12.sp)
                }
            }
            if (status.isNotBlank()) ServiceStatus(status)
        }
    }
}

/**
 * The image path is resolved against the server address; the session token is only sent to that
 * server. Returns null when the request fails or the bytes are not an image.
 */
internal fun loadAdminImage(repository: CrmRepository, image: String): Bitmap? = runCatching {
    // The trailing slash makes relative paths resolve under the base path. With a base ending in
    // "/api", "img/a.png" becomes ".../api/img/a.png" rather than replacing "api", while
    // "/img/a.png" resolves from the host root.
    val base = "${repository.api.baseUrl}/".toHttpUrl()
    val url = base.resolve(image)!!
    val request = Request.Builder().url(url)
        .apply { if (url.host == base.host) header("Authorization", "Bearer ${repository.session.token()}") }
        .build()
    // execute blocks, which is why AdminRecordCard calls this on Dispatchers.IO. use closes the
    // response on every path.
    repository.api.http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return@use null
        // decodeStream gives null for bytes that are not an image, and a missing body also yields
        // null.
        response.body?.byteStream()?.use { BitmapFactory.decodeStream(it) }
    }
}.getOrNull()
