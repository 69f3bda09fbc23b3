/*
 * Sends a chat message as a POST to a streaming endpoint and reads the reply as server-sent
 * events. streamChat builds the request, keeps a watcher coroutine that cancels the HTTP call when
 * the caller's scope is cancelled, and runs streamEvents on the IO dispatcher. streamEvents hands
 * each data object and its event name to the callback. I/O failures become an ApiError with code
 * "NETWORK".
 */
package com.galtanix.app

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import org.json.JSONObject

internal suspend fun CoroutineScope.streamChat(
    api: Api,
    payload: JSONObject,
    token: String,
    event: suspend (String, JSONObject) -> Unit
): JSONObject {
    val call = api.http.newCall(
        api.build(
            "/api/v1/chat/stream",
            obj("action" to "chat.send", "payload" to payload),
            token,
            "POST"
        ).newBuilder()
            .header("Accept", "text/event-stream")
            .build()
    )
    // Aborts the HTTP call if this scope is cancelled while the stream is being read.
    val cancelWatcher = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            // UNDISPATCHED start reaches this suspension before streamEvents begins, and the
            // finally runs on every exit, including the explicit cancels below.
            awaitCancellation()
        } finally {
            call.cancel()
        }
    }
    // Each branch cancels the watcher, since a child suspended forever would keep the enclosing
    // scope from completing.
    try {
        val response = withContext(Dispatchers.IO) { streamEvents(api, call, event) }
        cancelWatcher.cancel()
        return response
    } catch (_: IOException) {
        cancelWatcher.cancel()
        throw ApiError("NETWORK", "Соединение оборвалось. Проверьте сохранённый ответ.")
    } catch (error: Throwable) {
        cancelWatcher.cancel()
        throw error
    }
}

// Reads the server-sent events of a started stream call; the result is the last data object.
internal suspend fun streamEvents(api: Api, call: Call, event: suspend (String, JSONObject) -> Unit): JSONObject =
    with(api) { call.await() }.use { response ->
        if (!response.isSuccessful) return@use api.unpack(response.body?.string().orEmpty(), response.code)
        val source = response.body?.source() ?: return@use obj()
        // The name persists for later data lines until another event line replaces it.
        var name = "message"
        var last = obj()
        // Server-sent events: an "event:" line names the following "data:" line.
        while (true) {
            val line = source.readUtf8Line() ?: break
            when {
                line.startsWith("event:") -> name = line.substringAfter(':').trim()
                line.startsWith("data:") -> {
                    // Each data line must hold one whole JSON object, or JSONObject throws.
                    val data = JSONObject(line.substringAfter(':').trim())
                    event(name, data)
                    last = data
                }
            }
        }
        last
    }
