/*
 * Shows one goal's detail screen: open records the current account, API session revision and
 * previous route, navigates, then reload fetches fuller data through vm.perform. A generation
 * counter, bumped by open, back and reset, plus the saved owner and session lets an in-flight load
 * detect it is stale and cancel instead of writing results. Listed auth error codes are rethrown;
 * other failures keep the saved goal shown with a message.
 */
package com.galtanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

class GoalDetailController(private val vm: AppModel) {
    var goal by mutableStateOf<Goal?>(null)
        private set
    var chosen by mutableStateOf<JSONObject?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)
        private set
    private var owner = ""
    private var session = -1L
    private var returnRoute = "home"
    /**
     * Incremented by open, back and reset; reload captures it so a late response from an earlier
     * request is discarded.
     */
    private var generation = 0L

    fun open(value: Goal) {
        if (vm.busy != null) return
        generation += 1L
        owner = vm.account?.id ?: return
        session = vm.api.sessionRevision
        // Keeps the earlier screen when reopening from the detail route itself, so back does not
        // return to goal_detail.
        if (vm.route != "goal_detail") returnRoute = vm.route
        goal = value; chosen = null; failure = null
        vm.navigate("goal_detail")
        reload()
    }

    fun reload() {
        val value = goal ?: return
        if (vm.busy != null || loading) return
        val requestGeneration = generation
        val requestOwner = owner
        val requestSession = session
        vm.perform("Загружаем подробности цели") {
            loading = true; failure = null
            // Aborts when the request generation, account or session changed meanwhile.
            fun checkSession() {
                if (
                    generation != requestGeneration ||
                    vm.account?.id != requestOwner ||
                    vm.api.sessionRevision != requestSession
                ) throw CancellationException("Goal detail session changed")
                vm.api.checkOwner(requestOwner)
            }
            try {
                checkSession()
                val data = vm.api.action("goal.get", obj("goal_id" to value.id))
                checkSession()
                // Only a goal whose id matches the requested one replaces the current goal; a
                // missing or mismatched one keeps the old value.
                data.optJSONObject("goal")?.let(Goal::from)?.takeIf { it.id == value.id }
                    ?.let { goal = it }
                // An empty chosen_goal object is treated as none.
                chosen = data.optJSONObject("chosen_goal")?.takeIf { it.length() > 0 }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                checkSession()
                // These auth codes propagate to perform; any other error, including a
                // non-ApiError, becomes the soft failure message.
                if ((error as? ApiError)?.code in setOf(
                        "SESSION_MISSING", "INVALID_REFRESH", "ACCOUNT_DISABLED", "INVALID_REFRESH_TOKEN",
                        "REFRESH_REUSED", "REFRESH_EXPIRED", "UNAUTHORIZED", "INVALID_TOKEN"
                    )
                ) throw error
                failure = "Полное описание пока недоступно. Сохранённая цель показана выше."
            } finally { if (generation == requestGeneration) loading = false }
        }
    }

    fun back() {
        if (vm.busy != null) return
        generation += 1L
        loading = false
        vm.navigate(returnRoute)
    }

    fun reset() {
        generation += 1L
        goal = null; chosen = null; loading = false; failure = null; owner = ""; session = -1L; returnRoute = "home"
    }
}
