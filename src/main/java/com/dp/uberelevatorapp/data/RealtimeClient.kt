/*
 * Maintains one WebSocket to the realtime url stored in the session. Its messages become a
 * no-argument refresh callback, and its lifecycle becomes text status updates. connect opens the
 * socket with the session's bearer token, watchTicket subscribes to one ticket's updates, and
 * close stops all reporting. The flags are set from the caller's thread and read on OkHttp's
 * thread, hence @Volatile on each.
 */
package com.dp.uberelevatorapp.data

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * One socket to the session's realtime url. Callbacks come on OkHttp's thread; after close() none
 * are reported.
 */
class RealtimeClient(
    private val api: ApiClient,
    private val onEvent: () -> Unit,
    private val onStatus: (String) -> Unit,
) {
    @Volatile private var socket: WebSocket? = null
    @Volatile private var open = false
    @Volatile private var closed = false
    @Volatile private var watchedTicketId: Long? = null

    fun connect() {
        // text() and orEmpty fold a missing realtime object, a missing url and a JSON null into
        // one blank case.
        val url = api.session.raw()?.optJSONObject("realtime")?.text("url").orEmpty()
        if (url.isBlank()) { onStatus("Disconnected"); return }
        onStatus("Connecting")
        val request = Request.Builder().url(url)
        api.session.token()?.let { request.header("Authorization", "Bearer $it") }
        socket = api.http.newWebSocket(request.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (closed) return
                open = true
                onStatus("Connected")
                // A watch asked for before the socket opened is sent now.
                watchedTicketId?.let { webSocket.send(watchFrame(it)) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (closed) return
                // Frames that are not JSON objects are ignored instead of throwing on the socket
                // thread.
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                // A plain "updated" event always calls onEvent. "ticket.updated" calls it only
                // when ticket_id equals the watched id, so with no watch set, ticket events are
                // ignored.
                when (message.text("event")) {
                    "updated" -> onEvent()
                    "ticket.updated" -> if (watchedTicketId != null && message.optLong("ticket_id") == watchedTicketId) onEvent()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal close code 1000 to finish the closing
                // handshake.
                webSocket.close(1000, null)
                disconnected()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = disconnected()
        })
    }

    fun watchTicket(id: Long?) {
        watchedTicketId = id
        // Before the socket opens, only the id is stored, and onOpen sends it later.
        if (open) socket?.send(watchFrame(id))
    }

    fun close() {
        // Set before closing, so callbacks arriving during shutdown see it and report nothing.
        closed = true
        socket?.close(1000, null)
    }

    private fun disconnected() {
        open = false
        if (!closed) onStatus("Disconnected")
    }

    /**
     * A null id is written as JSON null, giving {"watch":null}; an id of 42 gives {"watch":42}.
     */
    private fun watchFrame(id: Long?) = JSONObject().put("watch", id ?: JSONObject.NULL).toString()
}
