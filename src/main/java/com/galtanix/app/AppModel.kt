package com.galtanix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Job
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    val secure = SecureStore(application)
    val api = Api(secure)
    internal val tokens = TokenEngine(api)
    var route by mutableStateOf("splash"); private set
    var tab by mutableStateOf("home")
    var busy by mutableStateOf<String?>(null); internal set
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)

    var account by mutableStateOf<Account?>(null); private set
    var entitlement by mutableStateOf(Entitlement()); private set
    var goals by mutableStateOf<List<Goal>>(emptyList()); private set
    var canCreate by mutableStateOf(false); private set

    /**
     * This is set once at construction as an ISO date such as 2024-03-05; selectedDate starts
     * equal to it but is a separate state.
     */
    var today by mutableStateOf(LocalDate.now().toString()); private set
    var selectedDate by mutableStateOf(today)
    var tasks by mutableStateOf<List<DayTask>>(emptyList()); private set
    var week by mutableStateOf<Map<String, List<DayTask>>>(emptyMap()); private set
    var canClose by mutableStateOf(false); private set
    var hoursToClose by mutableIntStateOf(0); private set
    var reported by mutableStateOf(false); private set
    var selectedTask by mutableStateOf<DayTask?>(null)
    var wallet by mutableStateOf<JSONObject?>(null); private set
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
    /**
     * These controllers receive this before the properties declared below them are initialized, so
     * their constructors must not read those properties.
     */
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
     * The elvis covers a null from getString, so tier is never null.
     */
    var tier by mutableStateOf(preferences.getString("tier", "strategist") ?: "strategist")
    var remaining by mutableStateOf<JSONObject?>(null); internal set
    var mfaToken by mutableStateOf<String?>(null); private set
    var authMode by mutableStateOf("login")
    var securityStep by mutableStateOf("overview")
    var securityData by mutableStateOf(obj()); private set
    var recoveryCodes by mutableStateOf<List<String>>(emptyList()); private set
    private var closedReports by mutableStateOf(ReportClosures())
    var planningError by mutableStateOf<String?>(null); private set
    var reportReadError by mutableStateOf<String?>(null); private set
    private var lastZone = ZoneId.systemDefault().id

    private var notificationOwner: String? = null

    private var operation: Job? = null
    private var chatJob: Job? = null
    private var billingRefresh: Job? = null
    private var lastRefresh = 0L
    private var homeLoadGeneration = 0L
    internal var retry: (() -> Unit)? = null

    var starterPersonalizationDone by mutableStateOf(false)

    /**
     * Kotlin runs initializers in declaration order, so this block stays after every property;
     * moved higher, bootstrap would read fields that are still null.
     */
    init { bootstrap() }

    /**
     * The check uses selectedDate, not any date stored on the task, so the result follows the day
     * the user is viewing.
     */
    fun reportCloses(task: DayTask): Boolean = closedReports.closes(task.goalId, selectedDate)

    fun markReportClosed(goalID: String, date: String) {
        // The whole value is reassigned rather than changed in place, so the Compose state sees
        // the new closure.
        closedReports = closedReports.confirm(goalID, date)
        // This recomputes the reported state right after the closure so the two never disagree.
        updateReportedState()
    }

}
