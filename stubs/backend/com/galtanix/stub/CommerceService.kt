// Part of the backend stand-in (see Backend.kt): billing (catalog, checkout, orders, payments),
// the community reward, feedback, push device bindings, analytics events and /health. Payment
// can't be had: orders stay unpaid until a test marks one paid through /stub/orders/{id}/paid.
package com.galtanix.stub

import java.math.BigDecimal
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CommerceService(private val backend: Backend) {
    private data class Plan(val plan: String, val title: String, val monthly: Int)

    private val plans = listOf(Plan("start", "Тризор Start", 290), Plan("pro", "Тризор Pro", 590), Plan("max", "Тризор Max", 990))
    private val periods = listOf("month" to 1, "halfyear" to 6, "year" to 12)
    private val unitPrice = BigDecimal("1.5")
    private val minimumTokens = 100
    private val orders = mutableMapOf<String, JSONObject>()
    private val orderOwners = mutableMapOf<String, String>()
    private val claimed = mutableSetOf<String>()
    private val feedback = mutableMapOf<String, JSONObject>()
    val devices = mutableMapOf<String, JSONObject>()
    private val events = mutableMapOf<String, MutableList<JSONObject>>()
    private val acknowledged = mutableSetOf<String>()

    fun health() = JSONObject().put("status", "ok").put("android", JSONObject().put("latest_version", backend.settings.latestVersion)
        .put("latest_version_code", backend.settings.latestVersionCode).put("update_url", "https://updates.app.example/android/latest.apk"))

    private fun products(): List<JSONObject> = plans.flatMap { plan ->
        periods.map { (period, months) ->
            val full = plan.monthly * months
            val discount = when (months) { 6 -> 10; 12 -> 20; else -> 0 }
            val amount = full * (100 - discount) / 100
            JSONObject().put("id", "v3:${plan.plan}:$period").put("kind", "subscription").put("plan", plan.plan).put("period", period)
                .put("amount", amount.toString()).put("full_amount", full.toString()).put("title", "${plan.title}, $months мес.")
                .put("max_goals", mapOf("start" to 3, "pro" to 5, "max" to 10)[plan.plan]).put("discount_percent", discount).put("months", months)
        }
    }

    /** A catalog product, or a token pack "v3:tokens:N" priced at the unit price. */
    private fun product(id: String): JSONObject? {
        products().firstOrNull { it.string("id") == id }?.let { return it }
        val count = id.removePrefix("v3:tokens:").takeIf { id.startsWith("v3:tokens:") }?.toIntOrNull() ?: return null
        if (count !in minimumTokens..1_000_000) return null
        return JSONObject().put("id", id).put("kind", "token_pack").put("tokens", count)
            .put("amount", unitPrice.multiply(BigDecimal(count)).stripTrailingZeros().toPlainString()).put("title", "Тризор — $count токенов")
    }

    private fun ownOrders(account: Account) = orders.values.filter { orderOwners[it.string("order_id")] == account.id }

    fun mobile(account: Account, path: String, query: Map<String, String>, method: String, body: JSONObject): JSONObject = synchronized(backend.lock) {
        when {
            path == "v3/catalog" -> JSONObject().put("products", JSONArray(products())).put("token_unit_price", unitPrice.toPlainString())
                .put("token_min_purchase", minimumTokens).put("token_discount_percent", 0).put("effective_plan", backend.plans.entitlement(account).string("plan"))
                .put("pending_orders", JSONArray(ownOrders(account).filter { !it.optBoolean("applied") && it.string("status") != "canceled" }))
            path == "checkout" && method == "POST" -> checkout(account, body)
            path.startsWith("orders/") -> orders[path.removePrefix("orders/")]?.takeIf { orderOwners[it.string("order_id")] == account.id }
                ?: bad("BAD_ORDER", "Заказ не найден.", 404)
            path == "payments" || path == "history" -> {
                val all = ownOrders(account).sortedByDescending { it.string("created_at") }
                val start = query["before"]?.let { before -> all.indexOfFirst { it.string("order_id") == before } + 1 } ?: 0
                val page = all.drop(start).take(20)
                val next = if (start + page.size < all.size) page.last().string("order_id") else null
                if (path == "payments") JSONObject().put("items", JSONArray(page)).put("next", next ?: JSONObject.NULL)
                else JSONObject().put("entries", JSONArray(page.map { JSONObject(it.toString()).put("id", it.string("order_id")) })).put("next_before", next ?: JSONObject.NULL)
            }
            path == "tokens/history" -> backend.tokens.page(account, query["before"]?.toLongOrNull(), 20).let { (items, next) ->
                JSONObject().put("items", JSONArray(items)).put("next", next ?: JSONObject.NULL)
            }
            path == "community" -> JSONObject().put("claimed", account.id in claimed).put("reward_tokens", 500)
            path == "community/claim" -> {
                val first = claimed.add(account.id)
                if (first) backend.tokens.credit(account, 500_000_000L, "community")
                JSONObject().put("claimed", true).put("reward_tokens", 500).put("granted_tokens", if (first) 500 else 0)
            }
            path == "feedback" -> submitFeedback(account, body)
            path == "notifications/device" -> {
                devices[body.string("installation_id")] = JSONObject().put("account_id", account.id).put("device_token", body.string("device_token"))
                    .put("token_kind", body.string("token_kind")).put("timezone", body.string("timezone")).put("enabled", body.optBoolean("enabled"))
                JSONObject()
            }
            path == "notifications/disable" -> { devices.remove(body.string("installation_id")); JSONObject() }
            path == "analytics/claim" -> claim(account, body)
            else -> bad("NOT_FOUND", "Нет такого адреса.", 404)
        }
    }

    private fun checkout(account: Account, body: JSONObject): JSONObject {
        val id = body.string("order_id")
        if (runCatching { UUID.fromString(id) }.isFailure) bad("BAD_ORDER", "Неверный номер заказа.")
        // A known order_id returns the order made the first time: a retried checkout never makes a second one.
        orders[id]?.let { existing ->
            if (orderOwners[id] != account.id || existing.string("product_id") != body.string("product_id")) bad("BAD_ORDER", "Заказ не совпадает.", 409)
            return existing
        }
        val product = product(body.string("product_id")) ?: bad("BAD_PRODUCT", "Такого товара нет.")
        val expected = body.string("expected_amount").toBigDecimalOrNull() ?: bad("BAD_PRICE", "Неверная сумма.")
        if (expected.compareTo(BigDecimal(product.string("amount"))) != 0) bad("PRICE_CHANGED", "Цена изменилась. Обновите предложения.", 409)
        val order = JSONObject().put("order_id", id).put("product_id", product.string("id")).put("title", product.string("title"))
            .put("amount", product.string("amount")).put("status", "unpaid").put("applied", false).put("needs_review", false)
            .put("confirmation_url", "https://yookassa.ru/checkout/payments/$id").put("created_at", now())
        orders[id] = order
        orderOwners[id] = account.id
        return order
    }

    /** Stand-in-only, called by tests alone: the payment arrives, and the plan or the tokens are applied. */
    fun markPaid(id: String): JSONObject {
        val order = orders[id] ?: bad("BAD_ORDER", "Заказ не найден.", 404)
        if (order.optBoolean("applied")) return order
        val account = backend.auth.byId(orderOwners.getValue(id))
        val product = product(order.string("product_id"))!!
        if (product.string("kind") == "token_pack") {
            backend.tokens.credit(account, product.optLong("tokens") * 1_000_000L, "purchase")
            order.put("awarded_tokens", product.optInt("tokens"))
        } else backend.plans.applyPlan(account, product.string("plan"), product.optInt("months", 1))
        order.put("status", "paid").put("applied", true)
        queueEvent(account, "purchase_success", JSONObject().put("amount", order.string("amount")).put("currency", "RUB").put("payment_id", id))
        return order
    }

    private fun submitFeedback(account: Account, body: JSONObject): JSONObject {
        val requestId = body.string("request_id")
        feedback["${account.id}:$requestId"]?.let { return it }
        val message = body.string("message").trim()
        if (message.codePointCount(0, message.length) !in 100..8000 || '\u0000' in message) bad("BAD_FEEDBACK_MESSAGE", "Сообщение должно быть от 100 до 8000 символов.", 422)
        val receipt = JSONObject().put("submission_id", UUID.randomUUID().toString()).put("request_id", requestId).put("received_at", now()).put("reward_tokens", 100)
        feedback["${account.id}:$requestId"] = receipt
        return receipt
    }

    fun queueEvent(account: Account, name: String, parameters: JSONObject): JSONObject = synchronized(backend.lock) {
        val event = JSONObject().put("event_id", UUID.randomUUID().toString()).put("name", name).put("occurred_at", now()).put("parameters", parameters)
        events.getOrPut(account.id) { mutableListOf() } += event
        event
    }

    /** Stand-in-only: what the account's queue holds and which events the app acknowledged. */
    fun analytics(account: Account) = JSONObject().put("events", JSONArray(events[account.id].orEmpty()))
        .put("acknowledged", JSONArray(events[account.id].orEmpty().map { it.string("event_id") }.filter { it in acknowledged }))

    /** Takes the acknowledgements of the last claim, then hands out what is still unacknowledged. */
    private fun claim(account: Account, body: JSONObject): JSONObject {
        acknowledged += body.optJSONArray("acknowledged_ids").strings()
        val queue = events[account.id].orEmpty().filter { it.string("event_id") !in acknowledged }
        return JSONObject().put("events", JSONArray(queue.take(body.optInt("limit", 50).coerceIn(1, 50))))
    }
}
