/*
 * Sends JSON requests to the server's /api/ paths and returns the response body as text. request
 * serializes an optional JSONObject and passes it to execute. execute adds the headers and the
 * session's bearer token, runs the call synchronously and turns any non-success status into
 * ApiException.
 */
package com.dp.uberelevatorapp.data

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(val session: SecureSession) {
    companion object {
        // The server address: system property "crm.baseUrl", read on each use.
        val serverUrl: String get() = System.getProperty("crm.baseUrl", "https://crm.example")
    }
    val baseUrl = serverUrl.trimEnd('/')
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    fun request(path: String, method: String = "GET", body: JSONObject? = null): String {
        val requestBody = body?.toString()?.toRequestBody(
            "application/json".toMediaType(),
        )
        return execute(path, method, requestBody)
    }

    fun execute(path: String, method: String, body: RequestBody?): String {
        val request = Request.Builder()
            .url("$baseUrl/api/$path")
            .header("Accept", "application/json")
            .header("X-Native-Admin-Version", "2")
        session.token()?.let { token ->
            request.header("Authorization", "Bearer $token")
        }
        // POST and PATCH always carry a body; send an empty JSON object when none is given.
        request.method(method, if (method in listOf("POST", "PATCH") && body == null) "{}".toRequestBody("application/json".toMediaType()) else body)

        // Blocks the calling thread until a response arrives or a timeout fires.
        http.newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The error text is the first message under the first key of "errors", e.g.
                // {"errors":{"email":["taken"]}} gives "taken"; failing that, a non-blank
                // "message"; failing that, "Request failed (404)". A body that is not JSON falls
                // through to the last.
                val json = runCatching { JSONObject(text) }.getOrNull()
                val errors = json?.optJSONObject("errors")
                val field = errors?.keys()?.asSequence()?.firstOrNull()
                val firstMessage = field?.let { errors.optJSONArray(it)?.optString(0) }
                throw ApiException(
                    status = response.code,
                    message = firstMessage ?: json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Request failed (${response.code})",
                )
            }
            return text
        }
    }
}
