package com.galtanix.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CancellationException
import org.json.JSONObject

@androidx.compose.runtime.Stable
class AppModel(application: Application) : AndroidViewModel(application) {
    internal val api = Api(application)
    private val homeFlow = HomeFlow(this)
    private val identity = IdentityConnection()
    private val feedback = FeedbackApi()

    enum class Screen { AUTH, GOALS, SETTINGS, ABOUT, PRIVACY_POLICY, TERMS_OF_SERVICE, WALLET }
    enum class CloseResult { CLOSED, FALLBACK }
    data class Pending(val title: String, val action: String, val payload: JSONObject)

    var screen by mutableStateOf(Screen.AUTH)
    val home = HomeRoot()
    var account by mutableStateOf<Account?>(null)
    var wallet by mutableStateOf<Wallet?>(null)
    var goals by mutableStateOf<List<Goal>>(emptyList())
    internal var homeLoadGeneration = 0L
    private var lastRefresh = 0L

    var tasks by state(emptyList<DayTask>())
    var week by state(emptyMap<String, List<DayTask>>())
    var feedbacks by state(emptyList<Feedback>())
    var selectedDate by state("")
    var today by state(LocalDate.now().toString())
    var loading by state(false)
    var goadLoading by state(false)
    var planningError by state<String?>(null)
    var reportReadError by state<String?>(null)
    var feedbackLoading by state(false)
    var goalInput by state("")
    var goadDismissed by state(false)
    internal var feedbackGoalId: String? = null
    var notice by state<String?>(null)
    var error by state<String?>(null)
    var openGoalId by state<String?>(null)
    var settingsGoalId by state<String?>(null)
    var detailTheme by state<Cat?>(null)
    var detailTitle by state<String?>(null)
    var detailDate by state<String?>(null)
    var pending by state<Pending?>(null)
    var renameGoalId by state<String?>(null)
    var renameTitle by state("")
    var renamePreview by state<String?>(null)
    var canClose by state(false)
    var hoursToClose by state(0)

    // Closed report dates per goal.
    var closedReports by state(ReportClosures())

    override fun onCleared() {
        identity.shutdown()
    }

    private suspend fun loadHome() {
        val owner = account?.id ?: throw CancellationException("No home owner")
        val session = api.sessionRevision
        // Each call bumps the generation, so a newer load makes every checkHome in an older one
        // fail. checkHome runs after each awaited call so results from a stale owner, session or
        // load are never written.
        val generation = ++homeLoadGeneration
        planningError = null
        reportReadError = null
        fun checkHome() {
            ensureHomeCurrent(owner, session, generation)
        }
        loadGoals()
        checkHome()
        val closingDate = LocalDate.now().toString()
        // This must run before today changes. A selection that was on the old today moves to the
        // new date, and any other selection stays put.
        if (selectedDate == today) selectedDate = closingDate
        today = closingDate
        homeFlow.loadFocus()
        checkHome()

        // Plan the days from three before to three after today for each active goal.
        val closingTasks = mutableListOf<DayTask>()
        val closingWeek = linkedMapOf<String, MutableList<DayTask>>()
        val anchor = LocalDate.parse(today)
        val visibleDates = (-3L..3L).map { anchor.plusDays(it) }
        // These are the Monday starts of the weeks covering the seven visible days. A Thursday
        // anchor gives one start. A Monday anchor reaches back to Friday and gives two.
        val weekDates = visibleDates
            .map { it.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString() }
            .distinct()
        val activeGoals = goals.filter { it.frozen.not() }
        activeGoals.forEach { goal ->
            try {
                api.action("tasks.ensure", obj("goal_id" to goal.id))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Staleness is checked first so an outdated load never sets an error message.
                checkHome()
                // Session and account failures abort the whole load. Any other failure only sets
                // planningError, and loading continues.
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
            // This call is not wrapped, so any failure here ends the load.
            api.action("tasks.today", obj("goal_id" to goal.id)).also {
                checkHome()
                closingTasks += objects(it, "tasks").map { task -> DayTask.from(task, goal) }
            }
            weekDates.forEach { start ->
                val plannedDays = api.action("tasks.week", obj("goal_id" to goal.id, "date" to start)).optJSONObject("days") ?: obj()
                checkHome()
                plannedDays.keys().forEach { planningDate ->
                    closingWeek.getOrPut(planningDate) { mutableListOf() } += objects(plannedDays, planningDate).map { task -> DayTask.from(task, goal) }
                }
            }
        }
        val orderTasks = compareBy<DayTask> { it.goalId }
            .thenBy { it.date }
            .thenBy { it.orderIndex }
        tasks = closingTasks.distinctBy { it.id }.sortedWith(orderTasks)
        // Week requests can return the same task more than once. Only the first copy per id is
        // kept, and each day is sorted by goal, date and order.
        week = closingWeek.mapValues { (_, dayTasks) -> dayTasks.distinctBy { it.id }.sortedWith(orderTasks) }

        canClose = activeGoals.isNotEmpty()
        hoursToClose = 0
        // Drop closures of goals that are gone, then merge each active goal's ended report dates.
        closedReports = closedReports.retain(goals.map { it.id }.toSet())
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
                reportReadError = "Не удалось обновить итоги дня. Уже сохранённые результаты остаются на месте."
            }
        }
        checkHome()
        updateReportedState()
        loadWallet()
        checkHome()
        // This is only reached when every step above succeeded and stayed current.
        lastRefresh = System.currentTimeMillis()
    }
}
