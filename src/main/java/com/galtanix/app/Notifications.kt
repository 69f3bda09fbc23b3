/*
 * Shows notification settings in one of two forms: a full-page introduction with enable and skip
 * buttons, or a settings page with a switch and a button that opens Android's notification
 * settings. Both forms share one enable action. It turns notifications on directly when the
 * runtime already allows them; otherwise it asks for the POST_NOTIFICATIONS permission and records
 * which account asked. All displayed state comes from vm.notifications (enabled, busy, configured,
 * error), and the screen calls reconcile whenever the signed-in account id changes. A helper above
 * the screen turns a Play services Task into a suspending call.
 */
package com.galtanix.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the Task settles: success resumes with the result, failure rethrows the Task's
 * exception, and a Task cancellation cancels the coroutine. The isActive checks stop a late
 * callback from resuming a continuation that was already cancelled. Cancelling the coroutine does
 * not cancel the Task, since no cancellation handler is registered.
 */
internal suspend fun <T> Task<T>.awaitPushResult(): T =
    suspendCancellableCoroutine { continuation ->
        addOnSuccessListener { result ->
            if (continuation.isActive) continuation.resume(result)
        }
        addOnFailureListener { error ->
            if (continuation.isActive) continuation.resumeWithException(error)
        }
        addOnCanceledListener {
            continuation.cancel()
        }
    }

@Composable
fun NotificationsScreen(vm: AppModel, introduction: Boolean = false) {
    val context = LocalContext.current
    val controller = vm.notifications
    // Holds the account id captured when the permission dialog opens. While it is non-null, both
    // enable controls and "Не сейчас" are disabled, so a second request cannot start.
    // rememberSaveable keeps it across recreation while the dialog is showing.
    var permissionOwner by rememberSaveable { mutableStateOf<String?>(null) }
    // Records whether the request came from the introduction, so the introduction finishes only
    // after the dialog answers.
    var continueAfterPermission by rememberSaveable { mutableStateOf(false) }
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    // Uses plain remember, so unlike the permission flags this message is dropped on recreation.
    var settingsError by remember { mutableStateOf<String?>(null) }
    // The answer is applied only if the same account is still signed in. If the owner was "a" and
    // the current account is now "b", or if no account was signed in at launch, the answer is
    // ignored. Either way, the pending flags are cleared afterwards so the buttons enable again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (permissionOwner != null && vm.account?.id == permissionOwner) {
            controller.changeEnabled(allowed)
            permissionDenied = !allowed
            // Also requires the route to still be the introduction, so leaving the intro while the
            // dialog is open does not finish it afterwards.
            if (continueAfterPermission && vm.route == "notifications_intro") vm.finishNotificationsIntroduction()
        }
        permissionOwner = null
        continueAfterPermission = false
    }
    val requestNotifications = {
        if (PushRuntime.allowed(context)) {
            controller.changeEnabled(true)
            if (introduction) vm.finishNotificationsIntroduction()
        } else {
            permissionOwner = vm.account?.id
            continueAfterPermission = introduction
            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    // Keyed on the account id, so reconcile runs on first composition and again after each account
    // change, but not on other recompositions.
    LaunchedEffect(vm.account?.id) { controller.reconcile() }

    if (introduction) {
        Column(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(24.dp))
                IconGlyph("bell", 70.dp, T.blue)
                Text("Тризор напомнит о важном", textAlign = TextAlign.Center, style = T.text(29, FontWeight.Bold))
                Text(
                    "Тризор будет напоминать о предстоящих действиях и подведении итогов дня, чтобы вам было проще сохранять ритм и двигаться к своей цели.",
                    color = T.muted,
                    textAlign = TextAlign.Center,
                    style = T.text(17)
                )
                if (!controller.configured) Muted("Уведомления пока недоступны в этой сборке. Остальные функции работают как обычно.")
                controller.error?.let { ErrorBox(it, controller::refresh) }
            }
            Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Disabled in unconfigured builds, while busy, or while a permission request is
                // pending. "Не сейчас" only waits on the pending request.
                Primary("Включить уведомления", controller.configured && !controller.busy && permissionOwner == null, onClick = requestNotifications)
                androidx.compose.material3.TextButton(onClick = vm::finishNotificationsIntroduction, enabled = permissionOwner == null, content = { Text("Не сейчас", color = T.muted, style = T.text(16)) })
            }
        }
    } else {
        Page("Уведомления", vm::back) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                IconGlyph("bell", 28.dp, T.blue)
                Text(
                    if (controller.enabled) "Напоминания включены" else "Напоминания выключены",
                    Modifier.weight(1f),
                    style = T.text(24, FontWeight.Bold)
                )
            }
            Text(
                "Тризор напомнит о действии за 15 минут и предложит подвести итоги дня в 21:30 по местному времени. Выполненные действия и уже подведённые итоги повторно не напоминаются.",
                color = T.muted,
                style = T.text(16)
            )
            SurfaceCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Push-уведомления", Modifier.weight(1f), style = T.text(17, FontWeight.SemiBold))
                    Switch(
                        checked = controller.enabled,
                        onCheckedChange = { if (it) requestNotifications() else controller.changeEnabled(it) },
                        enabled = controller.configured && !controller.busy && permissionOwner == null
                    )
                }
                // Precedence: the unconfigured notice comes first. Next is the denied hint, shown
                // only while notifications are still off. Last is the plain on/off note.
                if (!controller.configured) {
                    Muted("Уведомления пока недоступны в этой сборке. Остальные функции работают как обычно.")
                } else if (permissionDenied && !controller.enabled) {
                    Muted("Разрешение можно включить позже в настройках Android.")
                } else {
                    Muted(if (controller.enabled) "Напоминания включены на этом устройстве." else "Вы можете включить напоминания в любое время.")
                }
            }
            controller.error?.let { ErrorBox(it, controller::refresh) }
            settingsError?.let { ErrorBox(it) }
            if (controller.configured) {
                Secondary("Настройки уведомлений Android") {
                    // Cleared before each attempt, so a message from an earlier failure disappears
                    // once a later attempt opens a screen.
                    settingsError = null
                    try {
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                                Settings.EXTRA_APP_PACKAGE,
                                context.packageName
                            )
                        )
                    } catch (_: Throwable) {
                        // Fall back to the app details screen when the notification settings screen can't be opened.
                        try {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        } catch (_: Throwable) {
                            // Reached only when both settings screens fail to open. The user then
                            // gets a written path to follow by hand.
                            settingsError =
                                "Откройте настройки Android → Приложения → Тризор → Уведомления."
                        }
                    }
                }
            }
        }
    }
}
