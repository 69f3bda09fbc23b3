/*
 * Renders the sign-in, registration, e-mail code and two-factor steps as one Compose screen driven
 * by the state in `vm.auth`. The current `phase` chooses what shows: a loading view while
 * checking, otherwise a crossfaded page whose title, fields and bottom actions are picked by the
 * same phase string. Two effects run beside the layout: one keeps moving focus and the soft
 * keyboard onto the step's first field, and one reacts to each new `errorTick` with haptics and a
 * horizontal offset animation. Field edits, submits and navigation all go back into `flow` or
 * `vm`, and the next recomposition shows the result.
 */
package com.galtanix.app

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AuthV3Screen(vm: AppModel) {
    val flow = vm.auth
    // The early return comes before any `remember`, so the focus requesters and the animatable are
    // only created once the phase leaves "checking", and are dropped again if it returns there.
    if (flow.phase == "checking") {
        LoadingScreenV3("\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0432\u0445\u043e\u0434\u2026")
        return
    }
    val email = remember { FocusRequester() }
    val password = remember { FocusRequester() }
    val promo = remember { FocusRequester() }
    val code = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val activity = context as? Activity
    // Starts at zero and feeds `translationX` on the crossfaded page, so any animation of it
    // slides the whole step sideways.
    val shakeOffset = remember { Animatable(0f) }
    // Only the email, password and promo requesters are looked up by name; the code requester is
    // passed straight to the code and two-factor inputs.
    val focuses = mapOf(
        "email" to email,
        "password" to password,
        "promo" to promo
    )
    // The focus effect is keyed on both phase and recovery mode, so switching recovery restarts
    // it, while the crossfade below is keyed on phase alone and does not animate that switch.
    val key = flow.phase to flow.useRecovery
    val stepKey = flow.phase
    // Compose cancels this coroutine and starts a new one whenever `key` changes, so a step change
    // ends the old retry loop.
    LaunchedEffect(key) {
        // The forgot and reset phases get no automatic focus or keyboard.
        if (flow.phase == "forgot" || flow.phase == "reset") return@LaunchedEffect
        // Runs up to 50 rounds with two pauses each, asking for focus and the keyboard again every
        // round. Fields that appear late or move during the crossfade still end up focused this
        // way.
        repeat(50) {
            // `requestFocus` throws when its requester is not attached to a shown field, for
            // example mid-transition; `runCatching` drops that error so the loop keeps going.
            runCatching {
                // The code requester is used for the e-mail code step and for authenticator
                // two-factor; every other case, recovery-code mode included, targets the email
                // requester.
                if (flow.phase == "code" || (flow.phase == "mfa" && !flow.useRecovery)) code.requestFocus()
                else email.requestFocus()
            }
            keyboard?.show()
            MoreMotion.delay(90)
            keyboard?.show()
            MoreMotion.delay(250)
        }
    }
    // Re-runs each time `errorTick` changes. The starting value of 0 does nothing, so only errors
    // reported after composition cause feedback.
    LaunchedEffect(flow.errorTick) {
        if (flow.errorTick > 0) {
            // Haptics depend on the vibration setting read through the current activity, which is
            // null when the context is not an `Activity`.
            if (AppPrefs.isVibrationEnabled(activity)) Haptics.error()
            shakeOffset.animateTo(0f, animationSpec = Motion.error())
        }
    }
    // System back is not handled during the e-mail code step, but the on-screen chevron still
    // calls `authBack` in every phase.
    BackHandler(enabled = stepKey != "code") { vm.authBack() }
    HorizonBackdrop(vm.background, ageKey = "auth")
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // The content lambda gets the phase it is drawing. During a transition the outgoing page
        // keeps its old phase while still reading the current `flow` fields.
        Crossfade(
            targetState = stepKey,
            modifier = Modifier.fillMaxSize().graphicsLayer { translationX = shakeOffset.value },
            label = "auth-flow",
            animationSpec = Motion.screen()
        ) { phase ->
            val isRegister = phase == "register"
            // Title and subtitle are chosen per phase. Every phase not listed, including plain
            // login, uses the `else` text.
            val title = when (phase) {
                "register" -> "\u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u0430\u043a\u043a\u0430\u0443\u043d\u0442"
                "mfa" -> "\u041a\u043e\u0434 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f"
                "code" -> "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 E-mail"
                else -> "\u0421 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u0438\u0435\u043c"
            }
            val subtitle = when (phase) {
                "register" -> "\u0412 \u043d\u0451\u043c \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u0441\u044f \u0432\u0430\u0448 \u043f\u043b\u0430\u043d \u0438 \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441, \u0447\u0442\u043e\u0431\u044b \u043d\u0435 \u043d\u0430\u0447\u0438\u043d\u0430\u0442\u044c \u0437\u0430\u043d\u043e\u0432\u043e \u0438 \u043d\u0435 \u0442\u0435\u0440\u044f\u0442\u044c \u0442\u0435\u043c\u043f."
                "mfa" -> if (flow.useRecovery) "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043e\u0434\u0438\u043d \u0438\u0437 \u043a\u043e\u0434\u043e\u0432 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f." else "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 6-\u0437\u043d\u0430\u0447\u043d\u044b\u0439 \u043a\u043e\u0434 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f-\u0430\u0443\u0442\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u0430."
                "code" -> "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u043b\u0438 \u043d\u0430 ${flow.challenge?.text("email") ?: ""} \u043f\u0438\u0441\u044c\u043c\u043e \u0441 6-\u0438 \u0437\u043d\u0430\u0447\u043d\u044b\u043c \u043a\u043e\u0434\u043e\u043c, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0435\u0433\u043e."
                else -> "\u0412\u043e\u0439\u0434\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043f\u0443\u0442\u044c \u043a \u0446\u0435\u043b\u0438."
            }
            // `imePadding` lifts the page above the keyboard. The scrolling middle column takes
            // `weight(1f)`, so the bottom action column stays pinned below it.
            Column(Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    RoundIconButton("chevron.left", { vm.authBack() }, tint = T.blue)
                }
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(title, modifier = Modifier.semantics { heading() }, style = T.text(28, FontWeight.Bold), textAlign = TextAlign.Center)
                        Text(subtitle, style = T.text(16), color = T.muted, textAlign = TextAlign.Center)
                    }
                    when (phase) {
                        "code" -> {
                            // Input is blocked while a request runs or while the code is locked.
                            AuthInput("\u041a\u043e\u0434 \u0438\u0437 \u043f\u0438\u0441\u044c\u043c\u0430", "000000", flow.emailCode, flow::updateEmailCode, keyboard = KeyboardType.NumberPassword, enabled = !flow.busy && !flow.codeLocked, focus = code, imeAction = true)
                            Text("\u041a\u043e\u0434 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442 10 \u043c\u0438\u043d\u0443\u0442. \u0415\u0441\u043b\u0438 \u043f\u0438\u0441\u044c\u043c\u0430 \u043d\u0435\u0442, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0430\u043f\u043a\u0443 \u00ab\u0421\u043f\u0430\u043c\u00bb.", style = T.text(13), color = T.muted)
                            // The retry link appears only when `codeRetry` is set, and it restarts
                            // the code signup.
                            if (flow.codeRetry) TextButton(onClick = flow::restartCodeSignup, enabled = !flow.busy) { Text("\u041a\u043e\u0434 \u043d\u0435 \u043f\u0440\u0438\u0448\u0451\u043b? \u0417\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0439", style = T.text(15, FontWeight.Medium), color = T.blue) }
                        }
                        "mfa" -> {
                            // Recovery mode changes the label, placeholder and keyboard to free
                            // text and turns off the IME action; authenticator mode uses a numeric
                            // keyboard.
                            AuthInput(if (flow.useRecovery) "\u041a\u043e\u0434 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f" else "\u041a\u043e\u0434 2FA", if (flow.useRecovery) "a1b2c-d3e4f" else "000000", flow.mfaCode, flow::updateMfaCode, enabled = !flow.busy, focus = code, imeAction = !flow.useRecovery, keyboard = if (flow.useRecovery) KeyboardType.Ascii else KeyboardType.NumberPassword)
                            TextButton(onClick = flow::toggleRecovery, enabled = !flow.busy) { Text(if (flow.useRecovery) "\u2039 \u041a\u043e\u0434 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f" else "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u043e\u0434 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f", style = T.text(15, FontWeight.Medium), color = T.blue) }
                        }
                        else -> {
                            // Registration edits `flow.email` directly and clears the error, while
                            // login goes through `updateLogin`. Each mode therefore keeps its own
                            // address, and autofill is offered only on login.
                            AuthInput("E-mail", if (isRegister) "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 E-mail" else "E-mail", if (isRegister) flow.email else flow.login, { if (isRegister) { flow.email = it; flow.error = null } else flow.updateLogin(it) }, keyboard = KeyboardType.Email, enabled = !flow.busy, error = flow.issues["email"], focus = focuses["email"], autofill = !isRegister)
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                                // Only the login form submits from the keyboard, by calling
                                // `authLogin`; registration must use the bottom button.
                                AuthInput("\u041f\u0430\u0440\u043e\u043b\u044c", if (isRegister) "\u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c" else "\u041f\u0430\u0440\u043e\u043b\u044c", flow.password, { flow.updatePassword(it) }, password = true, newPassword = isRegister, enabled = !flow.busy, error = flow.issues["password"], focus = focuses["password"], submit = if (isRegister) null else flow::authLogin)
                                if (isRegister) {
                                    // The hint turns green once `passwordError` returns null for
                                    // the current password. It is recomputed on every
                                    // recomposition as the user types.
                                    val rule = AuthPolicy.passwordHint(flow.password)
                                    val done = AuthPolicy.passwordError(flow.password) == null
                                    Text(rule, style = T.text(13), color = if (done) T.green else T.muted)
                                }
                            }
                            if (isRegister) {
                                // The promo field stays hidden behind a link until tapped. Tapping
                                // sets `showPromo`, which swaps the link for the field on the next
                                // recomposition.
                                if (flow.showPromo) AuthInput("\u041f\u0440\u043e\u043c\u043e\u043a\u043e\u0434 (\u043d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e)", "\u041f\u0440\u043e\u043c\u043e\u043a\u043e\u0434 (\u043d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e)", flow.promo, { flow.promo = it; flow.error = null }, enabled = !flow.busy, error = flow.issues["promo"], focus = focuses["promo"]) else TextButton(onClick = { flow.showPromo = true }, enabled = !flow.busy, contentPadding = PaddingValues(0.dp)) { Text("\u0415\u0441\u0442\u044c \u043f\u0440\u043e\u043c\u043e\u043a\u043e\u0434?", style = T.text(15, FontWeight.Medium), color = T.blue) }
                                // The marketing switch writes `emailMarketing` straight into the
                                // flow state.
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Text("\u041f\u043e\u043b\u0443\u0447\u0430\u0442\u044c \u043d\u043e\u0432\u043e\u0441\u0442\u0438 \u0438 \u043f\u043e\u043b\u0435\u0437\u043d\u044b\u0435 \u043f\u0438\u0441\u044c\u043c\u0430 \u0422\u0440\u0438\u0437\u043e\u0440\u0430", Modifier.weight(1f), style = T.text(13), color = T.muted); Switch(checked = flow.emailMarketing, onCheckedChange = { flow.emailMarketing = it }, enabled = !flow.busy) }
                            } else TextButton(onClick = flow::openForgot, enabled = !flow.busy, contentPadding = PaddingValues(0.dp)) { Text("\u0417\u0430\u0431\u044b\u043b \u043f\u0430\u0440\u043e\u043b\u044c", style = T.text(15, FontWeight.Medium), color = T.blue) }
                        }
                    }
                    // Errors from any step share one box below the fields.
                    flow.error?.let { ErrorBox(it) }
                    // The spinner label comes from `vm.busy`, with a fixed fallback text when that
                    // is null.
                    if (flow.busy) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)); Text(vm.busy ?: "\u0421\u0435\u043a\u0443\u043d\u0434\u0443\u2026", style = T.text(13), color = T.muted) }
                    Spacer(Modifier.height(8.dp))
                }
                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // In the code step, resend is gated on busy and the code lock, while the
                    // continue button is gated on busy alone. Authenticator two-factor needs
                    // exactly six characters, so "12345" keeps the button disabled, while a
                    // recovery code needs any non-blank text. Registration's main button is
                    // enabled whenever no request runs; login also needs a non-blank login and a
                    // non-empty password, so "  " with any password stays disabled. The secondary
                    // link goes to login and clears the error when registering, or calls
                    // `authRegister` when logging in, and the privacy link shows only during
                    // registration.
                    when (phase) {
                        "code" -> { ResendButton(flow.resendAt, !flow.busy && !flow.codeLocked, flow::resend); TextButton(onClick = flow::submitEmailCode, enabled = !flow.busy) { Text("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", style = T.text(15, FontWeight.SemiBold), color = T.blue) } }
                        "mfa" -> { Primary("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c", enabled = !flow.busy && if (flow.useRecovery) flow.mfaCode.isNotBlank() else flow.mfaCode.length == 6, action = flow::authVerifyMfa) }
                        else -> { Primary(if (isRegister) "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442" else "\u0412\u043e\u0439\u0442\u0438", enabled = !flow.busy && (isRegister || (flow.login.isNotBlank() && flow.password.isNotEmpty())), action = flow::submit); TextButton(onClick = { if (isRegister) { vm.auth.openLogin(); vm.auth.error = null } else vm.authRegister() }, enabled = !flow.busy) { Text(if (isRegister) "\u0423\u0436\u0435 \u0435\u0441\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442" else "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043d\u043e\u0432\u044b\u0439", style = T.text(15, FontWeight.Medium), color = T.blue) }; if (isRegister) PrivacyLink() }
                    }
                }
            }
        }
    }
}
