package com.galtanix.app

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    var route by mutableStateOf("welcome")
    private set

    var account by mutableStateOf<Account?>(null)
    private set

    var goals by mutableStateOf<List<Goal>>(emptyList())
    private set

    var tasks by mutableStateOf<List<DayTask>>(emptyList())
    private set

    var rules by mutableStateOf(RulesBundle(emptyList(), emptyList()))
    private set

    var reportState by mutableStateOf<ReportState?>(null)
    private set

    var reported by mutableStateOf(false)
    private set

    var reportedDates by mutableStateOf<Set<String>>(emptySet())
    private set

    var wallet by mutableStateOf<JSONObject?>(null)
    private set

    var tariffs by mutableStateOf<List<JSONObject>>(emptyList())
    private set

    var onboardingOptions by mutableStateOf(OnboardingOptions(emptyList(), emptyList(), emptyList()))
    private set

    var plans by mutableStateOf<List<Plan>>(emptyList())
    private set

    var planQuota by mutableStateOf<JSONObject?>(null)
    private set

    var messages by mutableStateOf<List<ChatItem>>(emptyList())
    private set

    var notifications by mutableStateOf<List<AppNotification>>(emptyList())
    private set

    var progress by mutableStateOf<ProgressBundle?>(null)
    private set

    var devices by mutableStateOf<List<JSONObject>>(emptyList())
    private set

    var chatErrorKind by mutableStateOf<ChatErrorKind?>(null)
    private set

    var chatBusy by mutableStateOf(false)
        private set

    var tier by mutableStateOf(AiTiers.library)
    private set

    var tab by mutableStateOf("home")

    var selectedDate by mutableStateOf(LocalDate.now().toString())
        private set

    val today: String = LocalDate.now().toString()

    var busy by mutableStateOf<String?>(null)
        private set

    var error by mutableStateOf<String?>(null)

    var info by mutableStateOf<String?>(null)

    var retry: (() -> Unit)? = null
        private set

    private lateinit var preferences: SharedPreferences
    lateinit var api: Api
        private set
    private lateinit var finance: Finance
    private lateinit var accountManager: AccountManager
    private lateinit var billing: BillingController
    lateinit var onboarding: OnboardingController
        private set
    private lateinit var brazil: BrazilController
    private var chatJob: Job? = null
    private val closedReports = ReportClosures(application)
    private var billingRefresh: Job? = null
    private var notificationOwner: String? = null

    var starterPersonalizationDone by mutableStateOf(false)
        private set

    // Today counts as reported only when every active (not frozen) goal has its report closed.
    private fun updateReportedState() {
        val active = goals.filter { !it.frozen }.map { it.id }.toSet()
        // An empty active set never counts as reported, so a user with only frozen goals (or none)
        // is never marked done for today.
        reported = active.isNotEmpty() && active.all { closedReports.closes(it, today) }
        // Today is removed from the stored dates and added back only when every active goal is
        // closed, so its mark follows the current goal set.
        reportedDates = closedReports.dates(active) - today
        if (reported) reportedDates = reportedDates + today
    }

    fun notificationOpened(owner: String?) {
        // A blank or null owner is ignored.
        val accountId = owner?.takeIf(String::isNotBlank) ?: return
        // Before sign-in completes the owner is kept in notificationOwner rather than acted on.
        if (account == null) {
            notificationOwner = accountId
            return
        }
        notificationOwner = null
        // A notification that belongs to a different account leaves navigation untouched.
        if (account?.id != accountId) return
        tab = "home"
        // Only redirects when nothing is running and the user is on a screen where jumping home
        // loses no work.
        if (busy == null && route in setOf("home", "account", "notifications")) route = "home"
    }

    fun perform(label: String, retryable: Boolean = false, block: suspend () -> Unit) {
        run(label, retryable, block)
    }

    fun navigate(destination: String) {
        error = null
        route = destination
    }

    suspend fun reloadHome() {
        loadHome()
    }

    suspend fun reloadGoals() {
        loadGoals()
    }

    suspend fun reloadWallet() {
        loadWallet()
    }

    fun refreshBillingState() {
        // No refresh while signed out, and never two refreshes at once.
        if (account == null || billingRefresh?.isActive == true) return
        // Captured so a failure that arrives after a sign-out or account switch stays silent.
        val revision = api.sessionRevision
        billingRefresh = viewModelScope.launch {
            try {
                api.refreshAccount()
                account = api.account
                loadGoals()
                loadWallet()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only report the failure if the session is unchanged and a billing screen is still open.
                if (api.sessionRevision == revision && BillingController.routes.contains(route)) {
                    info = "Не удалось обновить баланс и тариф. Показываем последние полученные данные."
                }
            }
        }
    }

    suspend fun acceptAuthenticated(data: JSONObject?, newRegistration: Boolean = false) {
        // The chat job is cancelled and awaited first so a late reply cannot write into the next
        // account's state.
        chatJob?.cancelAndJoin()
        // Old user state is cleared before the new session is applied, so no data from the
        // previous account survives.
        clearUserState(false)
        route = "connection"
        api.applySession(data)
        account = api.account
        // commit() writes synchronously, so gate() below already sees the starter and celebration
        // flags. Storing celebration as false marks it pending.
        if (newRegistration) {
            account?.id?.let { accountId ->
                preferences.edit()
                    .putString("starter:$accountId", "personalization")
                    .putBoolean("celebration:$accountId", false)
                    .commit()
            }
        }
        gate()
    }

    val plannerGoals: List<Goal>
        get() = selectedDate.let { date -> goals.filter { it.isActiveOn(date) } }

    /**
     * Goal resolution order: the assistant's update target, then the daily tasks goal, then the
     * only planner goal if there is exactly one.
     */
    val selectedGoal: Goal?
        get() = AssistantGoals.updateTarget(plannerGoals, route)
            ?: plannerGoals.find { AssistantGoals.canonicalPlanningName(it.title) == "ежедневные задачи" }
            ?: plannerGoals.singleOrNull()

    /**
     * The daily tasks goal can never be repeated.
     */
    val canRepeatSelectedPlan: Boolean
        get() = selectedGoal
            ?.takeIf { AssistantGoals.canonicalPlanningName(it.title) != "ежедневные задачи" }
            ?.let { goal -> finalRealGoal(goal) != null || goal.periodicPlanKnown } == true

    val isFreePlan: Boolean
        get() = entitlement.plan == "free"

    val isAiTrialActive: Boolean
        get() = entitlement.isTrialActiveOn(selectedDate)

    val canEditSelectedPlan: Boolean
        get() = BillingPolicy.canEditPlan(entitlement)

    val canUseAssistant: Boolean
        get() = BillingPolicy.canUseAssistant(entitlement, wallet)

    fun startAssistantPurchase() {
        billing.startTokenPurchase(from = "assistant", enterBuyFlow = false)
    }

    val hasStarterJourney: Boolean
        get() = account?.id?.let { accountId ->
            preferences.getString("starter:$accountId", null) in setOf("personalization", "firstGoal")
        } == true

    /**
     * A missing key reads as true, so only the explicit false stored at registration makes a
     * celebration pending.
     */
    val pendingCelebration: Boolean
        get() = account?.id?.let { accountId ->
            !preferences.getBoolean("celebration:$accountId", true)
        } == true

    fun finishCelebration() {
        val accountId = account?.id
        if (accountId != null) preferences.edit().putBoolean("celebration:$accountId", true).apply()
        route = "starter"
    }

    fun starterProfile() = run("Настраиваем Тризор") {
        onboarding.openProfile(required = false)
    }

    fun starterGoal() {
        if (!starterPersonalizationDone) return
        beginOnboarding()
    }

    suspend fun completePersonalization() {
        val userId = account?.id
        // The starter stage advances only for accounts that are still in the starter journey.
        if (userId != null && hasStarterJourney) {
            preferences.edit().putString("starter:$userId", "firstGoal").commit()
        }
        starterPersonalizationDone = true
        loadWallet()
        // Profile editing takes priority over the starter screen, which takes priority over home.
        route = if (onboarding.editingProfile) "account" else if (hasStarterJourney) "starter" else "home"
    }

    suspend fun completeFirstGoal() {
        val userId = account?.id
        if (userId != null && hasStarterJourney) preferences.edit().putString("starter:$userId", "finished").commit()
        loadHome()
        tab = "home"
        val shouldExplainPlan = preferences.getBoolean("plan_intro_pending:${account?.id}", false)
        route = if (shouldExplainPlan) "plan_intro" else "home"
    }

    fun finishPlanIntroduction() {
        val userId = account?.id ?: return
        preferences.edit()
            .putBoolean("plan_intro_pending:$userId", false)
            .putBoolean("plan_intro_seen:$userId", true)
            .commit()
        // The notifications introduction is queued only if it has never been seen.
        if (!preferences.getBoolean("notifications_intro_seen:$userId", false)) {
            preferences.edit().putBoolean("notifications_intro_pending:$userId", true).commit()
            route = "notifications_intro"
        } else {
            route = "home"
        }
    }

    fun finishNotificationsIntroduction() {
        account?.id?.let { userId ->
            preferences.edit()
                .putBoolean("notifications_intro_pending:$userId", false)
                .putBoolean("notifications_intro_seen:$userId", true)
                .commit()
        }
        route = "home"
    }

    val usesTokens: Boolean
        get() = wallet?.text("billing_mode") == "tokens"

    /**
     * Wallet data takes priority over the entitlement value, and the entitlement value over the
     * placeholder text.
     */
    val balanceText: String
        get() = wallet?.mega("balance") ?: entitlement.balance ?: "нет данных"

    val nextGrantText: String
        get() = wallet?.mega("next_free") ?: entitlement.nextGrant ?: "нет данных"

    val hasBalance: Boolean
        get() = wallet != null || entitlement.balance != null

    /**
     * Today shows the live task list; any other date reads from the week map, and a missing date
     * gives an empty list.
     */
    val visibleTasks: List<DayTask>
        get() = if (selectedDate == today) tasks else week[selectedDate].orEmpty()

    fun selectDate(value: LocalDate?) {
        if (value == null) return
        // Picking the date of an unfinished planning goal opens that goal instead of the day view.
        goals.find { it.isPlanning && value.toString() == it.planningDate && !it.ended }?.let { goal ->
            chooseGoal(goal)
            return
        }
        selectedDate = value.toString()
        tab = "day"
        route = "home"
        error = null
        info = null
    }

    fun chooseGoal(goal: Goal) {
        if (goal.ended) {
            selectedDate = LocalDate.now().toString()
            route = "home"
            tab = if (BillingController.routes.contains(route)) "account" else "goals"
            info = "${goal.title} завершён. Финальный разбор доступен на шкале прогресса."
            return
        }
        if (goal.frozen) {
            route = "unfreeze"
            info = "${goal.title} заморожен. Разморозьте цель, чтобы открыть план."
            return
        }
        // A goal with a planned starting route always opens on today.
        GoalRouteRegistry.initialRoute(goal, today)?.let { plannedRoute ->
            selectedDate = today
            tab = if (BillingController.routes.contains(plannedRoute)) "day" else "goals"
            route = plannedRoute
            error = null
            info = null
            return
        }
        selectedDate = LocalDate.now().toString()
        route = "goal/${goal.id}"
        tab = if (BillingController.routes.contains(route)) "account" else "goals"
        info = null
    }

    fun showCalendar() {
        route = "calendar"
        tab = "day"
        error = null
        info = null
    }

    fun returnToGoal(id: String) {
        selectedDate = LocalDate.now().toString()
        tab = "goals"
        route = if (id.isBlank()) "goals" else "goal/$id"
        error = null
        info = null
    }

    val readOnly: Boolean
        get() = selectedDate != today

    /**
     * In token mode the per-tier limit is ignored; a tier with no limit entry counts as zero.
     */
    val maySend: Boolean
        get() = !chatBusy && busy == null && (usesTokens || (entitlement.limits[tier] ?: 0) > 0)

    fun tab(value: String) {
        error = null
        info = null
        tab = value
        selectedDate = LocalDate.now().toString()
        // The day tab keeps the chat or calendar screen open and sends any other route home.
        route = if (value == "day" && route !in setOf("chat", "calendar")) "home" else route
    }

    /**
     * The error cannot be dismissed while an operation is still running.
     */
    fun dismissError() { if (busy == null) error = null }
    fun dismissInfo() { info = null }
    val wantsToStay: Boolean
        get() = chatErrorKind?.preservesDraft == true
    val resultError: String?
        get() = if (chatErrorKind == null) error else null

    fun retryLast() {
        // The operation is read before the error is cleared, so the retry still runs even if
        // clearing the error changes state.
        val operation = retry
        error = null
        operation?.invoke()
    }

}

sealed interface PlanSelection {
    val name: String

    data class Template(val value: Plan) : PlanSelection { override val name = value.name }
    data class Saved(val value: SavedPlan) : PlanSelection { override val name = value.name }
}

sealed interface ReportState {
    data class General(val value: RatingRequest) : ReportState
    data class Plan(val value: PlanFeedbackRequest) : ReportState
}

data class ProgressBundle(val lead: String, val days: List<JSONObject>, val key: List<ProgressCard>)
data class ProgressCard(val label: String, val value: String, val detail: String)
