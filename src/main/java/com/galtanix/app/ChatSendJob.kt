/*
 * Sends one chat message and applies the reply to the shared AppModel. With an approval, run()
 * submits it through the tokens path. Without one, it streams the payload and falls back to a
 * plain chat.send action when the server answers HTTP_404 or STREAMING_DISABLED. Streamed events
 * update the phase, the remaining value and the partial blocks. The finally block always clears
 * the busy, streaming and response-key state and refreshes pending.
 */
package com.galtanix.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ChatSendJob(
    private val approval: Approval?,
    private val model: AppModel,
    private val payload: JSONObject,
    private val owner: String,
    private val text: String,
    private val key: String
) {
    suspend fun run() {
        try {
            // Each event switches to the main dispatcher before touching model state, and the
            // owner check runs before any field changes.
            val onEvent: suspend (String, JSONObject) -> Unit = { kind, data ->
                withContext(Dispatchers.Main) {
                    model.api.checkOwner(owner)
                    when (kind) {
                        "thinking" -> model.chatPhase = "Разбираемся в деталях"
                        "meta" -> model.remaining = data.optJSONObject("remaining") ?: model.remaining
                        "blocks" -> {
                            model.streaming = objects(data, "blocks")
                            model.chatPhase = "Собираем ответ"
                        }
                        else -> {}
                    }
                }
            }
            val result = if (approval != null) {
                model.tokens.submit(approval, onEvent)
            } else {
                try {
                    model.api.stream(payload, onEvent)
                } catch (error: ApiError) {
                    // Every other error code goes to the outer handler; only these two retry the
                    // same payload without streaming.
                    if (error.code !in setOf("HTTP_404", "STREAMING_DISABLED")) throw error
                    model.api.action("chat.send", payload)
                }
            }
            model.applyResult("chat.send", payload, result)
        } catch (error: CancellationException) {
            // Rethrown so that cancellation skips model.fail and the message rollback below.
            throw error
        } catch (error: Exception) {
            model.fail(error)
            // On failure, drop the unsent message and restore its text into an empty draft
            if (model.account?.id == owner) {
                model.messages = model.messages.filterNot { it.key == key }
                if (model.draft.isEmpty()) model.draft = text
            }
        } finally {
            model.chatBusy = false
            model.streaming = emptyList()
            model.chatResponseKey = null
            model.pending = if (model.account != null) model.api.pending() else null
        }
    }
}
