package com.galtanix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    val api = Api(application)
    private val tokens = TokenEngine(api)
    private var chatJob: Job? = null
    fun prepareChat() {
        // Ignores blank drafts and any tap while a chat or another operation is still running.
        if (draft.trim().isEmpty() || chatBusy || busy != null) return
        // Text and tier are captured before the async block, so later edits to the draft don't
        // change what gets priced and sent.
        val text = draft.trim()
        val mode = tier
        run("Проверяем стоимость") {
            if (!checkActionDay()) return@run
            loadWallet()
            val payload = obj("message" to text, "tier" to mode)
            // Without a loaded wallet the price is computed in legacy billing mode.
            val (a, cached) = tokens.prepare("chat.send", payload, wallet ?: obj("billing_mode" to "legacy"))
            // Postpaid requests skip approval and are billed after the fact. Others wait for
            // approval, reuse a cached result, or are sent unpriced.
            if (a?.postpaid == true) {
                spendingNotice()
                launchChat(payload, a)
            } else if (a != null) approval = a
            else if (cached != null) applyResult("chat.send", payload, cached)
            else launchChat(payload, null)
        }
    }
    fun explain(task: DayTask, force: Boolean = false) = run("Проверяем объяснение") {
        if (readOnly) return@run
        if (!checkActionDay()) return@run
        selectedTask = task
        loadWallet()
        val payload = obj("task_id" to task.id, "force" to force)
        val (a, cached) = tokens.prepare("task.explain", payload, wallet ?: obj("billing_mode" to "legacy"))
        if (a?.postpaid == true) {
            spendingNotice()
            applyResult("task.explain", payload, tokens.submit(a) { client, request -> client.action(request.action, request.payload) })
        } else if (a != null) approval = a
        else applyResult("task.explain", payload, cached ?: api.action("task.explain", payload))
    }
    private fun spendingNotice() {
        info = "Стоимость зависит от сложности ответа. Списываем по факту; баланс может уйти в минус."
    }
    fun approve() {
        val a = approval ?: return
        if (busy != null || chatBusy) return
        // Cleared before submitting so a repeated tap can't send the same approval twice.
        approval = null
        if (a.request.action == "chat.send") launchChat(a.request.payload, a)
        else run("Уточняем задачу") {
            // The finally block refreshes pending even when the submit fails.
            try {
                applyResult(a.request.action, a.request.payload, tokens.submit(a) { client, request -> client.action(request.action, request.payload) })
            } finally { pending = api.pending() }
        }
    }
    private fun launchChat(payload: JSONObject, a: Approval?) {
        if (chatBusy) return
        chatBusy = true; error = null; streaming = emptyList(); chatPhase = "Обдумываем ответ"
        val messageText = payload.text("message"); val owner = api.account?.id.orEmpty()
        val key = "sending:${UUID.randomUUID()}"; chatResponseKey = "reply:${UUID.randomUUID()}"
        messages = messages + ChatMessage(key, true, messageText, emptyList())
        // Clears the draft only if it still equals the sent text, keeping anything typed
        // meanwhile.
        if (draft.trim() == messageText) draft = ""
        chatJob = viewModelScope.launch {
            chatReply(a, payload, owner, messageText, key)
        }
    }

}
