package com.galtanix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

class AppModel(application: Application) : AndroidViewModel(application) {
    val api: Api = Api(application)

    val preferences: SharedPreferences =
        application.getSharedPreferences("galtanix", Context.MODE_PRIVATE)

    val onboarding = OnboardingController(
        onboardingPhase = { onboardingNew }, setOnboardingPhase = { onboardingNew = it },
        alterProfile = { deleting -> alterProfile(deleting) },
        generateWeek = { generateWeek() }, setStep = { step = it },
    )
    val homeFlow = HomeFlow(
        api = api, scope = viewModelScope,
        hasPendingReport = { account?.id?.let(::pendingReport) == true },
        clearPendingReport = { account?.id?.let(::clearPendingReport) },
        onLoading = { label -> withNavigation { loading = label; error = "" } },
        onSuccess = { step = 6 },
        onError = { message, broken -> withNavigation { offline = broken; error = message } },
        onOpenReport = { installReport(it) },
        onCompletion = {
            setTasks(tasks.map { task ->
                if (task.id == it) task.copy(done = true) else task
            })
        }, refresh = { loadHome() },
    )

    fun generateWeek() {
        run("Собираем план") {
            // Frozen goals get no tasks. Each remaining goal gets one call, and home reloads once
            // after all of them.
            for (goal in goals.filterNot { it.frozen }) {
                api.action("tasks.ensure", obj("goal_id" to goal.id))
            }
            loadHome()
        }
    }

    fun toggle(task: DayTask) = run("Сохраняем действие") {
        if (readOnly) return@run
        if (!checkActionDay()) return@run
        // The local task list changes only after this call returns, so the screen never shows a
        // state the call did not get through.
        api.action("task.complete", obj("task_id" to task.id, "completed" to !task.done))
        setTasks(tasks.map { if (it.id == task.id) it.copy(done = !task.done) else it })
        // task.done still holds the value from before the toggle, so completing a task opens its
        // result, while un-completing reloads home.
        if (!task.done) homeFlow.openResult(task) else loadHome()
    }

    fun deleteGoal(goal: Goal) = run("Удаляем цель") {
        api.action("goal.delete", obj("goal_id" to goal.id))
        loadHome()
    }

    fun beginReport() {
        if (readOnly) return
        run("Готовим итоги дня", retryable = true) { if (checkActionDay()) homeFlow.openReport() }
    }

    fun editProfile() = run("Открываем анкету") { onboarding.openProfile(existing = true) }
    fun beginOnboarding() = run("Проверяем доступные цели") {
        // Goals load before the checks below, which read canCreate and goals.
        loadGoals()
        // Without permission to create a goal, the subscriptions screen opens instead of
        // onboarding.
        if (!canCreate) {
            billing.open("subscriptions")
            return@run
        }
        // A user starting a first goal gets the plan intro, unless it was already seen
        account?.id?.let { user -> if (goals.isEmpty() && !preferences.getBoolean("plan_intro_seen:$user", false)) preferences.edit().putBoolean("plan_intro_pending:$user", true).commit() }
        onboarding.openGoal()
    }

    fun loadChat() = run("Загружаем чат", retryable = true) { loadChatData(); loadWallet() }
    private suspend fun loadChatData() {
        val payload = api.action("chat.history")
        setMessages(reconcileChatHistory(
            messages,
            payload.objects("messages").mapIndexed { index, item ->
                ChatMessage("history:$index", item.text("role") == "user", item.text("text"), item.objects("blocks"))
            },
        ))
        setRemaining(payload.optJSONObject("remaining"))
    }
    fun selectTier(value: String) { setTier(value); preferences.edit().putString("tier", value).apply() }

}
