// Part of the backend stand-in (see Backend.kt): the profile and goal interviews. No AI model can
// be had, so questions, summaries, goal options and roadmaps are built from the user's own words.
package com.galtanix.stub

import org.json.JSONArray
import org.json.JSONObject

class InterviewService(private val backend: Backend) {
    private val states = mutableMapOf<String, JSONObject>()
    private val replies = mutableMapOf<String, Pair<String, JSONObject>>()
    private val rewarded = mutableSetOf<String>()

    private fun state(account: Account, prefix: String) = states.getOrPut("${account.id}:$prefix") {
        JSONObject().put("stage", "input").put("revision", 1).put("raw", JSONObject()).put("min_questions", 3).put("max_questions", 3)
    }

    fun handle(account: Account, name: String, payload: JSONObject): JSONObject = synchronized(backend.lock) {
        val prefix = name.substringBefore('.')
        val command = name.substringAfter('.')
        val current = state(account, prefix)
        if (command == "state") return JSONObject(current.toString())
        // A repeated request_id gets the answer it got the first time; reused for another command it is a conflict.
        val requestId = payload.string("request_id")
        replies["${account.id}:$requestId"]?.let { (action, reply) ->
            if (action != name) bad("IDEMPOTENCY_CONFLICT", "Запрос уже использован для другой команды.", 409)
            return JSONObject(reply.toString())
        }
        if (payload.optInt("revision", -1) != current.optInt("revision")) bad("CONCURRENT_UPDATE", "Анкета изменилась. Загружаем актуальный шаг.", 409)
        val profile = prefix == "personalization"
        val stage = current.string("stage")
        when (command) {
            "start" -> {
                if (stage != "input") bad("INTERVIEW_STAGE", "Этот шаг уже пройден.", 409)
                val raw = payload.optJSONObject("raw") ?: JSONObject()
                current.put("raw", raw).put("stage", "questions")
                if (profile) current.put("questions", profileQuestions(raw)) else current.put("screens", goalScreens(raw))
            }
            "answer" -> {
                if (stage != "questions") bad("INTERVIEW_STAGE", "Сейчас нет вопросов.", 409)
                current.put("answers", payload.opt("answers")).put("stage", "summary")
                current.put(if (profile) "summary" else "reviewed_summary", summary(profile, current.getJSONObject("raw"), payload.opt("answers")))
            }
            "confirm" -> {
                if (stage != "summary") bad("INTERVIEW_STAGE", "Сначала ответьте на вопросы.", 409)
                if (profile) {
                    current.put("stage", "done")
                    reward(account, current, "profile", 200)
                    backend.commerce.queueEvent(account, "onboarding_completed", JSONObject())
                } else {
                    current.put("stage", "goals").put("goal_options", goalOptions(current.getJSONObject("reviewed_summary"), "")).put("preview_index", 0)
                }
            }
            "preview" -> {
                if (profile || stage !in setOf("goals", "preview")) bad("INTERVIEW_STAGE", "Сначала выберите цель.", 409)
                val options = current.getJSONArray("goal_options")
                val index = payload.optInt("option_index", -1)
                if (index !in 0 until options.length()) bad("BAD_OPTION", "Такого варианта нет.")
                current.put("stage", "preview").put("preview_index", index).put("result", roadmap(options.getJSONObject(index)))
            }
            "refine" -> {
                val feedback = feedback(payload, if (profile) 2000 else 4000)
                if (profile) {
                    // The correction is applied to the summary the user reviews.
                    if (stage != "summary") bad("INTERVIEW_STAGE", "Уточнить можно только итог анкеты.", 409)
                    current.getJSONObject("summary").put("character", feedback)
                } else {
                    if (stage !in setOf("goals", "preview")) bad("INTERVIEW_STAGE", "Уточнить можно только варианты целей.", 409)
                    current.put("stage", "goals").put("goal_options", goalOptions(current.getJSONObject("reviewed_summary"), feedback))
                        .put("preview_index", payload.optInt("option_index", 0).coerceIn(0, 2)).remove("result")
                }
            }
            "revise" -> {
                val feedback = feedback(payload, 4000)
                if (profile || stage != "summary") bad("INTERVIEW_STAGE", "Исправить можно только итог анкеты.", 409)
                current.getJSONObject("reviewed_summary").put("conditions", feedback)
            }
            "activate" -> {
                if (profile || stage != "preview") bad("INTERVIEW_STAGE", "Сначала посмотрите этапы цели.", 409)
                val option = current.getJSONArray("goal_options").getJSONObject(current.optInt("preview_index"))
                backend.plans.createGoal(account, option)
                current.put("stage", "done")
                reward(account, current, "goal", 300)
            }
            "restart" -> {
                if (stage != "done") bad("INTERVIEW_STAGE", "Анкета ещё не завершена.", 409)
                listOf("questions", "screens", "answers", "summary", "reviewed_summary", "goal_options", "result", "reward_tokens").forEach(current::remove)
                current.put("stage", "input").put("preview_index", 0)
            }
            else -> bad("UNKNOWN_ACTION", "Неизвестное действие.")
        }
        current.put("revision", current.optInt("revision") + 1)
        replies["${account.id}:$requestId"] = name to JSONObject(current.toString())
        return JSONObject(current.toString())
    }

    private fun reward(account: Account, current: JSONObject, key: String, amount: Int) {
        val first = rewarded.add("${account.id}:$key")
        current.put("reward_eligible", first).put("reward_tokens", if (first) amount else 0)
        if (first) backend.tokens.credit(account, amount * 1_000_000L, "reward")
    }

