/*
 * Downloads a promotion's image with the session's bearer token and decodes it, scaled down so
 * that each side is at most 1440 px. A thrown exception, a failed status or a missing body all
 * give null.
 */
package com.dp.uberelevatorapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.Promotion
import okhttp3.Request

internal suspend fun loadPromotionImage(repo: CrmRepository, promo: Promotion): Bitmap? = runCatching {
    val request = Request.Builder()
        .url("${repo.api.baseUrl}/api/promotions/${promo.id}/image")
        .header("Authorization", "Bearer ${repo.session.token()}")
        .build()
    // The use block closes the response on every path.
    repo.api.http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return@use null
        val bytes = response.body?.bytes() ?: return@use null
        // The first decode reads only the dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Double the sample size until both sides fit within 1440 px.
        var sampleSize = 1
        // For a 4000x3000 image, 4000/2 = 2000 is still too wide and 4000/4 = 1000 fits, so
        // sampleSize ends at 4.
        while (bounds.outWidth / sampleSize > 1_440 || bounds.outHeight / sampleSize > 1_440) sampleSize *= 2
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }
}.getOrNull()
