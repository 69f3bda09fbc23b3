/*
 * Holds the app's screen state as Compose-observable properties on an Android view model and
 * updates it through server calls. Most user actions go through run, which will not start while
 * busy is set, stores an optional retry closure and launches the block through runGuarded. Chat
 * sends run in their own job, so they can overlap with other screen work. After sign-in, gate
 * syncs the time zone, loads goals and picks the starting route. loadHome rebuilds today's tasks,
 * the nearby weeks and the closed reports, and checkHome stops it once the account, session or
 * load generation changes. Per-account onboarding progress is kept in the ui SharedPreferences
 * under keys ending in the account id, and clearUserState resets all of it.
 */
package com.galtanix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galtanix.app.analytics.AppAnalytics
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    val secure = SecureStore(application)
    val api = Api(secure)
    internal val tokens = TokenEngine(api)
    /**
     * Name of the current screen. It starts at splash and is set only inside this class; navigate
     * is the public way to change it.
     */
    var route by mutableStateOf("splash"); private set
    var tab by mutableStateOf("home")
    /**
     * Label of the run operation in progress, or null when idle. run, open, back and dismissError
     * all check it before doing anything.
     */
    var busy by mutableStateOf<String?>(null); internal set
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)

    var account by mutableStateOf<Account?>(null); private set
    var entitlement by mutableStateOf(Entitlement()); private set
    var goals by mutableStateOf<List<Goal>>(emptyList()); private set
    var canCreate by mutableStateOf(false); private set

    /**
     * Current local date as an ISO string. Only loadHome and clearUserState move it forward, and
     * readOnly compares selectedDate against it.
     */
    var today by mutableStateOf(LocalDate.now().toString()); private set
    var selectedDate by mutableStateOf(today)
    var tasks by mutableStateOf<List<DayTask>>(emptyList()); private set
    /**
     * Tasks keyed by the date strings that tasks.week returns, covering the weeks loadHome fetched
     * around today.
     */
    var week by mutableStateOf<Map<String, List<DayTask>>>(emptyMap()); private set
    var canClose by mutableStateOf(false); private set
    var hoursToClose by mutableIntStateOf(0); private set
    var reported by mutableStateOf(false); private set
    var selectedTask by mutableStateOf<DayTask?>(null)
    var wallet by mutableStateOf<JSONObject?>(null); private set
    /**
     * Refreshed from api.pending each time the wallet loads, and after approve or recover whether
     * or not they succeed.
     */
    var pending by mutableStateOf<PendingAction?>(null); internal set
    var approval by mutableStateOf<Approval?>(null)
    var history by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var historyNext by mutableStateOf<Long?>(null); private set
    var canRetry by mutableStateOf(false); internal set
    var recovered by mutableStateOf<JSONObject?>(null); private set

    var messages by mutableStateOf<List<ChatMessage>>(emptyList()); internal set
    var streaming by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var chatResponseKey by mutableStateOf<String?>(null); internal set
    var chatBusy by mutableStateOf(false); internal set
    var chatPhase by mutableStateOf("Готовим ответ"); internal set
    var draft by mutableStateOf("")

    val preferences: SharedPreferences = application.getSharedPreferences("ui", Context.MODE_PRIVATE)
    val authentication = AuthenticationFlow(this)
    val onboarding = OnboardingController(this)
    val billing = BillingController(this)
    val support = SupportController(this)
    val homeFlow = HomeFlow(this)
    val goalDetail = GoalDetailController(this)
    val notifications = NotificationsController(this)
    val updates = AppUpdates(this)
    var reportedDates by mutableStateOf<Set<String>>(emptySet()); private set
    var expandedTaskID by mutableStateOf<String?>(null)
    var balanceBlocked by mutableStateOf(false)
    var assistantIntroduction by mutableStateOf(false)
    /**
     * Chat tier saved under the tier key, with strategist as the default. maySend looks up this
     * tier's limit in entitlement.limits.
     */
    var tier by mutableStateOf(preferences.getString("tier", "strategist") ?: "strategist")
    var remaining by mutableStateOf<JSONObject?>(null); internal set
    var mfaToken by mutableStateOf<String?>(null); private set
    var authMode by mutableStateOf("login")
    var securityStep by mutableStateOf("overview")
    var securityData by mutableStateOf(obj()); private set
    var recoveryCodes by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * Per-goal closed report dates. Each change assigns the value returned by confirm, retain or
     * merge, so Compose sees a new state.
     */
    private var closedReports by mutableStateOf(ReportClosures())
    var planningError by mutableStateOf<String?>(null); private set
    var reportReadError by mutableStateOf<String?>(null); private set
    /**
     * Zone id at the last time-zone sync. checkActionDay and foreground compare it with the
     * current system zone to detect a change.
     */
    private var lastZone = ZoneId.systemDefault().id

    /**
     * Account id from a notification opened before any account was loaded. gate replays it once
     * sign-in completes.
     */
    private var notificationOwner: String? = null

    private var operation: Job? = null
    private var chatJob: Job? = null
    private var billingRefresh: Job? = null
    /**
     * Wall-clock time in milliseconds when loadHome last finished. foreground reloads once more
     * than 120_000 ms, or two minutes, have passed.
     */
    private var lastRefresh = 0L
    /**
     * Increased by every loadHome and by clearUserState. A load still running with an older
     * captured value is stopped at its next checkHome.
     */
    private var homeLoadGeneration = 0L
    /**
     * Reruns the last retryable run with the same label and block. retryLast invokes it.
     */
    internal var retry: (() -> Unit)? = null

    var starterPersonalizationDone by mutableStateOf(false)

    /**
     * Property initializers run first, in declaration order, so api, tokens and every controller
     * already exist when bootstrap starts its first operation.
     */
    init { bootstrap() }

    /**
     * Checks the selected date, not today, so it also answers for past days viewed in the
     * calendar.
     */
    fun reportCloses(task: DayTask): Boolean = closedReports.closes(task.goalId, selectedDate)

    /**
     * Records the closure locally, so the reported flags update before the next reports.get read.
     */
    fun markReportClosed(goalID: String, date: String) {
        closedReports = closedReports.confirm(goalID, date)
        updateReportedState()
    }

    // Today counts as reported only when every active (not frozen) goal has its report closed.
    private fun updateReportedState() {
        val active = goals.filter { !it.frozen }.map { it.id }.toSet()
        // An account with no active goals never counts as reported, because all on an empty set
        // would be true.
        reported = active.isNotEmpty() && active.all { closedReports.closes(it, today) }
        // Today is removed first and added back only when every active goal closed it, so a partly
        // closed today is never shown as reported.
        reportedDates = closedReports.dates(active) - today
        if (reported) reportedDates = reportedDates + today
    }

    /**
     * Blank or null owners are ignored. Before sign-in the id is kept for gate. After sign-in it
     * switches to the home tab only for a matching account, and changes the route only when idle
     * on home, account or notifications.
     */
    fun notificationOpened(owner: String?) {
        val accountId = owner?.takeIf(String::isNotBlank) ?: return
        if (account == null) {
            notificationOwner = accountId
            return
        }
        notificationOwner = null
        if (account?.id != accountId) return
        tab = "home"
        if (busy == null && route in setOf("home", "account", "notifications")) route = "home"
    }

    /**
     * Public entry to run for the controllers, with the same single-operation and retry rules.
     */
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

    /**
     * Skips when signed out or while a refresh is still running, so repeated calls do not stack
     * up. The session revision is captured first, so a sign-in change during the refresh
     * suppresses the failure notice.
     */
    fun refreshBillingState() {
        if (account == null || billingRefresh?.isActive == true) return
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

    suspend fun acceptAuthenticated(data: JSONObject, newRegistration: Boolean = false) {
        // Waits until any running chat send has fully stopped before state is cleared, so that
        // send cannot write into the new session.
        chatJob?.cancelAndJoin()
        // Passing false keeps the authentication flow's state, unlike the sign-out paths, which
        // reset it.
        clearUserState(false)
        route = "connection"
        api.applySession(data)
        account = api.account
        // A new registration starts the starter journey at personalization and marks the
        // celebration as not yet shown. commit writes synchronously, so gate reads both values
        // right after.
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


    val isFreePlan: Boolean
        get() = entitlement.plan == "free"

    fun startAssistantPurchase() {
        billing.open("tokens")
    }

    /**
     * True only while the account's starter step is personalization or firstGoal. A finished or
     * missing step, or no account, gives false.
     */
    val hasStarterJourney: Boolean
        get() = account?.id?.let { accountId ->
            preferences.getString("starter:$accountId", null) in setOf("personalization", "firstGoal")
        } == true

    /**
     * The stored value defaults to true when absent, so only accounts marked false at registration
     * have a pending celebration.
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
        onboarding.openProfile(false)
    }

    /**
     * Does nothing until personalization has been completed in this session or restored by gate.
     */
    fun starterGoal() {
        if (!starterPersonalizationDone) return
        beginOnboarding()
    }

    /**
     * Moves the journey to firstGoal only while one is active. The route then goes to account when
     * editing the profile, to starter while the journey continues, and otherwise home.
     */
    suspend fun completePersonalization() {
        val userId = account?.id
        if (userId != null && hasStarterJourney) {
            preferences.edit().putString("starter:$userId", "firstGoal").commit()
        }
        starterPersonalizationDone = true
        loadWallet()
        route = if (onboarding.editingProfile) "account" else if (hasStarterJourney) "starter" else "home"
    }

    suspend fun completeFirstGoal() {
        val userId = account?.id
        if (userId != null && hasStarterJourney) preferences.edit().putString("starter:$userId", "finished").commit()
        loadHome()
        tab = "home"
        // The pending flag is set by beginOnboarding when a first goal is started and the plan
        // intro has not been seen.
        val shouldExplainPlan = preferences.getBoolean("plan_intro_pending:${account?.id}", false)
        route = if (shouldExplainPlan) "plan_intro" else "home"
    }

    /**
     * Marks the plan intro seen, then chains to the notifications intro unless that was seen too.
     * Its pending flag lets gate resume the intro after a restart.
     */
    fun finishPlanIntroduction() {
        val userId = account?.id ?: return
        preferences.edit()
            .putBoolean("plan_intro_pending:$userId", false)
            .putBoolean("plan_intro_seen:$userId", true)
            .commit()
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

    val balanceText: String
        get() = wallet?.tokenText("balance") ?: "нет данных"

    val nextGrantText: String
        get() = wallet?.tokenText("next_free") ?: "нет данных"

    val hasBalance: Boolean
        get() = wallet != null

    /**
     * Today reads the tasks from tasks.today. Any other date reads the week map, which is empty
     * for dates loadHome did not fetch.
     */
    val visibleTasks: List<DayTask>
        get() = if (selectedDate == today) tasks else week[selectedDate].orEmpty()

    fun selectDate(value: LocalDate?) {
        if (value == null) return
        selectedDate = value.toString()
        tab = "day"
        route = "home"
        error = null
        info = null
    }


    val readOnly: Boolean
        get() = selectedDate != today

    /**
     * Token billing allows sending whatever the tier limits are. Otherwise the selected tier needs
     * a positive limit, and a tier missing from limits counts as 0.
     */
    val maySend: Boolean
        get() = !chatBusy && busy == null && (usesTokens || (entitlement.limits[tier] ?: 0) > 0)

    /**
     * Always resets the selected date to the current date. The day tab also forces the home route
     * unless chat or calendar is shown.
     */
    fun tab(value: String) {
        error = null
        info = null
        tab = value
        selectedDate = LocalDate.now().toString()
        route = if (value == "day" && route !in setOf("chat", "calendar")) "home" else route
    }

    /**
     * The error stays visible while an operation is still running.
     */
    fun dismissError() { if (busy == null) error = null }
    fun dismissInfo() { info = null }

    /**
     * Reads retry before clearing the error, so the closure still runs when an error was showing.
     */
    fun retryLast() {
        val operation = retry
        error = null
        operation?.invoke()
    }



    /**
     * Cancellation is ignored. The message comes from ApiError, or a generic connection text
     * otherwise. Session-ending codes drop the session and user state and return to login.
     * PLAN_LIMIT opens subscriptions, and INSUFFICIENT_TOKENS replaces the error with the
     * balance-blocked flag.
     */
    internal suspend fun fail(exception: Exception) {
        if (exception is CancellationException) return
        val apiError = exception as? ApiError
        error = apiError?.message ?: "Не удалось выполнить запрос. Проверьте соединение и повторите."
        if (apiError?.code in setOf(
                "SESSION_MISSING", "INVALID_REFRESH", "ACCOUNT_DISABLED", "INVALID_REFRESH_TOKEN",
                "REFRESH_REUSED", "REFRESH_EXPIRED", "UNAUTHORIZED", "INVALID_TOKEN"
            )
        ) {
            // The chat job cannot wait for itself, so only other callers cancel it
            if (coroutineContext[Job] != chatJob) chatJob?.cancelAndJoin(); api.clearSession(); clearUserState(); route = "auth"; authMode = "login"
        }
        if (apiError?.code == "PLAN_LIMIT") billing.open("subscriptions")
        if (apiError?.code == "INSUFFICIENT_TOKENS") { balanceBlocked = true; error = null }
    }

    /**
     * Example: run(label, true, block) stores retry as a call to run(label, true, block).
     * retryLast then goes through the same busy check and is dropped while another operation runs.
     */
    private fun run(message: String, retryable: Boolean = false, block: suspend () -> Unit) {
        if (busy != null) return
        error = null; busy = message; canRetry = retryable
        retry = if (retryable) ({ run(message, true, block) }) else null
        operation = viewModelScope.launch { runGuarded(block) }
    }


    /**
     * Errors meaning the stored login is no longer valid clear it and show welcome. Any other
     * error shows the connection screen and is rethrown, so the failure handling and retry apply.
     */
    fun bootstrap() = run("Проверяем ваш прогресс", retryable = true) {
        updates.check()
        if (!api.hasSession()) { route = "welcome"; return@run }
        try { account = api.bootstrap(); gate() }
        catch (exception: ApiError) {
            if (exception.code !in setOf(
                    "SESSION_MISSING", "UNAUTHORIZED", "INVALID_TOKEN", "REFRESH_EXPIRED",
                    "INVALID_REFRESH", "ACCOUNT_DISABLED", "INVALID_REFRESH_TOKEN", "REFRESH_REUSED"
                )
            ) { route = "connection"; throw exception }
            api.clearSession(); clearUserState(); route = "welcome"
        } catch (exception: Exception) { route = "connection"; throw exception }
    }
    /**
     * Clears any pending MFA token, so switching mode always starts a fresh sign-in.
     */
    fun showAuth(mode: String) { authMode = mode; mfaToken = null; error = null; authentication.beginMode(mode); route = "auth" }

    // Syncs the user's timezone, loads goals and picks the starting route.
    private suspend fun gate() {
        api.action("user.upsert", obj("timezone" to ZoneId.systemDefault().id))
        notifications.refresh()
        loadGoals()
        // Personalization counts as done only when the stored starter step is firstGoal.
        starterPersonalizationDone = account?.id.let { id -> id != null && preferences.getString("starter:$id", null) == "firstGoal" }
        // With no goals, an active journey shows the celebration once and then the starter screen,
        // and other accounts go home. With goals, the journey is marked finished, and any pending
        // plan or notifications intro is shown before home.
        if (goals.isEmpty()) {
            if (hasStarterJourney) {
                loadWallet()
                val celebrated = preferences.getBoolean("celebration:${account?.id}", false)
                route = if (celebrated) "starter" else "registration_celebration"
            } else {
                loadHome()
                route = "home"
            }
        } else {
            account?.id?.let { id ->
                if (hasStarterJourney) preferences.edit().putString("starter:$id", "finished").commit()
            }
            loadHome()
            route = when {
                preferences.getBoolean("plan_intro_pending:${account?.id}", false) -> "plan_intro"
                preferences.getBoolean("notifications_intro_pending:${account?.id}", false) -> "notifications_intro"
                else -> "home"
            }
        }
        // Runs after the route is chosen, so a parked notification's switch to home is not
        // overwritten.
        notificationOwner?.let { notificationOpened(it) }
    }

    /**
     * Keeps goals whose status reads ACTIVE, that are not completed and that have a non-empty id,
     * oldest first. Goals with no creation time sort first as 0. Entitlement and canCreate come
     * from the same response.
     */
    private suspend fun loadGoals() {
        val response = api.action("goal.list")
        goals = response.objects("goals")
            .filter { it.text("status", "ACTIVE") == "ACTIVE" && !it.optBoolean("completed") }
            .map(Goal::from)
            .filter { it.id.isNotEmpty() }
            .sortedBy { it.createdAtMillis ?: 0L }
        entitlement = Entitlement.from(response.optJSONObject("entitlement") ?: obj())
        canCreate = response.optBoolean("can_create")
    }

    /**
     * UNKNOWN_ACTION leaves wallet null, which prepareChat and explain treat as legacy billing.
     * Every other error propagates.
     */
    private suspend fun loadWallet() {
        wallet = try {
            api.action("tokens.wallet")
        } catch (error: ApiError) {
            if (error.code == "UNKNOWN_ACTION") null else throw error
        }
        pending = api.pending()
    }

    private suspend fun loadHome() {
        // Signed out, it throws a cancellation instead of an error, so fail and the callers stop
        // silently.
        val owner = account?.id ?: throw CancellationException("No home owner")
        val session = api.sessionRevision
        val generation = ++homeLoadGeneration
        planningError = null
        reportReadError = null
        // Closes over the owner, session and generation captured above, so every check compares
        // against the state at the start of this load.
        fun checkHome() {
            this@AppModel.checkHome(owner, session, generation)
        }
        loadGoals()
        checkHome()
        val closingDate = LocalDate.now().toString()
        // selectedDate follows today only when it was on today, so a user viewing another day
        // keeps that day when the date rolls over.
        if (selectedDate == today) selectedDate = closingDate
        today = closingDate
        homeFlow.loadFocus()
        checkHome()

        // Plan the days from three before to three after today for each active goal.
        val closingTasks = mutableListOf<DayTask>()
        val closingWeek = linkedMapOf<String, MutableList<DayTask>>()
        val anchor = LocalDate.parse(today)
        // Example: for a Thursday anchor the seven dates run Monday to Sunday, giving one week
        // start. For a Monday anchor they run Friday to Thursday, giving two week starts.
        val visibleDates = (-3L..3L).map { anchor.plusDays(it) }
        val weekDates = visibleDates
            .map { it.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString() }
            .distinct()
        val activeGoals = goals.filter { it.frozen.not() }
        // A failed tasks.ensure for one goal is tolerated and only sets planningError. Failures of
        // tasks.today or tasks.week end the whole load.
        activeGoals.forEach { goal ->
            try {
                api.action("tasks.ensure", obj("goal_id" to goal.id))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                checkHome()
                // Only these session codes abort the load here, a smaller set than the codes fail
                // treats as session-ending.
                if ((error as? ApiError)?.code in setOf(
                        "SESSION_MISSING",
                        "UNAUTHORIZED",
                        "INVALID_TOKEN",
                        "ACCOUNT_DISABLED",
                    )
                ) throw error
                planningError = "Не удалось обновить план на ближайшие дни. Попробуйте ещё раз."
            }
            checkHome()
            api.action("tasks.today", obj("goal_id" to goal.id)).also {
                checkHome()
                closingTasks += objects(it, "tasks").map { task -> DayTask.from(task, goal) }
            }
            weekDates.forEach { start ->
                val plannedDays = api.action("tasks.week", obj("goal_id" to goal.id, "date" to start)).optJSONObject("days") ?: obj()
                checkHome()
                // Each date key from the weekly response adds this goal's tasks, so one day
                // collects tasks from every active goal.
                plannedDays.keys().forEach { planningDate ->
                    closingWeek.getOrPut(planningDate) { mutableListOf() } += objects(plannedDays, planningDate).map { task -> DayTask.from(task, goal) }
                }
            }
        }
        // Sorted by goal id first, then by ThenByPositionComparator wrapping the time and
        // empty-time comparators.
        val orderTasks = compareBy<DayTask> { it.goalId }
            .thenComparing(ThenByPositionComparator(ThenByTimeComparator(EmptyTimeComparator())))
        // distinctBy keeps the first task with each id, dropping repeats from overlapping
        // responses.
        tasks = closingTasks.distinctBy { it.id }.sortedWith(orderTasks)
        week = closingWeek.mapValues { (_, dayTasks) -> dayTasks.distinctBy { it.id }.sortedWith(orderTasks) }

        // Closing is offered whenever at least one goal is active.
        canClose = activeGoals.isNotEmpty()
        hoursToClose = 0
        // Drop closures of goals that are gone, then merge each active goal's ended report dates.
        closedReports = closedReports.retain(goals.map { it.id }.toSet())
        // day_ended defaults to true when missing. Each feedback_date is cut to its first 10
        // characters, so a timestamp becomes its date part, and it is kept only if that parses as
        // a LocalDate.
        activeGoals.forEach { goal ->
            try {
                objects(
                    api.action("reports.get", obj("goal_id" to goal.id, "flow_version" to 3)),
                    "reports",
                ).also { checkHome() }
                    .filter { it.optBoolean("day_ended", true) }
                    .mapNotNull { it.text("feedback_date").take(10).takeIf { day -> runCatching { LocalDate.parse(day) }.isSuccess } }
                    .toSet()
                    .also { closedReports = closedReports.merge(goal.id, it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                checkHome()
                if ((error as? ApiError)?.code in setOf(
                        "SESSION_MISSING",
                        "UNAUTHORIZED",
                        "INVALID_TOKEN",
                        "ACCOUNT_DISABLED",
                    )
                ) throw error
                // Closures already stored are kept, so earlier results stay visible after a failed
                // read.
                reportReadError = "Не удалось обновить итоги дня. Уже сохранённые результаты остаются на месте."
            }
        }
        checkHome()
        updateReportedState()
        loadWallet()
        checkHome()
        // Set only after the last check passes, so an aborted load leaves the refresh timer
        // unchanged.
        lastRefresh = System.currentTimeMillis()
    }

    // Stops a home load once the account, the session or a newer load has replaced it.
    private fun checkHome(owner: String, session: Long, generation: Long) {
        if (account?.id != owner || api.sessionRevision != session || generation != homeLoadGeneration) throw CancellationException("Home changed")
    }

    // Returns true when day and time zone are unchanged; otherwise reloads the plan and returns false.
    private suspend fun checkActionDay(): Boolean {
        if (today == LocalDate.now().toString() && lastZone == ZoneId.systemDefault().id) return true
        lastZone = ZoneId.systemDefault().id
        api.action("user.upsert", obj("timezone" to lastZone))
        // The chat history is reloaded only when the chat tab is open. Every caller abandons its
        // action when this returns false.
        loadHome(); if (tab == "chat") loadChatData(); info = "Наступил новый день или изменился часовой пояс. План обновлён; проверьте действие перед продолжением."
        return false
    }

    /**
     * Retryable, so a failed reload can be repeated from the error.
     */
    fun refresh() = run("Обновляем план", true) { loadHome() }

    fun foreground() {
        AppAnalytics.requestSync(api)
        if (account != null) notifications.refresh()
        if (account != null) viewModelScope.launch { billing.foreground() }
        // Analytics sync always runs, while notifications and billing refresh only when signed in.
        // A full reload runs only on home while idle, and only when there is a planning, report or
        // general error, more than two minutes have passed, the date changed or the zone changed.
        if (account != null && route == "home" && !chatBusy && busy == null && (planningError != null || reportReadError != null || error != null || System.currentTimeMillis() - lastRefresh > 120_000 || today != LocalDate.now().toString() || lastZone != ZoneId.systemDefault().id)) run("Обновляем данные", true) { lastZone = ZoneId.systemDefault().id; api.action("user.upsert", obj("timezone" to lastZone)); loadHome(); if (tab == "chat") loadChatData() }
    }

    fun open(screen: String) {
        if (busy != null) return
        // Billing screens are opened by the billing controller.
        if (screen in BillingController.routes) { billing.open(screen); return }
        // The route is set before the load starts, so the new screen shows while the refresh runs.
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
        // On billing screens the billing controller handles back first, and this code continues
        // only when it returns false.
        if (route in BillingController.routes && billing.back()) return
        // The celebration, starter and plan intro screens ignore back. Unknown routes go home when
        // signed in and to welcome otherwise.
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
        if (value == tab) return
        tab = value
        // The first visit to chat for an account shows the intro instead of loading. Later visits
        // load the chat unless a send is in progress.
        if (value == "chat" && !chatBusy) {
            val key = "assistant_intro:${account?.id}"
            if (!preferences.getBoolean(key, false)) assistantIntroduction = true else loadChat()
        }
    }
    fun finishAssistantIntroduction() {
        preferences.edit().putBoolean("assistant_intro:${account?.id}", true).apply()
        assistantIntroduction = false; tab = "chat"; if (!chatBusy) loadChat()
    }


    /**
     * Runs tasks.ensure for each active goal and then does a full reload. It is not retryable.
     */
    fun generateWeek() {
        run("Собираем план") {
            for (goal in goals.filterNot { it.frozen }) {
                api.action("tasks.ensure", obj("goal_id" to goal.id))
            }
            loadHome()
        }
    }

    fun toggle(task: DayTask) = run("Сохраняем действие") {
        if (readOnly) return@run
        if (!checkActionDay()) return@run
        api.action("task.complete", obj("task_id" to task.id, "completed" to !task.done))
        // Flips the task locally first. Marking it done opens the result screen, while unmarking
        // reloads from the server.
        tasks = tasks.map { if (it.id == task.id) it.copy(done = !task.done) else it }
        if (!task.done) homeFlow.openResult(task) else loadHome()
    }

    fun deleteGoal(goal: Goal) = run("Удаляем цель") {
        api.action("goal.delete", obj("goal_id" to goal.id))
        loadHome()
    }

    fun beginReport() {
        if (readOnly) return
        // readOnly is checked before run, so a past date never sets busy.
        run("Готовим итоги дня", retryable = true) { if (checkActionDay()) homeFlow.openReport() }
    }

    fun editProfile() = run("Открываем анкету") { onboarding.openProfile(true) }
    fun beginOnboarding() = run("Проверяем доступные цели") {
        // Reloads first, so canCreate reflects the current plan before onboarding can open.
        loadGoals()
        if (!canCreate) {
            billing.open("subscriptions")
            return@run
        }
        // A user starting a first goal gets the plan intro, unless it was already seen
        account?.id?.let { user -> if (goals.isEmpty() && !preferences.getBoolean("plan_intro_seen:$user", false)) preferences.edit().putBoolean("plan_intro_pending:$user", true).commit() }
        onboarding.openGoal()
    }

    fun loadChat() = run("Загружаем чат", retryable = true) { loadChatData(); loadWallet() }
    /**
     * History messages get positional keys of the form history:index, and reconcileChatHistory
     * combines them with the messages already shown.
     */
    private suspend fun loadChatData() {
        val payload = api.action("chat.history")
        messages = (reconcileChatHistory(
            messages,
            payload.objects("messages").mapIndexed { index, item ->
                ChatMessage("history:$index", item.text("role") == "user", item.text("text"), item.objects("blocks"))
            },
        ))
        remaining = payload.optJSONObject("remaining")
    }
    fun selectTier(value: String) { tier = value; preferences.edit().putString("tier", value).apply() }


    fun prepareChat() {
        if (draft.trim().isEmpty() || chatBusy || busy != null) return
        // The text and tier are captured before run, so edits made while the price is checked do
        // not change the request.
        val text = draft.trim()
        val mode = tier
        run("Проверяем стоимость") {
            if (!checkActionDay()) return@run
            loadWallet()
            val payload = obj("message" to text, "tier" to mode)
            // Without a loaded wallet the price is computed in legacy billing mode.
            val (a, cached) = tokens.prepare("chat.send", payload, wallet ?: obj("billing_mode" to "legacy"))
            // Postpaid sends go straight out with a notice, an approval waits for approve, and a
            // cached result is applied without sending. With none of these the message is sent
            // with no approval.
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
            applyResult("task.explain", payload, tokens.submit(a, ignoreExplainEvents))
        } else if (a != null) approval = a
        else applyResult("task.explain", payload, cached ?: api.action("task.explain", payload))
    }
    private fun spendingNotice() {
        info = "Стоимость зависит от сложности ответа. Списываем по факту; баланс может уйти в минус."
    }
    /**
     * Chat approvals go to launchChat outside run. Other approvals submit inside run and refresh
     * pending even when the submit fails.
     */
    fun approve() {
        val a = approval ?: return
        if (busy != null || chatBusy) return
        approval = null
        if (a.request.action == "chat.send") launchChat(a.request.payload, a)
        else run("Уточняем задачу") {
            try {
                applyResult(a.request.action, a.request.payload, tokens.submit(a, ignoreApproveEvents))
            } finally { pending = api.pending() }
        }
    }
    private fun launchChat(payload: JSONObject, a: Approval?) {
        if (chatBusy) return
        // Ignores the call while a send is running, so only one chat job exists at a time.
        chatBusy = true; error = null; streaming = emptyList(); chatPhase = "Обдумываем ответ"
        val messageText = payload.text("message"); val owner = api.account?.id.orEmpty()
        val key = "sending:${UUID.randomUUID()}"; chatResponseKey = "reply:${UUID.randomUUID()}"
        // The user's message appears at once under a sending key, and the reply key is reserved
        // here for applyResult to use.
        messages = messages + ChatMessage(key, true, messageText, emptyList())
        // The draft is cleared only if it still holds the text being sent.
        if (draft.trim() == messageText) draft = ""
        chatJob = viewModelScope.launch {
            ChatSendJob(a, this@AppModel, payload, owner, messageText, key).run()
        }
    }


    /**
     * Chat results append an assistant message under the reserved reply key and reject responses
     * with no blocks. Other actions set the explanation on the task whose id matches task_id, in
     * tasks, week and selectedTask.
     */
    internal suspend fun applyResult(action: String, payload: JSONObject, result: JSONObject) {
        fun replace(item: DayTask) =
            if (item.id == text(payload, "task_id")) item.copy(explanation = result.optJSONObject("explanation")) else item

        if (action == "chat.send") {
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
        // A review state says the cost is still being checked. A non-null charged_microtokens
        // shows the amount, and anything else clears info.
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
            // A negative available balance, or a missing one read as 0 and so not negative,
            // decides whether sending is blocked.
            if ((wallet?.optLong("available_microtokens") ?: 0L) < 0L) {
                balanceBlocked = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The failure notice is added under any charge notice instead of replacing it.
            info = listOfNotNull(info, "Ответ получен. Баланс обновится при следующем подключении.").joinToString("\n")
        }
    }

    fun loadHistory(reset: Boolean) = billing.loadTokenHistory(reset)
    /**
     * Skipped while a chat send runs. pending is refreshed in finally, even when resuming fails.
     */
    fun recover() = run("Восстанавливаем ответ") {
        if (chatBusy) return@run
        try {
            val (pendingAction, result) = tokens.resume()
            recovered = result
            applyResult(pendingAction.action, pendingAction.payload, result)
            billing.loadTokenHistory(true)
        } finally {
            pending = api.pending()
        }
    }

    fun cancelPending() = run("Проверяем запрос") {
        if (chatBusy) return@run
        // Skipped while a chat send runs, then the token history reloads from its start.
        tokens.cancel()
        billing.loadTokenHistory(true)
    }

    fun securityStart() = run("Подключаем защиту") {
        securityData = api.auth("2fa/setup", authenticated = true)
        securityStep = "setup"
    }


    // Settings
    fun securityConfirm(code: String) = run("Подтверждаем защиту") {
        // The returned recovery codes are shown at the codes step, and the account is refreshed
        // after the change.
        val result = api.auth("2fa/confirm", obj("code" to code.trim()), true)
        recoveryCodes = strings(result, "recovery_codes")
        securityStep = "codes"
        api.refreshAccount()
        account = api.account
    }

    fun securityDisable(password: String, code: String) = run("Отключаем защиту") {
        api.auth("2fa/disable", obj("password" to password, "code" to code.trim()), authenticated = true)
        api.refreshAccount()
        account = api.account
        securityStep = "overview"
    }

    fun regenerateCodes(password: String, code: String) = run("Обновляем коды") {
        val result = api.auth("2fa/recovery-codes", obj("password" to password, "code" to code.trim()), true)
        recoveryCodes = strings(result, "recovery_codes")
        securityStep = "codes"
        api.refreshAccount()
        account = api.account
    }

    fun changePassword(old: String, new: String) = run("Меняем пароль") {
        // Stops any chat send before the change, then drops the local session once the server
        // accepts the new password.
        chatJob?.cancelAndJoin()
        api.auth("password/change", obj("current_password" to old, "new_password" to new), true)
        api.clearSession()
        clearUserState()
        authMode = "login"
        info = "Пароль изменён. Войдите заново."
        route = "auth"
    }

    fun deleteAccount(password: String, code: String) = run("Удаляем аккаунт") {
        chatJob?.cancelAndJoin()
        api.auth("account/delete", obj(
            "password" to password,
            "code" to code.trim().takeIf { it.isNotEmpty() },
        ), true)
        api.clearSession()
        clearUserState()
        route = "welcome"
    }

    fun logout() = run("Выходим из аккаунта") {
        chatJob?.cancelAndJoin()
        notifications.beforeLogout()
        // Local state is cleared and the route reset even if the server logout fails, while the
        // failure still propagates.
        try {
            api.logout()
        } finally {
            clearUserState()
            route = "welcome"
        }
    }

    private fun clearUserState(resetAuthentication: Boolean = true) {
        // The billing refresh is cancelled first, so it cannot set info or the account after the
        // reset.
        billingRefresh?.cancel()
        billingRefresh = null
        retry = null; canRetry = false; info = null
        notificationOwner = null
        if (resetAuthentication) authentication.reset()
        onboarding.reset()
        billing.reset()
        support.reset()
        homeFlow.reset()
        goalDetail.reset()
        notifications.reset()
        reportedDates = emptySet(); expandedTaskID = null; balanceBlocked = false
        assistantIntroduction = false; starterPersonalizationDone = false
        // Bumping the generation stops any loadHome still running at its next checkHome.
        homeLoadGeneration++
        closedReports = ReportClosures()
        planningError = null; reportReadError = null
        reported = false; canClose = false; remaining = null; historyNext = null; canCreate = false
        // Today and the selected date both restart at the current date.
        selectedDate = LocalDate.now().toString(); today = selectedDate; account = null
        goals = emptyList(); tasks = emptyList(); week = emptyMap(); entitlement = Entitlement()
        wallet = null; pending = null; approval = null; history = emptyList(); recovered = null
        messages = emptyList(); streaming = emptyList(); chatResponseKey = null; draft = ""
        selectedTask = null; securityData = obj(); recoveryCodes = emptyList(); mfaToken = null
        tab = "home"
    }

    override fun onCleared() {
        // Notifications are disposed before the base class clears the view model.
        notifications.dispose()
        super.onCleared()
    }
}
