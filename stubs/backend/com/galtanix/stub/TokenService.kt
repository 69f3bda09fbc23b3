// Part of the backend stand-in (see Backend.kt): the token wallet, priced operations (quote,
// execute once, status, cancel), its history, the assistant chat and task explanations. Replies
// and explanations are built from the user's message and the task, as no AI model can be had.
package com.galtanix.stub

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

class TokenService(private val backend: Backend) {
    private class Operation(val id: String, val owner: String, val action: String, val payload: JSONObject, val maximum: Long) {
        var state = "quoted"
        var result: JSONObject? = null
    }

    private val operations = mutableMapOf<String, Operation>()
    private val history = mutableMapOf<String, MutableList<JSONObject>>()
    private val chats = mutableMapOf<String, MutableList<JSONObject>>()
    private val used = mutableMapOf<String, MutableMap<String, Int>>()
    private val explanations = mutableMapOf<String, JSONObject>()
    private var nextEntry = 1L

    private val tierNames = mapOf("scout" to "Разведчик", "strategist" to "Стратег", "mastermind" to "Мастермайнд")
    private val tierPrice = mapOf("scout" to 1L, "strategist" to 3L, "mastermind" to 8L)

    fun explanation(taskId: String): JSONObject? = explanations[taskId]

    fun credit(account: Account, micro: Long, event: String) = synchronized(backend.lock) {
        account.balance += micro
        entry(account, event, micro, "")
    }

    private fun entry(account: Account, event: String, delta: Long, action: String) {
        history.getOrPut(account.id) { mutableListOf() } += JSONObject().put("id", nextEntry++).put("event", event)
            .put("delta_microtokens", delta).put("balance_microtokens", account.balance).put("action", action).put("created_at", now())
            .put("title", mapOf("charge" to "Списание", "reward" to "Награда", "purchase" to "Покупка", "community" to "Бонус сообщества", "reserve" to "Резерв", "release" to "Возврат резерва")[event] ?: event)
    }

    fun wallet(account: Account) = JSONObject().put("billing_mode", "tokens").put("charge_mode", "prepaid")
        .put("available_microtokens", account.balance).put("balance", account.balance).put("next_free", 10_000_000L)

    private fun remaining(account: Account): JSONObject {
        val limits = backend.plans.entitlement(account).getJSONObject("chat_limits")
        val spent = used[account.id].orEmpty()
        return JSONObject().apply { tierNames.keys.forEach { put(it, (limits.optInt(it) - (spent[it] ?: 0)).coerceAtLeast(0)) } }
    }

    /** A page of history, newest first, with ids below before; next_before is set while older entries remain. */
    fun page(account: Account, before: Long?, limit: Int): Pair<List<JSONObject>, Long?> = synchronized(backend.lock) {
        val all = history[account.id].orEmpty().filter { before == null || it.getLong("id") < before }.sortedByDescending { it.getLong("id") }
        val page = all.take(limit.coerceIn(1, 50))
        page to (if (all.size > page.size) page.last().getLong("id") else null)
    }

    fun handle(account: Account, name: String, payload: JSONObject): JSONObject = synchronized(backend.lock) {
        when (name) {
            "tokens.wallet" -> wallet(account)
            "tokens.quote" -> quote(account, payload)
            "tokens.status" -> status(operation(account, payload.string("operation_id")))
            "tokens.cancel" -> operation(account, payload.string("operation_id")).let { op ->
                if (op.state == "quoted" || op.state == "running") op.state = "failed"
                status(op)
            }
            "tokens.history" -> page(account, if (payload.has("before")) payload.optLong("before") else null, payload.optInt("limit", 20)).let { (entries, next) ->
                JSONObject().put("entries", JSONArray(entries)).put("next_before", next ?: JSONObject.NULL)
            }
            "chat.history" -> JSONObject().put("messages", JSONArray(chats[account.id].orEmpty())).put("remaining", remaining(account))
            else -> execute(account, name, payload)
        }
    }

    private fun operation(account: Account, id: String) = operations[id.lowercase()]?.takeIf { it.owner == account.id } ?: bad("OPERATION_NOT_FOUND", "Запрос не найден.", 404)

    private fun status(op: Operation): JSONObject {
        val value = op.result?.let { JSONObject(it.toString()) } ?: JSONObject()
        value.put("billing", (value.optJSONObject("billing") ?: JSONObject()).put("state", op.state).put("operation_id", op.id).put("maximum_microtokens", op.maximum))
        if (op.state == "failed" && !value.has("error_code")) value.put("error_code", "TOKEN_CANCELED")
        return value
    }

    private fun price(action: String, payload: JSONObject) = 1_000_000L * (if (action == "task.explain") 2L else tierPrice[payload.string("tier")] ?: 3L)