    private fun feedback(payload: JSONObject, maximum: Int): String {
        val text = payload.string("feedback").trim()
        if (text.codePointCount(0, text.length) !in 5..maximum) bad("VALIDATION_ERROR", "Опишите уточнение подробнее.", 422)
        return text
    }

    /** The first few words of a user's text, for questions that quote it. */
    private fun words(text: String, count: Int) = text.split(Regex("[\\s,.;:!?]+")).filter { it.length > 2 }.distinct().take(count)

    private fun quote(text: String) = text.trim().take(60)

    private fun profileQuestions(raw: JSONObject) = JSONArray()
        .put(JSONObject().put("id", "rhythm").put("question", "Когда вам удобнее заниматься, учитывая «${quote(raw.string("schedule"))}»?")
            .put("subtitle", "Выберите один вариант").put("kind", "single").put("options", JSONArray(listOf("Утром", "Днём", "Вечером"))))
        .put(JSONObject().put("id", "focus").put("question", "Что из этого вам ближе всего?").put("subtitle", "Можно выбрать несколько")
            .put("kind", "multiple").put("options", JSONArray(words(raw.string("interests"), 4).ifEmpty { listOf("Учёба", "Спорт") })))
        .put(JSONObject().put("id", "obstacle").put("question", "Что сильнее всего мешает, когда «${quote(raw.string("difficulties"))}»?")
            .put("subtitle", "Ответьте своими словами").put("kind", "text").put("options", JSONArray()))

    private fun goalScreens(raw: JSONObject) = JSONArray()
        .put(JSONObject().put("id", "pace").put("question", "В каком темпе двигаться к цели «${quote(raw.string("goal"))}»?")
            .put("subtitle", "Выберите один вариант").put("action_type", "single_choice")
            .put("cards", JSONArray(listOf("Спокойно", "Ровно", "Быстро").map { JSONObject().put("title", it) })))
        .put(JSONObject().put("id", "tools").put("question", "На что опереться?").put("subtitle", "Можно выбрать несколько")
            .put("action_type", "multiple_choice").put("cards", JSONArray(words(raw.string("conditions"), 4).ifEmpty { listOf("Время", "Поддержка") }.map { JSONObject().put("title", it) })))
        .put(JSONObject().put("id", "measure").put("question", "Как вы поймёте, что цель достигнута?").put("subtitle", "Ответьте своими словами")
            .put("action_type", "free_input").put("cards", JSONArray()))

    private fun answerText(answer: Any?): String = when (answer) {
        is JSONArray -> (0 until answer.length()).joinToString(", ") { answerText(answer.get(it)) }
        is JSONObject -> answer.string("title")
        null -> ""
        else -> answer.toString()
    }

    private fun summary(profile: Boolean, raw: JSONObject, answers: Any?): JSONObject {
        if (profile) {
            val values = answers as? JSONObject ?: JSONObject()
            return JSONObject().put("interests", raw.string("interests")).put("schedule", "${raw.string("schedule")} (${answerText(values.opt("rhythm"))})")
                .put("character", "Цените: ${answerText(values.opt("focus"))}").put("likes", answerText(values.opt("focus")).ifBlank { raw.string("interests") })
                .put("dislikes", "${raw.string("difficulties")}; ${answerText(values.opt("obstacle"))}")
        }
        val values = answers as? JSONArray ?: JSONArray()
        return JSONObject().put("goal", raw.string("goal")).put("experience", raw.string("experience"))
            .put("conditions", "${raw.string("conditions")} (темп: ${answerText(values.opt(0))})").put("sphere", raw.string("sphere"))
            .put("motivation", "${raw.string("motivation")}; итог: ${answerText(values.opt(2))}")
    }

    private fun goalOptions(summary: JSONObject, feedback: String): JSONArray {
        val goal = quote(summary.string("goal"))
        val note = if (feedback.isBlank()) "" else " С учётом пожелания: $feedback."
        return JSONArray(listOf(Triple("Мягкий старт", 60, "низкая"), Triple("Ровный темп", 45, "средняя"), Triple("Интенсив", 30, "высокая")).map { (name, days, difficulty) ->
            JSONObject().put("title", "$goal — $name").put("description", "$name к цели «$goal».$note").put("motivation", summary.string("motivation"))
                .put("difficulty", difficulty).put("duration_estimate_days", JSONObject().put("min", days - 10).put("max", days + 10))
                .put("smart", JSONObject().put("specific", goal).put("measurable", "Отмечать шаги каждый день").put("achievable", summary.string("experience"))
                    .put("relevant", summary.string("sphere")).put("time_bound", "$days дней"))
                .put("starter_tasks", JSONArray(listOf("Записать первый шаг к «$goal»", "Выделить 20 минут на цель", "Отметить, что получилось")))
                .put("key_points", JSONArray(listOf(name, summary.string("conditions"))))
        })
    }

    private fun roadmap(option: JSONObject) = JSONObject().put("goal", JSONObject().put("title", option.string("title")))
        .put("roadmap", JSONArray((1..3).map { step ->
            JSONObject().put("title", "Этап $step: ${option.getJSONArray("starter_tasks").optString(step - 1)}").put("subtitle", option.string("description"))
                .put("day_number", step * 7).put("day_estimate", JSONObject().put("min", step * 5).put("max", step * 9))
        }))
}
