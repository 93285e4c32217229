package com.dp.uberelevatorapp.data

import android.net.Uri
import com.dp.uberelevatorapp.domain.Lift
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CrmRepository.resolveQr(value: String): Lift = withContext(Dispatchers.IO) {
    val candidate = if (value.contains("/")) Uri.parse(value).lastPathSegment.orEmpty() else value.trim()
    runCatching { UUID.fromString(candidate) }
        .getOrElse { throw IllegalArgumentException("Scan a valid Skyline lift QR code.") }
    val response = JSONObject(api.request("lifts/qr/$candidate"))
    Lift(
        id = response.getLong("lift_id"),
        code = response.getString("code"),
        projectName = response.getString("project"),
        wingName = response.text("wing"),
        qrCode = candidate,
    )
}
