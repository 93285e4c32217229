package com.dp.uberelevatorapp.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CrmRepository.uploadVoice(path: String, id: Long, version: Int) = withContext(Dispatchers.IO) {
    val file = File(path).canonicalFile
    require(file.parentFile == context.filesDir.canonicalFile && file.name.startsWith("evidence-") && file.length() in 1..10_485_760L) { "Invalid voice note. Record a new note." }
    mutate("tickets/$id/media", "POST", JSONObject().put("type", "voice").put("version", version).put("_file", file.path).put("_mime", "audio/mp4"), "Upload voice note")
}
