/*
 * Runs the task-result and daily-report question screens, goal focus selection and goal priority
 * reordering, keeping their Compose state and calling the server through vm.api.action. openResult
 * or openReport loads questions and records the account, session revision and date. select and
 * write edit the answer for the current question, advance saves it and steps on, and finish
 * submits the report once per goal. Result and report saves recheck that the account, session and
 * day still match, and focus and priority saves send the values the user last saw as expected
 * values.
 */
package com.galtanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class HomeFlow(private val vm: AppModel) {
    var questions by mutableStateOf<List<JSONObject>>(emptyList()); private set
    /**
     * Keyed by each question's task_id and cleared whenever a result or report is opened.
     */
    val answers = mutableStateMapOf<String, ResultAnswer>()
    var step by mutableIntStateOf(0); private set
    var reflection by mutableStateOf("")
    var completed by mutableStateOf(false); private set
    var forward by mutableStateOf(true); private set
    var reportDate by mutableStateOf(""); private set

    var focus by mutableStateOf(obj()); private set
    var priorities by mutableStateOf<List<Goal>>(emptyList()); private set
    var detail by mutableStateOf<Goal?>(null); private set
    /**
     * Route that back returns to when leaving goal_detail.
     */
    var detailReturn = "home"

    /**
     * Goal order captured by preparePriorities, used to detect edits and sent as
     * expected_goal_ids.
     */
    private var originalOrder: List<String> = emptyList()
    private var goalIDs: List<String> = emptyList()
    private var owner = ""
    private var session = -1L
    /**
     * Goals whose daily.report was confirmed for the current reflection, so a retried finish skips
     * them.
     */
    private val savedGoals = mutableSetOf<String>()
    private var submittedReflection: String? = null
    private var hasSubmission = false

    /**
     * Null once step reaches questions.size, which is the reflection stage.
     */
    val current: JSONObject? get() = questions.getOrNull(step)
    val answer: ResultAnswer get() = current?.let { answers[it.text("task_id")] } ?: ResultAnswer()
    /**
     * Options are passed to the policy as an id-to-label map.
     */
    val answerValid: Boolean get() = current?.let { q -> ResultAnswerPolicy.validResult(answer, q.text("mode"), q.objects("options").associate { it.text("id") to it.text("label") }) } ?: false
    val isReflection: Boolean get() = step >= questions.size
    val prioritiesChanged: Boolean get() = priorities.map { it.id } != originalOrder

    /**
     * With no account the owner is blank, so every later checkOwner throws.
     */
    private fun captureOwner() { owner = vm.account?.id ?: ""; session = vm.api.sessionRevision }
    /**
     * Throws if nothing was captured, the account changed, or the API session revision moved since
     * capture.
     */
    private fun checkOwner() { if (owner.isBlank() || owner != vm.account?.id || session != vm.api.sessionRevision) throw CancellationException("Report account changed") }
    /**
     * Compares the captured ISO date with today, so a report opened before midnight cannot be
     * saved after it.
     */
    private fun checkDay() { checkOwner(); if (reportDate != LocalDate.now().toString()) throw ApiError("DAY_CHANGED", "Наступил новый день. Вернитесь на главную и откройте итоги заново.") }

    /**
     * forward and detailReturn are left as they are.
     */
    fun reset() { questions = emptyList(); answers.clear(); step = 0; reflection = ""; completed = false; focus = obj(); priorities = emptyList(); originalOrder = emptyList(); detail = null; goalIDs = emptyList(); owner = ""; session = -1; reportDate = ""; savedGoals.clear(); submittedReflection = null; hasSubmission = false }

    suspend fun openResult(task: DayTask) {
        captureOwner()
        val res = vm.api.action("task.result.question", obj("task_id" to task.id))
        // Checked after the request returns, so a reply that arrives after an account switch
        // changes no state.
        checkOwner()
        val question = res.optJSONObject("question") ?: throw ApiError("NO_RESULT_QUESTION", "Не удалось загрузить вопрос о результате. Повторите из карточки действия.")
        questions = listOf(question)
        answers.clear(); step = 0; forward = true; completed = false
        // Prefills an answer the server already holds for this task.
        res.optJSONObject("answer")?.let { answers[task.id] = ResultAnswer(it.strings("option_ids"), it.text("text")) }
        reportDate = LocalDate.now().toString()
        vm.navigate("task_result")
    }

    suspend fun openReport() {
        captureOwner()
        val date = LocalDate.now().toString()
        // Frozen goals are excluded, and an empty list stops the report before any request.
        val ids = vm.goals.filterNot { it.frozen }.map { it.id }
        if (ids.isEmpty()) throw ApiError("NO_GOALS", "Нет доступных целей для итогов дня.")
        val qs = mutableListOf<JSONObject>()
        val reflections = mutableListOf<String>()
        for (id in ids) {
            // One daily.prepare per goal, in sequence, with the owner rechecked after each reply.
            val res = vm.api.action("daily.prepare", obj("goal_id" to id, "date" to date)); checkOwner()
            qs += res.objects("questions")
            res.text("reflection").takeIf { it.isNotBlank() }?.let(reflections::add)
        }
        // A task returned by several goals is asked once, and its first occurrence is kept.
        questions = qs.distinctBy { it.text("task_id") }
        answers.clear(); step = 0; forward = true; completed = false
        // Prefilled only when all non-blank reflections agree. For example, goals returning "A"
        // and "B" leave it empty.
        reflection = reflections.distinct().singleOrNull() ?: ""
        reportDate = date; goalIDs = ids; savedGoals.clear(); hasSubmission = false
        vm.navigate("report")
    }

    /**
     * Ignored while busy or completed, and also when the id is not one of the current question's
     * options.
     */
    fun select(id: String) { if (vm.busy != null || completed) return; current?.let { if (it.objects("options").any { option -> option.text("id") == id }) answers[it.text("task_id")] = ResultAnswerPolicy.select(answer, id, it.text("mode")) } }
    fun write(value: String) { if (vm.busy != null || completed) return; current?.let { answers[it.text("task_id")] = ResultAnswerPolicy.write(answer, value, it.text("mode")) } }

    fun advance() {
        if (!answerValid || completed) return
        vm.perform("Сохраняем результат") {
            checkDay()
            // In the reflection stage there is no question, so nothing is saved.
            val question = current ?: return@perform
            val result = vm.api.action("task.result.save", obj("task_id" to question.text("task_id"), "option_ids" to JSONArray(answer.ids), "text" to answer.text.trim()))
            checkOwner()
            if (!result.optBoolean("saved")) throw ApiError("RESULT_NOT_SAVED", "Сервер не подтвердил сохранение. Повторите попытку.")
            // A saved answer makes the next finish resend the report for every goal.
            savedGoals.clear()
            // A single task result returns home. In a report, step moves on and passes the last
            // question into the reflection stage.
            if (vm.route == "task_result") { vm.navigate("home"); vm.reloadHome() } else { forward = true; step += 1 }
        }
    }

    fun finish(includeReflection: Boolean) {
        // A reflection-only submit with a blank text is refused.
        if (completed || goalIDs.isEmpty() || (includeReflection && reflection.isBlank())) return
        vm.perform("Сохраняем итоги дня") {
            checkDay()
            val submitted = if (includeReflection) reflection.trim() else null
            // A changed reflection must be resent for every goal
            if (!hasSubmission || submittedReflection != submitted) savedGoals.clear()
            submittedReflection = submitted
            hasSubmission = true
            // For example, with goals A, B and C, if B fails after A is saved, a retry with the
            // same reflection sends only B and C.
            for (id in goalIDs.filterNot(savedGoals::contains)) {
                val result = vm.api.action("daily.report", obj("flow_version" to 3, "goal_id" to id, "date" to reportDate, "user_reflection" to submitted))
                checkOwner()
                if (!result.optBoolean("saved")) throw ApiError("REPORT_NOT_SAVED", "Не все итоги сохранены. Повторите: сохранённые результаты останутся на месте.")
                savedGoals.add(id)
                vm.markReportClosed(id, reportDate)
            }
            completed = true
            vm.reloadHome()
        }
    }

    fun back() {
        if (vm.busy != null) return
        if (completed) return vm.navigate("home")
        // Inside a report, back moves to the previous question. Otherwise it leaves to
        // detailReturn or home.
        if (vm.route == "report" && step > 0) { forward = false; step -= 1 } else vm.navigate(if (vm.route == "goal_detail") detailReturn else "home")
    }

    suspend fun loadFocus() { focus = vm.api.action("goal_focus.state") }

    fun selectFocus(id: String) {
        vm.perform("Сохраняем активную цель") {
            val current = focus
            // Checks the choice against the cached focus state and reloads it when the choice is
            // no longer offered.
            if (!current.optBoolean("needs_selection") || current.objects("goals").none { it.text("goal_id") == id } || current.text("subscription_until").isBlank()) {
                loadFocus(); throw ApiError("GOAL_FOCUS_CHANGED", "Список целей или доступ к ним изменились. Проверьте выбор ещё раз.")
            }
            try {
                // The expected goal list and subscription date let the server reject a choice made
                // on outdated state.
                focus = vm.api.action("goal_focus.choose", obj("goal_id" to id, "expected_goal_ids" to JSONArray(current.objects("goals").map { it.text("goal_id") }), "expected_subscription_until" to current.text("subscription_until")))
                // The reply must show the chosen goal as locked.
                if (focus.text("locked_goal_id") != id) throw ApiError("GOAL_FOCUS_NOT_CONFIRMED", "Не удалось закрепить цель. Проверьте подключение и попробуйте снова.")
                vm.reloadHome(); vm.navigate("home")
            } catch (e: ApiError) { if (e.code in setOf("CONCURRENT_UPDATE", "GOAL_FOCUS_LOCKED")) loadFocus(); throw e }
        }
    }

    fun preparePriorities() { priorities = vm.goals.sortedWith(GoalPriorityComparator()); originalOrder = priorities.map { it.id } }
    fun canMoveGoal(id: String, delta: Int): Boolean {
        // A null destination means the move is not allowed. The locked goal id is passed to the
        // policy.
        return GoalPriorityPolicy.destination(priorities.map { it.id }, id, delta, focus.text("locked_goal_id")) != null
    }
    fun moveGoal(id: String, delta: Int) {
        if (vm.busy != null) return
        val index = priorities.indexOfFirst { it.id == id }
        val destination = GoalPriorityPolicy.destination(priorities.map { it.id }, id, delta, focus.text("locked_goal_id"))
        // Removes the goal, then inserts it at the destination. For example, C in [A, B, C] with
        // destination 1 gives [A, C, B].
        if (destination != null) priorities = priorities.toMutableList().also { it.add(destination, it.removeAt(index)) }
    }

    fun savePriorities() {
        vm.perform("Сохраняем приоритеты") {
            // An unchanged order sends nothing and stays on the screen.
            if (!prioritiesChanged) return@perform
            try { vm.api.action("goal.reorder", obj("goal_ids" to JSONArray(priorities.map { it.id }), "expected_goal_ids" to JSONArray(originalOrder))); vm.reloadHome(); vm.navigate("home") }
            catch (e: ApiError) { if (e.code in setOf("GOAL_ORDER_CHANGED", "GOAL_FOCUS_LOCKED")) { vm.reloadGoals(); loadFocus(); preparePriorities() }; throw e }
        }
    }

    fun showGoal(goal: Goal) { vm.goalDetail.open(goal) }
}
