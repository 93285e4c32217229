package com.dp.uberelevatorapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.Media
import okhttp3.Request

// Loads the media's image with the session token; null when the request fails or no image comes back.
suspend fun evidenceBitmap(repository: CrmRepository, media: Media): Bitmap? = runCatching {
    val request = Request.Builder()
        .url("${repository.api.baseUrl}/api/media/${media.id}")
        .header("Authorization", "Bearer ${repository.session.token()}")
        .build()
    // execute() blocks the calling thread; use closes the response even on an early return, and
    // any exception becomes null.
    repository.api.http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return@runCatching null
        response.body?.bytes()?.let(::decodeEvidence)
    }
}.getOrNull()

fun decodeEvidence(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