    private fun quote(account: Account, body: JSONObject): JSONObject {
        val id = body.string("operation_id").lowercase()
        val action = body.string("action")
        val payload = body.optJSONObject("payload") ?: JSONObject()
        if (action !in setOf("chat.send", "task.explain")) bad("BAD_ACTION", "Это действие не оплачивается токенами.")
        // A task already explained is answered again from the stored explanation, free of charge.
        if (action == "task.explain" && !payload.optBoolean("force")) explanations[payload.string("task_id")]?.let {
            return JSONObject().put("explanation", it).put("billing", JSONObject().put("state", "free_cached").put("operation_id", id))
        }
        if (action == "chat.send" && payload.string("message").isBlank()) bad("EMPTY_MESSAGE", "Напишите сообщение.", 422)
        val maximum = price(action, payload)
        if (account.balance < maximum) bad("INSUFFICIENT_TOKENS", "Недостаточно токенов: нужно ${maximum / 1_000_000}, доступно ${account.balance / 1_000_000}.", 402)
        val op = operations.getOrPut(id) { Operation(id, account.id, action, payload, maximum) }
        if (op.owner != account.id) bad("IDEMPOTENCY_CONFLICT", "Запрос уже использован.", 409)
        return JSONObject().put("billing", JSONObject().put("state", op.state).put("operation_id", id).put("mode", "prepaid").put("maximum_microtokens", op.maximum))
            .put("available_microtokens", account.balance)
    }

    /** Runs a priced action once per operation_id: a repeat returns the stored result and charges nothing. */
    private fun execute(account: Account, name: String, payload: JSONObject): JSONObject {
        val opId = payload.string("operation_id").lowercase()
        if (opId.isEmpty()) return reply(account, name, payload)
        val op = operation(account, opId)
        if (op.action != name) bad("IDEMPOTENCY_CONFLICT", "Запрос уже использован для другого действия.", 409)
        if (op.state == "succeeded" || op.state == "failed") return status(op)
        op.state = "running"
        if (account.balance < op.maximum) { op.state = "failed"; return status(op).put("error_code", "INSUFFICIENT_TOKENS") }
        entry(account, "reserve", -op.maximum, name)
        val result = reply(account, name, op.payload)
        entry(account, "release", op.maximum, name)
        account.balance -= op.maximum
        entry(account, "charge", -op.maximum, name)
        op.result = result.put("billing", JSONObject().put("state", "succeeded").put("operation_id", op.id).put("charged_microtokens", op.maximum).put("maximum_microtokens", op.maximum))
        op.state = "succeeded"
        return status(op)
    }

    private fun reply(account: Account, name: String, payload: JSONObject): JSONObject = when (name) {
        "task.explain" -> {
            val task = backend.plans.task(account, payload.string("task_id"))
            val title = task.string("title")
            val explanation = JSONObject().put("why", "«$title» двигает вас к цели маленьким, но заметным шагом.")
                .put("how", JSONArray(task.optJSONArray("steps").strings().map { "$it: $title" })).put("watch_out", JSONArray(listOf("Не растягивайте «$title» на весь день")))
                .put("minimum", "Хотя бы начать: $title").put("time_estimate", "15–20 минут")
            explanations[payload.string("task_id")] = explanation
            JSONObject().put("explanation", explanation)
        }
        "chat.send" -> {
            val message = payload.string("message").trim()
            val tier = payload.string("tier").ifBlank { "strategist" }
            if (message.isEmpty()) bad("EMPTY_MESSAGE", "Напишите сообщение.", 422)
            val words = message.split(Regex("\\s+")).filter { it.length > 2 }.take(3)
            val blocks = JSONArray().put(JSONObject().put("type", "text").put("text", "**${tierNames[tier] ?: tier}**: вы написали «$message»."))
            if (tier != "scout") blocks.put(JSONObject().put("type", "steps").put("title", "Что сделать").put("items", JSONArray(words.map { "Разобраться: $it" })))
            if (tier == "mastermind") blocks.put(JSONObject().put("type", "callout").put("title", "Главное").put("text", "Начните с «${words.firstOrNull() ?: message}»."))
            val chat = chats.getOrPut(account.id) { mutableListOf() }
            chat += JSONObject().put("role", "user").put("text", message).put("blocks", JSONArray())
            chat += JSONObject().put("role", "assistant").put("text", "").put("blocks", blocks)
            used.getOrPut(account.id) { mutableMapOf() }.merge(tier, 1, Int::plus)
            JSONObject().put("blocks", blocks).put("remaining", remaining(account))
        }
        else -> bad("UNKNOWN_ACTION", "Неизвестное действие.")
    }

    /** The chat reply as server-sent events; the last data line carries the whole result. */
    fun stream(exchange: HttpExchange, account: Account, payload: JSONObject) {
        val result = handle(account, "chat.send", payload)
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        fun event(name: String, data: JSONObject) {
            out.write("event: $name\ndata: $data\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
        event("thinking", JSONObject())
        event("meta", JSONObject().put("remaining", result.optJSONObject("remaining") ?: JSONObject()))
        val blocks = result.optJSONArray("blocks") ?: JSONArray()
        for (count in 1..blocks.length()) event("blocks", JSONObject().put("blocks", JSONArray((0 until count).map { blocks.get(it) })))
        event("done", result)
    }
}
