package com.galtanix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

class AppModel(
    application: Application,
    val api: Api,
    private val tokens: TokenEngine,
) : AndroidViewModel(application) {

    internal suspend fun applyResult(action: String, payload: JSONObject, result: JSONObject) {
        fun replace(item: DayTask) =
            if (item.id == text(payload, "task_id")) item.copy(explanation = result.optJSONObject("explanation")) else item

        if (action == "chat.send") {
            // Checked before any state changes, so an empty reply appends no chat message.
            if (objects(result, "blocks").isEmpty()) {
                throw ApiError("EMPTY_RESPONSE", "Сервер не вернул ответ. Обновите историю чата перед повторной отправкой.")
            }
            messages = messages + ChatMessage(chatResponseKey ?: UUID.randomUUID().toString(), false, "", objects(result, "blocks"))
            streaming = emptyList()
            remaining = result.optJSONObject("remaining") ?: remaining
        } else {
            tasks = tasks.map { replace(it) }
            week = week.mapValues { (_, value) -> value.map { replace(it) } }
            selectedTask = selectedTask?.let { replace(it) }
        }
        val bill = result.optJSONObject("billing")
        // A "review" state wins over any charged amount.
        info = if (bill?.let { text(it, "state") } == "review") {
            "Ответ сохранён. Уточняем стоимость."
        } else if (bill != null && !bill.isNull("charged_microtokens")) {
            "Списано: ${tokens(bill.getLong("charged_microtokens"))} токенов"
        } else {
            null
        }
        // A failed wallet refresh keeps the applied result and only adds a notice.
        try {
            loadWallet()
            // A missing wallet counts as zero and does not block; this only sets the flag, never
            // clears it.
            if ((wallet?.optLong("available_microtokens") ?: 0L) < 0L) {
                balanceBlocked = true
            }
        } catch (error: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation stops the work instead
            // of becoming a balance notice.
            throw error
        } catch (error: Exception) {
            info = listOfNotNull(info, "Ответ получен. Баланс обновится при следующем подключении.").joinToString("\n")
        }
    }

    fun loadHistory(reset: Boolean) = run("Загружаем токены", true) { historyData(reset) }
    private suspend fun historyData(reset: Boolean) {
        loadWallet()
        val page = api.action("tokens.history", obj("before" to if (reset) null else historyNext))
        // Appended pages can overlap at the cursor boundary, so entries are deduplicated by id; a
        // reset replaces the list.
        history = if (reset) objects(page, "entries") else (history + objects(page, "entries")).distinctBy { it.optLong("id") }
        // A missing or non-positive cursor becomes null, which ends paging.
        historyNext = page.takeIf { !it.isNull("next_before") }?.optLong("next_before")?.takeIf { it > 0 }
    }

    fun recover() = run("Восстанавливаем ответ") {
        if (chatBusy) return@run
        try {
            val (pendingAction, result) = tokens.resume()
            recovered = result
            applyResult(pendingAction.action, pendingAction.payload, result)
            historyData(true)
        } finally {
            pending = api.pending()
        }
    }

    fun cancelPending() = run("Проверяем запрос") {
        if (chatBusy) return@run
        tokens.cancel()
        historyData(true)
    }

    fun securityStart() = run("Подключаем защиту") {
        securityData = api.auth("2fa/setup", retry = true)
        securityStep = "setup"
    }

}
