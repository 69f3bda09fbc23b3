package com.galtanix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

// This file shows part 10 of the AppModel class: the account security, password,
// account deletion and logout actions, plus the reset of the user state and cleanup.
// Members the code uses that are declared in other parts of the class:
//   val api: Api
//   private val authentication: AuthenticationFlow
//   private val onboarding: OnboardingController
//   private val billing: BillingController
//   private val support: SupportController
//   private val homeFlow: HomeFlow
//   private val goalDetail: GoalDetailController
//   val notifications: NotificationsController
//   private fun run(label: String, <Boolean with default>, block: suspend () -> Unit)
//   private var route: String
//   var tab: String
//   var info: String?
//   private var account: Account?
//   private var entitlement: Entitlement
//   private var goals: List<Goal>
//   private var canCreate: Boolean
//   private var today: String
//   var selectedDate: String
//   private var tasks: List<DayTask>
//   private var week: Map<String, List<DayTask>>
//   private var canClose: Boolean
//   private var reported: Boolean
//   var selectedTask: DayTask?
//   private var wallet: JSONObject?
//   var pending: PendingAction?
//   var approval: Approval?
//   private var history: List<JSONObject>
//   private var historyNext: Long?
//   var canRetry: Boolean
//   private var recovered: JSONObject?
//   var messages: List<ChatMessage>
//   var streaming: List<JSONObject>
//   var chatResponseKey: String?
//   var draft: String
//   private var reportedDates: Set<String>
//   var expandedTaskID: String?
//   var balanceBlocked: Boolean
//   var assistantIntroduction: Boolean
//   var remaining: JSONObject?
//   private var mfaToken: String?
//   var authMode: String?
//   var securityStep: String?
//   private var securityData: JSONObject
//   private var recoveryCodes: List<String>
//   private var closedReports: ReportClosures
//   private var planningError: String?
//   private var reportReadError: String?
//   private var starterPersonalizationDone: Boolean
class AppModel(application: Application) : AndroidViewModel(application) {
    private var billingRefresh: Job? = null
    private var chatJob: Job? = null
    private var homeLoadGeneration = 0L
    private var notificationOwner: String? = null
    internal var retry: (() -> Unit)? = null

    // Settings
    fun securityConfirm(code: String) = run("Подтверждаем защиту") {
        val result = api.auth("2fa/confirm", obj("code" to code.trim()), true)
        recoveryCodes = strings(result, "recovery_codes")
        // The codes and this step are set before the account refresh, so they stay on screen even
        // if the refresh throws.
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
        // Waits for any running chat job to finish cancelling, so it cannot write messages or
        // streaming state after the reset below.
        chatJob?.cancelAndJoin()
        api.auth("password/change", obj("current_password" to old, "new_password" to new), true)
        // The session is cleared before local state, so nothing reset afterwards can reach the
        // server with the old session.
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
        // Stops the chat job first, so no stream outlives the logout.
        chatJob?.cancelAndJoin()
        // Runs before the server logout and before notifications.reset() clears the notifications
        // state.
        notifications.beforeLogout()
        // The finally block clears local state even if the server logout throws; the error still
        // reaches run.
        try {
            api.logout()
        } finally {
            clearUserState()
            route = "welcome"
        }
    }

    /**
     * resetAuthentication defaults to true, and every caller here uses that default.
     */
    private fun clearUserState(resetAuthentication: Boolean = true) {
        // Cancels without waiting, unlike chatJob.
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
        // Moves the generation past any value a home load captured before the reset.
        homeLoadGeneration++
        closedReports = ReportClosures()
        planningError = null; reportReadError = null
        reported = false; canClose = false; remaining = null; historyNext = null; canCreate = false
        // Both dates come from one LocalDate.now() call, so they match even across midnight.
        selectedDate = LocalDate.now().toString(); today = selectedDate; account = null
        goals = emptyList(); tasks = emptyList(); week = emptyMap(); entitlement = Entitlement()
        wallet = null; pending = null; approval = null; history = emptyList(); recovered = null
        messages = emptyList(); streaming = emptyList(); chatResponseKey = null; draft = ""
        selectedTask = null; securityData = obj(); recoveryCodes = emptyList(); mfaToken = null
        tab = "home"
    }

    override fun onCleared() {
        // Disposes notifications before the base class finishes clearing.
        notifications.dispose()
        super.onCleared()
    }
}
