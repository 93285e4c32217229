package com.dp.uberelevatorapp.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.ui.theme.BrandColors

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shared colours, small composables for notice images, section headings and
// empty states, and date helpers.
val Muted = BrandColors.Muted

val Accent = BrandColors.Primary

@Composable
private fun NoticeImage(id: Long, repo: CrmRepository) {
    // Keyed on id so a new id starts from null instead of showing the previous notice's image.
    val bitmap = remember(id) { mutableStateOf<Bitmap?>(null) }
    // Restarts when id changes, cancelling any load for the old id; loading runs on the IO
    // dispatcher, off the main thread.
    LaunchedEffect(id) { bitmap.value = withContext(Dispatchers.IO) { loadNoticeBitmap(repo, id) } }
    // Nothing is drawn while loading or when the load yields null.
    bitmap.value?.let { bmp ->
        Image(bitmap = bmp.asImageBitmap(), contentDescription = "Broadcast image",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)))
    }
}

@Composable
private fun SectionHeading(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.8).sp)
        Text(subtitle, color = Muted, fontSize = 13.sp, lineHeight = 21.sp)
    }
}

@Composable
private fun EmptyState(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 30.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("✓", color = Accent, fontSize = 34.sp)
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = Muted, fontSize = 12.sp)
    }
}

// Parses an instant; failing that, reads the first ten characters as an ISO date.
private fun localDate(s: String): LocalDate? =
    runCatching { Instant.parse(s).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrElse {
        // Plain dates, or values Instant.parse rejects, still yield their date part; anything else
        // gives null.
        runCatching { LocalDate.parse(s.take(10)) }.getOrNull()
    }

private fun dateLabel(value: String): String {
    if (value.isBlank()) return "Visit time to be confirmed"
    return runCatching {
        // Formatted in the device's zone. Non-instant text falls back to its first 16 characters,
        // the date and hours:minutes for ISO text, with "T" shown as a space.
        Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM · h:mm a"))
    }.getOrElse { value.take(16).replace("T", " ") }
}
