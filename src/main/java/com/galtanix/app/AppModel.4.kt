package com.galtanix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.ZoneId

class AppModel(application: Application) : AndroidViewModel(application) {
    private val api = Api()
    private val preferences: SharedPreferences = application.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val notifications = NotificationsController(application, api, viewModelScope)

    private var notificationOwner: String? = null

    // Syncs the user's timezone, loads goals and picks the starting route.
    private suspend fun gate() {
        api.action("user.upsert", obj("timezone" to ZoneId.systemDefault().id))
        notifications.refresh()
        loadGoals()
        // Only the stored value "firstGoal" counts as done, and a null account id yields false.
        starterPersonalizationDone = account?.id.let { id -> id != null && preferences.getString("starter:$id", null) == "firstGoal" }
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
            // Once goals exist, the starter flag becomes "finished", so the check above reads
            // false on later runs.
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
        // Runs after the route is chosen, so handling the opened notification comes last.
        notificationOwner?.let { notificationOpened(it) }
    }

    private suspend fun loadGoals() {
        val response = api.action("goal.list")
        // A goal with no status counts as ACTIVE; goals with an empty id are dropped, and those
        // without a creation time sort first.
        goals = response.objects("goals")
            .filter { it.text("status", "ACTIVE") == "ACTIVE" && !it.optBoolean("completed") }
            .map(Goal::from)
            .filter { it.id.isNotEmpty() }
            .sortedBy { it.createdAtMillis ?: 0L }
        entitlement = Entitlement.from(response.optJSONObject("entitlement") ?: obj())
        canCreate = response.optBoolean("can_create")
    }

    private suspend fun loadWallet() {
        wallet = try {
            api.action("tokens.wallet")
        } catch (error: ApiError) {
            // A server without this action leaves wallet null; any other error propagates.
            if (error.code == "UNKNOWN_ACTION") null else throw error
        }
        pending = api.pending()
    }

}
