package com.galtanix.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galtanix.app.analytics.AppAnalytics
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("galtanix", Context.MODE_PRIVATE)
    val api = Api(preferences)
    private val authentication = AuthenticationFlow(api, preferences, ::readAnalytics)
    private val onboarding = OnboardingController(api, authentication, this::onboardingApi)
    val billing = BillingController(application, api, authentication, ::readAnalytics, this::showAuthenticationScreen)
    val support = SupportController(api)
    val homeFlow = HomeFlow(api, ::PlanningInput, ::HomeCache, ::readAnalytics)
    private val goalDetail = GoalDetailController(api, ::occupiedSlots, this::note, this::ensureDay, this::homeDay)
    private val notifications = NotificationsController(
        AppNotifications(application),
        preferences,
        { route = it },
        { screen ->
            encodeRoute(screen)?.let(NotificationNavigation::request)
        },
    )

    private var lastZone: String? = null
    /**
     * checkHome cancels any home load whose generation no longer matches this value.
     */
    private var homeLoadGeneration = 0L
    /**
     * Epoch milliseconds of the last refresh; foreground compares it against a two-minute limit.
     */
    private var lastRefresh = 0L

    var retry: (() -> Unit)? = null

    // Stops a home load once the account, the session or a newer load has replaced it.
    private fun checkHome(owner: String, session: Long, generation: Long) {
        if (account?.id != owner || api.sessionRevision != session || generation != homeLoadGeneration) throw CancellationException("Home changed")
    }

    // Returns true when day and time zone are unchanged; otherwise reloads the plan and returns false.
    private suspend fun checkActionDay(): Boolean {
        if (today == LocalDate.now().toString() && lastZone == ZoneId.systemDefault().id) return true
        // The zone is recorded before the upsert, so later checks compare against the zone being
        // sent.
        lastZone = ZoneId.systemDefault().id
        // The new time zone goes to the server before the plan reloads.
        api.action("user.upsert", obj("timezone" to lastZone))
        loadHome(); if (tab == "chat") loadChatData(); info = "Наступил новый день или изменился часовой пояс. План обновлён; проверьте действие перед продолжением."
        return false
    }

    fun refresh() = run("Обновляем план", true) { loadHome() }

    fun foreground() {
        AppAnalytics.requestSync(api)
        if (account != null) notifications.refresh()
        if (account != null) viewModelScope.launch { billing.foreground() }
        // Refreshes only when signed in, on the home route and with nothing running. It runs on
        // any planning, report or general error, after more than 120_000 ms (two minutes) since
        // lastRefresh, or when the day or zone has changed.
        if (account != null && route == "home" && !chatBusy && busy == null && (planningError != null || reportReadError != null || error != null || System.currentTimeMillis() - lastRefresh > 120_000 || today != LocalDate.now().toString() || lastZone != ZoneId.systemDefault().id)) run("Обновляем данные", true) { lastZone = ZoneId.systemDefault().id; api.action("user.upsert", obj("timezone" to lastZone)); loadHome(); if (tab == "chat") loadChatData() }
    }

    fun open(screen: String) {
        // Navigation is ignored while an operation is running.
        if (busy != null) return
        // Billing routes are handed over before the error and retry state is reset.
        if (screen in BillingController.routes) { billing.open(screen); return }
        // Clears the previous screen's error and retry so they do not carry over to the new route.
        error = null; retry = null; canRetry = false; route = screen
        when (screen) {
            "account", "security" -> run("Обновляем аккаунт", true) {
                api.refreshAccount(); account = api.account; loadGoals(); loadWallet()
                if (screen == "account") support.loadCommunity()
            }
            "goal_priority" -> run("Обновляем приоритеты", true) { loadGoals(); homeFlow.loadFocus(); homeFlow.preparePriorities() }
            "goal_focus" -> run("Выбираем активную цель", true) { homeFlow.loadFocus() }
        }
    }

    fun back() {
        if (busy != null) return
        error = null; approval = null; selectedTask = null
        // When billing consumes back, the route switch below is skipped.
        if (route in BillingController.routes && billing.back()) return
        when (route) {
            "account" -> route = "home"
            "security" -> { route = "account"; securityStep = "overview"; recoveryCodes = emptyList(); securityData = obj() }
            "auth" -> if (!authentication.back()) route = "welcome"
            "registration_celebration" -> Unit
            "goal_detail" -> goalDetail.back()
            "report" -> homeFlow.back()
            "task_result" -> homeFlow.back()
            "goal_focus" -> homeFlow.back()
            "goal_priority" -> homeFlow.back()
            "password_recovery" -> if (!authentication.back()) route = "welcome"
            "mfa" -> { mfaToken = null; route = "auth" }
            "starter" -> Unit
            "password" -> { route = "account"; securityStep = "overview"; recoveryCodes = emptyList(); securityData = obj() }
            "support" -> { tab = "profile"; route = "home" }
            "notifications_intro" -> finishNotificationsIntroduction()
            "notifications" -> { route = "account"; securityStep = "overview"; recoveryCodes = emptyList(); securityData = obj() }
            "profile_onboarding" -> onboarding.back()
            "delete" -> { route = "account"; securityStep = "overview"; recoveryCodes = emptyList(); securityData = obj() }
            "onboarding" -> onboarding.back()
            "plan_intro" -> Unit
            else -> route = if (account != null) "home" else "welcome"
        }
    }

    fun mainTab(value: String) {
        // Reselecting the current tab does nothing, so chat is not reloaded.
        if (value == tab) return
        tab = value
        if (value == "chat" && !chatBusy) {
            // Per-account key, so each account sees the introduction once. With no account it
            // reads "assistant_intro:null".
            val key = "assistant_intro:${account?.id}"
            if (!preferences.getBoolean(key, false)) assistantIntroduction = true else loadChat()
        }
    }
    fun finishAssistantIntroduction() {
        preferences.edit().putBoolean("assistant_intro:${account?.id}", true).apply()
        // Chat is not loaded again while a chat request is busy.
        assistantIntroduction = false; tab = "chat"; if (!chatBusy) loadChat()
    }

}
