// Part of the backend stand-in (see Backend.kt): goals, day plans, task results, daily reports,
// the plan's limits and the goal focus after a subscription ends.
package com.galtanix.stub

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PlanService(private val backend: Backend) {
    private val goals = mutableMapOf<String, MutableList<JSONObject>>()
    private val completed = mutableSetOf<String>()
    private val results = mutableMapOf<String, JSONObject>()
    private val reports = mutableMapOf<String, JSONObject>()
    private val locked = mutableMapOf<String, String>()
    private val timezones = mutableMapOf<String, String>()
    private val firstTask = mutableSetOf<String>()

    fun goalsOf(account: Account) = goals.getOrPut(account.id) { mutableListOf() }

    fun expired(account: Account) = account.subscriptionUntil.isNotBlank() &&
        runCatching { OffsetDateTime.parse(account.subscriptionUntil).isBefore(OffsetDateTime.now()) }.getOrDefault(false)

    private fun limit(account: Account) = if (expired(account)) 1 else account.maxGoals

    fun entitlement(account: Account): JSONObject {
        val plan = if (expired(account)) "free" else account.plan
        val rank = mapOf("free" to 0, "start" to 1, "pro" to 1, "max" to 2)[plan] ?: 0
        return JSONObject().put("plan", plan).put("rank", rank).put("is_pro", rank > 0).put("max_goals", limit(account))
            .put("subscription_until", account.subscriptionUntil).put("expired", expired(account))
            .put("chat_limits", JSONObject().put("scout", 20).put("strategist", if (rank > 0) 20 else 5).put("mastermind", if (rank > 0) 10 else 0))
    }

    fun createGoal(account: Account, option: JSONObject) {
        val list = goalsOf(account)
        if (list.size >= limit(account)) bad("PLAN_LIMIT", "На вашем тарифе можно вести ${limit(account)} цель. Расширьте тариф, чтобы добавить ещё.", 403)
        val goal = JSONObject().put("goal_id", UUID.randomUUID().toString()).put("title", option.string("title"))
            .put("description", option.string("description")).put("deadline", LocalDate.now().plusDays(option.getJSONObject("duration_estimate_days").optLong("max", 60)).toString())
            .put("progress", 0).put("color_slot", list.size).put("frozen", false).put("status", "ACTIVE").put("created_at", OffsetDateTime.now().toString())
            .put("priority_order", list.size).put("metric", option.getJSONObject("smart").string("measurable")).put("chosen", option)
        list += goal
        backend.commerce.queueEvent(account, "goal_created", JSONObject().put("goal_id", goal.string("goal_id")))
    }

    private fun goal(account: Account, id: String) = goalsOf(account).firstOrNull { it.string("goal_id") == id } ?: bad("GOAL_NOT_FOUND", "Цель не найдена.", 404)

    private fun public(goal: JSONObject) = JSONObject(goal.toString()).apply { remove("chosen") }

    /** A goal's tasks for a date, made from its starter tasks; completion is kept per task. */
    private fun tasks(goal: JSONObject, date: String): List<JSONObject> {
        if (goal.optBoolean("frozen")) return emptyList()
        val starters = goal.getJSONObject("chosen").getJSONArray("starter_tasks").strings()
        return starters.mapIndexed { index, title ->
            val id = "${goal.string("goal_id")}:$date:$index"
            JSONObject().put("task_id", id).put("title", title).put("description", "Шаг к цели «${goal.string("title")}» на $date")
                .put("time_label", if (index == 0) "09:00" else "").put("steps", JSONArray(listOf("Подготовиться", "Сделать", "Отметить")))
                .put("completed", id in completed).put("position", index)
                .also { task -> backend.tokens.explanation(id)?.let { task.put("explanation", it) } }
        }
    }

    private fun taskOwner(account: Account, taskId: String): Pair<JSONObject, String> {
        val goal = goal(account, taskId.substringBefore(':'))
        val date = taskId.substringAfter(':').substringBefore(':')
        if (tasks(goal, date).none { it.string("task_id") == taskId }) bad("TASK_NOT_FOUND", "Задача не найдена.", 404)
        return goal to date
    }

    fun task(account: Account, taskId: String): JSONObject {
        val (goal, date) = taskOwner(account, taskId)
        return tasks(goal, date).first { it.string("task_id") == taskId }
    }

    private fun question(account: Account, taskId: String): JSONObject {
        val task = task(account, taskId)
        return JSONObject().put("task_id", taskId).put("question", "Как прошло: «${task.string("title")}»?").put("mode", "single")
            .put("options", JSONArray(listOf("done" to "Получилось", "partly" to "Частично", "failed" to "Не вышло").map { (id, label) -> JSONObject().put("id", id).put("label", label) }))
    }

    fun handle(account: Account, name: String, payload: JSONObject): JSONObject = synchronized(backend.lock) {
        val list = goalsOf(account)
        val today = LocalDate.now().toString()
        when (name) {
            "user.upsert" -> { timezones[account.id] = payload.string("timezone"); JSONObject() }
            "goal.list" -> JSONObject().put("goals", JSONArray(list.sortedBy { it.optInt("priority_order") }.map(::public)))
                .put("entitlement", entitlement(account)).put("can_create", list.size < limit(account))
            "goal.get" -> goal(account, payload.string("goal_id")).let { JSONObject().put("goal", public(it)).put("chosen_goal", it.getJSONObject("chosen")) }
            "goal.delete" -> { list.remove(goal(account, payload.string("goal_id"))); JSONObject() }
            "goal.reorder" -> {
                val order = list.sortedBy { it.optInt("priority_order") }.map { it.string("goal_id") }
                if (payload.optJSONArray("expected_goal_ids").strings() != order) bad("GOAL_ORDER_CHANGED", "Список целей изменился. Проверьте порядок ещё раз.", 409)
                val wanted = payload.optJSONArray("goal_ids").strings()
                if (wanted.sorted() != order.sorted()) bad("GOAL_ORDER_CHANGED", "Список целей изменился. Проверьте порядок ещё раз.", 409)
                locked[account.id]?.let { if (wanted.first() != it) bad("GOAL_FOCUS_LOCKED", "Активная цель закреплена первой.", 409) }
                wanted.forEachIndexed { index, id -> goal(account, id).put("priority_order", index) }
                JSONObject()
            }
            "goal_focus.state" -> focus(account)
            "goal_focus.choose" -> {
                val state = focus(account)
                if (!state.optBoolean("needs_selection")) bad("GOAL_FOCUS_LOCKED", "Активная цель уже выбрана.", 409)
                if (payload.optJSONArray("expected_goal_ids").strings() != state.getJSONArray("goals").jsonObjects().map { it.string("goal_id") } ||
                    payload.string("expected_subscription_until") != state.string("subscription_until")) bad("CONCURRENT_UPDATE", "Список целей изменился.", 409)
                val chosen = goal(account, payload.string("goal_id"))
                locked[account.id] = chosen.string("goal_id")
                list.forEach { it.put("frozen", it !== chosen) }
                focus(account)
            }
            "tasks.ensure" -> { goal(account, payload.string("goal_id")); JSONObject() }
            "tasks.today" -> JSONObject().put("tasks", JSONArray(tasks(goal(account, payload.string("goal_id")), today)))
            "tasks.week" -> {
                val goal = goal(account, payload.string("goal_id"))
                val monday = LocalDate.parse(payload.string("date"))
                JSONObject().put("days", JSONObject().apply { (0L..6L).map { monday.plusDays(it).toString() }.forEach { put(it, JSONArray(tasks(goal, it))) } })
            }
            "task.complete" -> {
                val id = payload.string("task_id")
                task(account, id)
                if (payload.optBoolean("completed")) {
                    if (firstTask.add(account.id)) backend.commerce.queueEvent(account, "first_task_completed", JSONObject().put("task_id", id))
                    completed += id
                } else completed -= id
                JSONObject()
            }
            "task.result.question" -> question(account, payload.string("task_id")).let { q ->
                JSONObject().put("question", q).also { out -> results[payload.string("task_id")]?.let { out.put("answer", it) } }
            }
            "task.result.save" -> {
                val q = question(account, payload.string("task_id"))
                val ids = payload.optJSONArray("option_ids").strings()
                val known = q.getJSONArray("options").jsonObjects().map { it.string("id") }
                if (ids.any { it !in known } || (q.string("mode") == "single" && ids.size > 1)) bad("BAD_ANSWER", "Выберите один вариант.", 422)
                results[payload.string("task_id")] = JSONObject().put("option_ids", JSONArray(ids)).put("text", payload.string("text"))
                JSONObject().put("saved", true)
            }
            "daily.prepare" -> {
                val goal = goal(account, payload.string("goal_id"))
                val date = payload.string("date")
                JSONObject().put("questions", JSONArray(tasks(goal, date).filter { it.optBoolean("completed") }.map { question(account, it.string("task_id")) }))
                    .put("reflection", reports["${goal.string("goal_id")}:$date"]?.string("user_reflection").orEmpty())
            }
            "daily.report" -> {
                val goal = goal(account, payload.string("goal_id"))
                reports["${goal.string("goal_id")}:${payload.string("date")}"] = JSONObject().put("feedback_date", payload.string("date"))
                    .put("day_ended", true).put("user_reflection", payload.string("user_reflection"))
                JSONObject().put("saved", true)
            }
            "reports.get" -> JSONObject().put("reports", JSONArray(reports.filterKeys { it.startsWith(payload.string("goal_id") + ":") }.values.map { JSONObject(it.toString()) }))
            else -> bad("UNKNOWN_ACTION", "Неизвестное действие.")
        }
    }

    /** After a subscription ends with more goals than the free plan keeps, the user picks the one that stays active. */
    private fun focus(account: Account): JSONObject {
        val list = goalsOf(account)
        val lockedId = locked[account.id].orEmpty()
        return JSONObject().put("needs_selection", expired(account) && list.size > 1 && lockedId.isEmpty())
            .put("goals", JSONArray(list.map { JSONObject().put("goal_id", it.string("goal_id")).put("title", it.string("title")) }))
            .put("subscription_until", account.subscriptionUntil).put("locked_goal_id", lockedId)
    }

    fun applyPlan(account: Account, plan: String, months: Int) {
        account.plan = plan
        account.maxGoals = mapOf("start" to 3, "pro" to 5, "max" to 10)[plan] ?: 1
        account.subscriptionUntil = OffsetDateTime.now().plusMonths(months.toLong()).withNano(0).toString()
        locked.remove(account.id)
        goalsOf(account).forEach { it.put("frozen", false) }
    }

    /** Stand-in-only: the subscription ends now, as time passing would make it. */
    fun endSubscription(account: Account): JSONObject {
        account.subscriptionUntil = OffsetDateTime.now().minusMinutes(1).withNano(0).toString()
        return entitlement(account)
    }
}
