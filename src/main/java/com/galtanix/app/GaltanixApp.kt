package com.galtanix.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Routes where the system back leaves the app instead of going through AppModel.back. */
private val rootRoutes = setOf("splash", "connection", "welcome", "home")

/**
 * The root screen: draws the error and info banners above the screen of model.route and the update
 * offer over it, sends the system back to model.back and calls model.foreground on every resume.
 */
@Composable
fun GaltanixApp(model: AppModel) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.foreground() }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner.lifecycle, observer)
    }
    BackHandler(enabled = model.route !in rootRoutes, onBack = BackAction(model))
    Box(Modifier.fillMaxSize().background(T.bg).safeDrawingPadding()) {
        Column(Modifier.fillMaxSize()) {
            val error = model.error?.takeIf { model.route != "connection" }
            if (error != null || model.balanceBlocked || model.info != null) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    error?.let { text ->
                        Box(Modifier.pressable(action = model::dismissError)) { ErrorBox(text, if (model.canRetry) retryLastAction(model) else null) }
                    }
                    if (model.balanceBlocked) BalanceBlockedNotice(model)
                    model.info?.let { text -> SurfaceCard(color = T.soft, onClick = model::dismissInfo) { Text(text, style = T.text(14)) } }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (model.route) {
                    "connection" -> ConnectionScreen(model)
                    "welcome" -> WelcomeV3Screen(model)
                    "auth" -> AuthV3Screen(model)
                    "password_recovery" -> PasswordRecoveryScreen(model)
                    "registration_celebration" -> RegistrationCelebrationScreen(model)
                    "starter" -> StarterScreen(model)
                    "plan_intro" -> PlanIntroScreen(model)
                    "profile_onboarding" -> ProfileOnboardingScreen(model)
                    "onboarding" -> OnboardingScreen(model)
                    "home" -> HomeScreen(model)
                    "task_result" -> TaskResultScreen(model)
                    "report" -> ReportScreen(model)
                    "goal_detail" -> GoalDetailScreen(model)
                    "goal_focus" -> GoalFocusScreen(model)
                    "goal_priority" -> GoalPriorityScreen(model)
                    in BillingController.routes -> BillingScreen(model)
                    "account" -> AccountScreen(model)
                    "security" -> SecurityScreen(model)
                    "password" -> PasswordScreen(model)
                    "delete" -> DeleteAccountScreen(model)
                    "support" -> SupportScreen(model)
                    "notifications_intro" -> NotificationsScreen(model, introduction = true)
                    "notifications" -> NotificationsScreen(model)
                    else -> Loading(model.busy ?: "Тризор")
                }
            }
        }
        model.updates.available?.let { update -> UpdateOffer(update, model.updates, Modifier.align(Alignment.BottomCenter)) }
    }
}

/** Shown when the server can't be reached at start; its button runs bootstrap again. */
@Composable
private fun ConnectionScreen(model: AppModel) = Column(
    Modifier.fillMaxSize().padding(28.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    IconGlyph("globe", 48.dp, T.blue)
    Text("Нет связи с сервером", style = T.text(24, FontWeight.Bold), textAlign = TextAlign.Center)
    Muted(model.error ?: "Проверьте интернет и попробуйте ещё раз.")
    Primary(model.busy ?: "Повторить", enabled = model.busy == null, onClick = bootstrapAction(model))
}

@Composable
private fun UpdateOffer(update: AndroidUpdate, updates: AppUpdates, modifier: Modifier) {
    val context = LocalContext.current
    SurfaceCard(modifier.padding(16.dp), color = T.card) {
        Text("Доступна версия ${update.version}", style = T.text(17, FontWeight.SemiBold))
        Muted("Обновите приложение, чтобы получить исправления и новые возможности.")
        Primary("Обновить") { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url))) }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Secondary("Позже", onClick = dismissAction(updates)) }
    }
}
