package com.dp.uberelevatorapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dp.uberelevatorapp.data.CrmRepository
import okhttp3.Request

/**
 * Fetches one notice's attached image. Returns null when the response is unsuccessful, has no
 * body, cannot be decoded, or when the request fails.
 */
internal fun loadNoticeImage(repository: CrmRepository, noticeId: Long): Bitmap? = runCatching {
    val request = Request.Builder()
        .url("${repository.api.baseUrl}/api/notifications/$noticeId/image")
        .header("Authorization", "Bearer ${repository.session.token()}")
        .build()
    // use closes the response on every path, including the early null return; runCatching turns
    // network or decoding exceptions into null.
    repository.api.http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return@use null
        // decodeStream yields null when the bytes are not a decodable image.
        response.body?.byteStream()?.use { BitmapFactory.decodeStream(it) }
    }
}.getOrNull()
