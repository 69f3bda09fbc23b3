/*
 * Runs token-billed actions: prepare gets a price quote and wraps it in an Approval, and submit
 * saves that request as pending before running it. After an error, or a result that does not yet
 * confirm the request's operation id and final state, the code polls the operation status. resume
 * and cancel act on the saved pending record. submit, resume and cancel share one mutex, so only
 * one of them runs at a time. The pending record stays until accept or cancel clears it.
 */
package com.galtanix.app

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class TokenEngine(private val api: Api) {
    private val lock = Mutex()

    suspend fun prepare(action: String, payload: JSONObject, wallet: JSONObject): Pair<Approval?, JSONObject?> {
        // Outside token billing there is neither an approval nor a result, so the caller gets null
        // for both.
        if (text(wallet, "billing_mode") != "tokens") return null to null
        if (api.pending() != null) throw ApiError("TOKEN_PENDING", "Восстановите предыдущий запрос в разделе «Токены».")
        val owner = api.account?.id ?: throw ApiError("SESSION_MISSING", "Войдите в аккаунт.")
        // Each attempt gets a fresh UUID as its operation id, and the charge mode is kept only
        // when it is "postpaid".
        val pending = PendingAction(
            UUID.randomUUID().toString(),
            owner,
            action,
            copyJson(payload),
            text(wallet, "charge_mode").takeIf { it == "postpaid" },
        )
        val quote = api.action("tokens.quote", pending.quotePayload())
        // The owner is checked again after the suspending quote call returns.
        api.checkOwner(owner)
        // A cached free answer is returned directly as the result, with no approval.
        if (quote.optJSONObject("billing")?.let { text(it, "state") } == "free_cached") return null to quote
        // The quote must be in the "quoted" state and echo this attempt's id, compared
        // case-insensitively; a missing billing object also fails.
        if (quote.optJSONObject("billing")?.let { text(it, "state") } != "quoted" || quote.optJSONObject("billing")?.let { text(it, "operation_id") }?.equals(pending.id, true) != true) {
            throw ApiError("TOKEN_QUOTE", "Не удалось проверить стоимость запроса.")
        }
        val approval = Approval(pending, quote)
        if (approval.postpaid && !approval.sufficient) throw ApiError("INSUFFICIENT_TOKENS", "Для нового запроса нужен положительный баланс токенов.")
        return approval to null
    }

    suspend fun submit(approval: Approval, event: suspend (String, JSONObject) -> Unit): JSONObject = locked {
        api.checkOwner(approval.request.owner)
        if (api.pending() != null || !approval.sufficient) throw ApiError("TOKEN_PENDING", "Проверьте баланс и предыдущий запрос.")
        // The request is saved before it runs, so a failure part way leaves a record that resume
        // or poll can pick up.
        api.savePending(approval.request)
        execute(approval.request, event)
    }

    private suspend fun execute(request: PendingAction, event: suspend (String, JSONObject) -> Unit): JSONObject = try {
        val result = if (request.action != "chat.send") {
            api.action(request.action, request.requestPayload())
        } else {
            try {
                api.stream(request.requestPayload(), event)
            } catch (err: ApiError) {
                // Only these two codes fall back to the plain action call; any other error reaches
                // the outer handler.
                if (err.code !in setOf("STREAMING_DISABLED", "HTTP_404")) throw err
                api.action(request.action, request.requestPayload())
            }
        }
        accept(request, result)
    } catch (err: CancellationException) {
        // Cancellation is rethrown so that it never starts a status poll.
        throw err
    } catch (err: Exception) {
        api.checkOwner(request.owner)
        // If accept already cleared the record, for example on a "failed" state, the original
        // error is rethrown instead of polling.
        if (api.pending() == null) throw err
        poll(request)
    }

    /**
     * Clears the pending record only on failure or a complete result; any other outcome throws
     * waiting() and keeps it. For example, a "succeeded" chat.send with no blocks still waits.
     */
    private fun accept(p: PendingAction, result: JSONObject): JSONObject {
        api.checkOwner(p.owner)
        val billing = result.optJSONObject("billing") ?: throw waiting()
        if (!text(billing, "operation_id").equals(p.id, true)) throw waiting()
        if (text(billing, "state") == "failed") {
            api.clearPending(p.owner)
            throw ApiError(text(result, "error_code", "TOKEN_FAILED"), "Запрос завершился без ответа. Токены не списаны.")
        }
        if (text(billing, "state") !in setOf("succeeded", "review", "waived")) throw waiting()
        if (p.action == "chat.send" && objects(result, "blocks").isEmpty()) throw waiting()
        if (p.action == "task.explain" && result.optJSONObject("explanation") == null) throw waiting()
        api.clearPending(p.owner)
        return result
    }

    private suspend fun poll(p: PendingAction): JSONObject {
        // There are at most 90 checks, with a 2 s delay only while the state is "running", so
        // about 3 minutes of waiting before giving up.
        repeat(90) {
            api.checkOwner(p.owner)
            val status = api.action("tokens.status", obj("operation_id" to p.id))
            when (status.optJSONObject("billing")?.let { text(it, "state") }) {
                "quoted" -> throw ApiError("TOKEN_NOT_STARTED", "Запрос ещё не начат. Продолжите или отмените его в разделе «Токены».")
                "running" -> delay(2_000)
                else -> return accept(p, status)
            }
        }
        throw waiting()
    }

    suspend fun resume(): Pair<PendingAction, JSONObject> = locked {
        val p = api.pending() ?: throw waiting()
        val status = api.action("tokens.status", obj("operation_id" to p.id))
        when (status.optJSONObject("billing")?.let { text(it, "state") }) {
            "quoted" -> p to execute(p) { _, _ -> }
            "running" -> p to poll(p)
            else -> p to accept(p, status)
        }
    }

    suspend fun cancel(): Unit = locked {
        val p = api.pending() ?: throw waiting()
        val status = api.action("tokens.cancel", obj("operation_id" to p.id))
        api.checkOwner(p.owner)
        // The record is cleared only when the server reports the operation as "failed".
        if (status.optJSONObject("billing")?.let { text(it, "state") } != "failed") throw waiting()
        api.clearPending(p.owner)
    }

    // Runs the block exclusively; fails at once if another token operation holds the lock.
    private suspend fun <T> locked(block: suspend () -> T): T {
        // tryLock makes a second concurrent call fail at once instead of suspending.
        if (!lock.tryLock()) throw waiting()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    private fun waiting() = ApiError("TOKEN_PENDING", "Запрос сохранён. Восстановите ответ в разделе «Токены»; повторной оплаты не будет.")
}
