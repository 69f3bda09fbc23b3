package com.galtanix.app

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * Builds a welcome screen with a full-width picture at the top and a bottom-aligned block of
 * headline, pitch text and two actions drawn over it. The outer constraints box supplies the
 * screen height, which the scroll column uses as its minimum height. The two buttons only hand the
 * shared AppModel to onRegisterClick and onLoginClick, and the composable keeps no state of its
 * own.
 */


@Composable fun WelcomeV3Screen(vm:AppModel) {
    // Фоновое фото сверху; контент прижат к низу экрана через
    // heightIn(min = maxHeight) и остаётся прокручиваемым на низких экранах.
    BoxWithConstraints(Modifier.fillMaxSize().background(T.bg)) {
        // Drawn first, so the later Column paints over it; FillWidth keeps the aspect ratio, so
        // the image height depends on screen width.
        Image(
            painter = painterResource(R.drawable.welcome_bg), contentDescription = null,
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            contentScale = ContentScale.FillWidth
        )
        // verticalScroll lets the height be unbounded, and heightIn then keeps it at least one
        // screen tall so Arrangement.Bottom has room; taller content simply scrolls.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // The background is set before the padding, so the fade from transparent also covers
            // the 40 dp above the headline.
            Column(
                Modifier.fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, T.bg)))
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("К цели с\nудовольствием",
                    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) { markHeading(this) },
                    style = T.text(30, FontWeight.Bold),
                    textAlign = TextAlign.Center
                )
                Text("Тризор превратит вашу цель в понятные действия на каждый день и будет подстраивать план под вас, чтобы вы не просто знали, что делать, а действительно делали.", color = T.muted, textAlign = TextAlign.Center, style = T.text(17))
                // With 14 dp spacing on both sides, the gap between the pitch text and the button
                // becomes 14 + 4 + 14 = 32 dp.
                Spacer(Modifier.height(4.dp))
                Primary("Регистрация") { showRegister(vm) }
                TextButton(onClick = { showLogin(vm) }) { Text("Войти, если есть аккаунт", color = T.muted, fontWeight = FontWeight.SemiBold) }
                PrivacyLink()
            }
        }
    }
}

/*
 * Helpers for the authentication screens: two functions switch the AppModel into its register or
 * login view by passing a mode string to showAuth, and PrivacyLink draws a centered caption above
 * a tappable link that opens the privacy page. None of them holds state; what is shown is decided
 * by the AppModel passed in.
 */


// Welcome screen title is exposed to accessibility services as a heading
private fun markHeading(receiver: SemanticsPropertyReceiver) = receiver.heading()
/**
 * The mode is a plain string, so a misspelling still compiles; keeping both spellings in these two
 * helpers avoids repeating them at call sites.
 */
private fun showRegister(vm: AppModel) = vm.showAuth("register")
private fun showLogin(vm: AppModel) = vm.showAuth("login")

@Composable private fun PrivacyLink() {
    // The handler is read here because a CompositionLocal can only be read during composition, not
    // later inside the onClick lambda.
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Text("Как мы обрабатываем ваши данные", color = T.muted, style = T.text(12), textAlign = TextAlign.Center)
        TextButton(
            // Failures to open the link (e.g. no browser installed) are ignored
            onClick = { runCatching { uriHandler.openUri("https://test.app.example/privacy") } },
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
            content = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, tint = T.blue, modifier = Modifier.size(13.dp)); Spacer(Modifier.width(4.dp)); Text("https://test.app.example/privacy", color = T.blue, style = T.text(12, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
    }
}

/*
 * Renders a labelled single-line text input for sign-in and sign-up forms, built on BasicTextField
 * with its own decoration box. The caller owns the text through value and onChange, while the
 * composable keeps only local state for focus and password visibility. Flags pick masking, the
 * autofill content type, the keyboard type and the IME action. A non-null issue adds a red
 * outline, a message under the field and extra text for accessibility. When the field gains focus,
 * the whole column is scrolled into view after a short pause.
 */


@Composable
fun AuthInput(
    label: String,
    placeholder: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    newPassword: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    issue: String? = null,
    focusRequester: FocusRequester? = null,
    singleCode: Boolean = false,
    onDone: (() -> Unit)? = null,
    username: Boolean = false
) {
    // Password fields start masked. The flag is remembered across recompositions and flipped only
    // by the Show/Hide button.
    var visible by remember { mutableStateOf(false) }
    // Mirrors the text field's focus so the surface can draw its focused look, and so a focus gain
    // can be told apart from repeated focus callbacks.
    var focused by remember { mutableStateOf(false) }
    val bring = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // The requester sits on the whole Column, not the text field, so the label and any issue
    // message are brought into view along with the field.
    Column(modifier.bringIntoViewRequester(bring), Arrangement.spacedBy(8.dp), Alignment.Start) {
        Text(label, color = T.muted, style = T.text(14, FontWeight.Medium))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { state ->
                    val wasFocused = focused
                    // The old value is read before this assignment, so only a change from
                    // unfocused to focused starts a scroll, not every focus event.
                    focused = state.isFocused
                    // Scroll the field into view when it gains focus
                    if (state.isFocused && !wasFocused) {
                        scope.launch {
                            // Waits 180 ms before asking ancestors to scroll, so the request runs
                            // after the focus change rather than inside the callback.
                            kotlinx.coroutines.delay(180)
                            bring.bringIntoView()
                        }
                    }
                } 
                .semantics {
                // An issue is appended to the spoken description, so label "Email" with issue
                // "Required" is read as "Email, Required".
                contentDescription = if (issue == null) label else "$label, $issue"
                // The branches are exclusive in this order. With password and newPassword both
                // true, only the password semantics apply and no NewPassword content type is set.
                // newPassword alone never masks the text.
                if (password) {
                    this.password()
                } else if (newPassword) {
                    this.contentType = ContentType.NewPassword
                } else if (keyboard == KeyboardType.Email) {
                    this.contentType = ContentType.EmailAddress
                } else if (username) {
                    this.contentType = ContentType.Username
                }
            }
                .iosSurface(
                    color = T.card,
                    radius = 14.dp,
                    outline = true,
                    focused = focused
                )
                .border(if (issue != null) 1.5.dp else 0.dp, if (issue != null) T.red else Color.Transparent, RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 16.dp),
            enabled = enabled,
            textStyle = T.text(if (singleCode) 25 else 17).copy(color = T.ink, textAlign = if (singleCode) TextAlign.Center else TextAlign.Start),
            visualTransformation = if (password && !visible) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true,
            cursorBrush = SolidColor(T.blue),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = if (password) KeyboardType.Password else keyboard, imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next),
            keyboardActions = KeyboardActions(onDone = {
                onDone?.invoke()
                defaultKeyboardAction(ImeAction.Done)
            }),
            decorationBox = { inner ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // The placeholder uses the same 25 or 17 size as the input, so a code
                        // field's hint lines up with typed digits. It is drawn under the inner
                        // field only while value is empty.
                        if (value.isEmpty()) Text(placeholder, color = T.muted, style = T.text(if (singleCode) 25 else 17), modifier = Modifier.align(Alignment.CenterStart))
                        inner()
                    }
                    // The toggle shows only for password fields and is disabled together with the
                    // field, so a disabled field cannot be unmasked.
                    if (password) TextButton({ visible = !visible }, enabled = enabled) {
                        Text(if (visible) "Hide" else "Show", color = T.blue, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, letterSpacing = (-.1).sp)
                    }
                }
            }
        )
        // The message appears only while issue is non-null, matching the red border and the
        // extended content description above.
        issue?.let { Text(it, color = T.red, style = T.text(13), modifier = Modifier.padding(horizontal = 3.dp)) }
    }
}

/*
 * Renders the sign-in, registration, e-mail code and two-factor steps as one Compose screen driven
 * by the state in `vm.auth`. The current `phase` chooses what shows: a loading view while
 * checking, otherwise a crossfaded page whose title, fields and bottom actions are picked by the
 * same phase string. Two effects run beside the layout: one keeps moving focus and the soft
 * keyboard onto the step's first field, and one reacts to each new `errorTick` with haptics and a
 * horizontal offset animation. Field edits, submits and navigation all go back into `flow` or
 * `vm`, and the next recomposition shows the result.
 */


@Composable
fun AuthV3Screen(vm: AppModel) {
    val flow = vm.authentication
    // The early return comes before any `remember`, so the focus requesters and the animatable are
    // only created once the phase leaves "checking", and are dropped again if it returns there.
    if (flow.phase == "checking") {
        Loading("\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0432\u0445\u043e\u0434\u2026")
        return
    }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val activity = context as? Activity
    // Starts at zero and feeds `translationX` on the crossfaded page, so any animation of it
    // slides the whole step sideways.
    val shakeOffset = remember { Animatable(0f) }
    // The keys must match the field names used in `flow.issues`. The check below looks requesters
    // up by those names, in this fixed priority order.
    val focuses = remember { listOf("email", "password", "promo").associateWith { FocusRequester() } }
    // One requester is shared by the code and MFA screens, since only one of them is composed at a
    // time.
    val codeFocus = remember { FocusRequester() }
    // After a failed validation, wait one frame and focus the first field that has an issue.
    LaunchedEffect(flow.validationRevision) {
        // A revision of 0 is skipped, so nothing is focused on first composition. With issues on
        // both password and promo, password wins because it comes first in the list.
        if (flow.validationRevision > 0) { withFrameNanos {}; listOf("email", "password", "promo").firstOrNull { flow.issues.containsKey(it) }?.let { focuses[it]?.requestFocus() } }
    }
    // Keyed on `phase`, so focus is requested once on entering `code` or `mfa`.
    LaunchedEffect(flow.phase) { if (flow.phase == "code" || flow.phase == "mfa") { withFrameNanos {}; codeFocus.requestFocus(); keyboard?.show() } }
    val stepKey = flow.phase
    val haptics = LocalHapticFeedback.current
    // Re-runs each time `validationRevision` changes. The starting value of 0 does nothing, so only errors
    // reported after composition cause feedback.
    LaunchedEffect(flow.validationRevision) {
        if (flow.validationRevision > 0) {
            // Haptics depend on the vibration setting read through the current activity, which is
            // null when the context is not an `Activity`.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            shakeOffset.animateTo(0f, animationSpec = keyframes { durationMillis = 300; -16f at 50; 16f at 120; -8f at 200 })
        }
    }
    // System back is not handled during the e-mail code step, but the on-screen chevron still
    // goes back in every phase.
    BackHandler(enabled = stepKey != "code") { onBackClick(flow, vm) }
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
            animationSpec = UiMotion.spec()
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
                    RoundIconButton("chevron.left", { onBackClick(flow, vm) }, color = T.blue)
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
                            AuthInput("\u041a\u043e\u0434 \u0438\u0437 \u043f\u0438\u0441\u044c\u043c\u0430", "000000", flow.emailCode, flow::updateEmailCode, keyboard = KeyboardType.NumberPassword, enabled = !flow.busy && !flow.codeLocked, focusRequester = codeFocus, onDone = flow::retryCode)
                            Text("\u041a\u043e\u0434 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442 10 \u043c\u0438\u043d\u0443\u0442. \u0415\u0441\u043b\u0438 \u043f\u0438\u0441\u044c\u043c\u0430 \u043d\u0435\u0442, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0430\u043f\u043a\u0443 \u00ab\u0421\u043f\u0430\u043c\u00bb.", style = T.text(13), color = T.muted)
                            // The retry link appears only when `codeRetry` is set, and it restarts
                            // the code signup.
                            if (flow.codeRetry) TextButton(onClick = flow::retryCode, enabled = !flow.busy) { Text("\u041a\u043e\u0434 \u043d\u0435 \u043f\u0440\u0438\u0448\u0451\u043b? \u0417\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0439", style = T.text(15, FontWeight.Medium), color = T.blue) }
                        }
                        "mfa" -> {
                            // Recovery mode changes the label, placeholder and keyboard to free
                            // text and turns off the IME action; authenticator mode uses a numeric
                            // keyboard.
                            AuthInput(if (flow.useRecovery) "\u041a\u043e\u0434 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f" else "\u041a\u043e\u0434 2FA", if (flow.useRecovery) "a1b2c-d3e4f" else "000000", flow.mfaCode, flow::updateMfaCode, enabled = !flow.busy, focusRequester = codeFocus, onDone = if (flow.useRecovery) null else flow::submitMfa, keyboard = if (flow.useRecovery) KeyboardType.Ascii else KeyboardType.NumberPassword)
                            TextButton(onClick = flow::toggleMfaRecovery, enabled = !flow.busy) { Text(if (flow.useRecovery) "\u2039 \u041a\u043e\u0434 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f" else "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u043e\u0434 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f", style = T.text(15, FontWeight.Medium), color = T.blue) }
                        }
                        else -> {
                            // Registration edits `flow.email` directly and clears the error, while
                            // login goes through `updateLogin`. Each mode therefore keeps its own
                            // address, and autofill is offered only on login.
                            AuthInput("E-mail", if (isRegister) "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 E-mail" else "E-mail", if (isRegister) flow.email else flow.login, { onEmailChanged(isRegister, flow, it) }, keyboard = KeyboardType.Email, enabled = !flow.busy, issue = flow.issues["email"], focusRequester = focuses["email"], username = !isRegister)
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                                // Only the login form submits from the keyboard, by calling
                                // `authLogin`; registration must use the bottom button.
                                AuthInput("\u041f\u0430\u0440\u043e\u043b\u044c", if (isRegister) "\u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c" else "\u041f\u0430\u0440\u043e\u043b\u044c", flow.password, { onPasswordChanged(flow, it) }, password = true, newPassword = isRegister, enabled = !flow.busy, issue = flow.issues["password"], focusRequester = focuses["password"], onDone = if (isRegister) null else flow::submit)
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
                                if (flow.showPromo) AuthInput("\u041f\u0440\u043e\u043c\u043e\u043a\u043e\u0434 (\u043d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e)", "\u041f\u0440\u043e\u043c\u043e\u043a\u043e\u0434 (\u043d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e)", flow.promo, { onPromoChanged(flow, it) }, enabled = !flow.busy, issue = flow.issues["promo"], focusRequester = focuses["promo"]) else TextButton(onClick = { onShowPromoClick(flow) }, enabled = !flow.busy, contentPadding = PaddingValues(0.dp)) { Text("\u0415\u0441\u0442\u044c \u043f\u0440\u043e\u043c\u043e\u043a\u043e\u0434?", style = T.text(15, FontWeight.Medium), color = T.blue) }
                                // The marketing switch writes `emailMarketing` straight into the
                                // flow state.
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Text("\u041f\u043e\u043b\u0443\u0447\u0430\u0442\u044c \u043d\u043e\u0432\u043e\u0441\u0442\u0438 \u0438 \u043f\u043e\u043b\u0435\u0437\u043d\u044b\u0435 \u043f\u0438\u0441\u044c\u043c\u0430 \u0422\u0440\u0438\u0437\u043e\u0440\u0430", Modifier.weight(1f), style = T.text(13), color = T.muted); Switch(checked = flow.emailMarketing, onCheckedChange = { onEmailMarketingChanged(flow, it) }, enabled = !flow.busy) }
                            } else TextButton(onClick = flow::openRecovery, enabled = !flow.busy, contentPadding = PaddingValues(0.dp)) { Text("\u0417\u0430\u0431\u044b\u043b \u043f\u0430\u0440\u043e\u043b\u044c", style = T.text(15, FontWeight.Medium), color = T.blue) }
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
                        "code" -> { ResendButton(flow.resendAt, !flow.busy && !flow.codeLocked, flow::resendCode); TextButton(onClick = flow::retryCode, enabled = !flow.busy) { Text("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", style = T.text(15, FontWeight.SemiBold), color = T.blue) } }
                        "mfa" -> { Primary("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c", enabled = !flow.busy && if (flow.useRecovery) flow.mfaCode.isNotBlank() else flow.mfaCode.length == 6, onClick = flow::submitMfa) }
                        else -> { Primary(if (isRegister) "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442" else "\u0412\u043e\u0439\u0442\u0438", enabled = !flow.busy && (isRegister || (flow.login.isNotBlank() && flow.password.isNotEmpty())), onClick = flow::submit); TextButton(onClick = { onSwitchModeClick(vm, isRegister) }, enabled = !flow.busy) { Text(if (isRegister) "\u0423\u0436\u0435 \u0435\u0441\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442" else "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043d\u043e\u0432\u044b\u0439", style = T.text(15, FontWeight.Medium), color = T.blue) }; if (isRegister) PrivacyLink() }
                    }
                }
            }
        }
    }
}

/*
 * Holds the authentication screen's event handlers and small text pieces. Input handlers write
 * typed values into an AuthenticationFlow and report each edit by a field key, while navigation
 * handlers go through AppModel. ResendButton runs a once-per-second clock until a deadline and
 * passes the time to AuthPolicy for the seconds shown, enabling the click only once that reaches
 * zero.
 */


/** Возвращает назад внутри формы, а если некуда — на приветственный экран. */
fun onBackClick(flow: AuthenticationFlow, vm: AppModel) {
    // A busy flow ignores the click entirely, and back() is never called then; welcome is reached
    // only when back() returns false.
    if (!flow.busy && !flow.back()) vm.navigate("welcome")
}

fun SemanticsPropertyReceiver.headingSemantics() { heading() }

@Composable
private fun RowScope.recoveryLinkText(flow: AuthenticationFlow) {
    Text(if (flow.useRecovery) "Ввести код из приложения" else "Потеряли доступ? Код восстановления")
}

/** Читает данные формы в состояние. */
fun onEmailChanged(isRegister: Boolean, flow: AuthenticationFlow, value: String) {
    // Register mode writes email and login mode writes login, but both report the edit under the
    // same "email" key.
    if (isRegister) flow.email = value else flow.login = value; flow.edited("email")
}

fun onPasswordChanged(flow: AuthenticationFlow, value: String) { flow.password = value; flow.edited("password") }

fun onPromoChanged(flow: AuthenticationFlow, value: String) { flow.promo = value; flow.edited("promo") }

fun onShowPromoClick(flow: AuthenticationFlow) { flow.showPromo = true }

fun onEmailMarketingChanged(flow: AuthenticationFlow, checked: Boolean) { flow.emailMarketing = checked }

/** Меняет режим экрана. */
fun onSwitchModeClick(vm: AppModel, isRegister: Boolean) {
    // Always opens the opposite mode: register leads to login and login leads to register.
    vm.showAuth(if (isRegister) "login" else "register")
}

@Composable
private fun RowScope.switchModeLabel(isRegister: Boolean) {
    Text(if (isRegister) "Есть аккаунт? Войти" else "Нет аккаунта? Создать",
        style = T.text(14, FontWeight.SemiBold),
        textAlign = TextAlign.Center)
}

/** Кнопка повторной отправки кода, доступная только после истечения срока deadline. */
@Composable
fun ResendButton(deadline: Long, enabled: Boolean, onClick: () -> Unit) {
    // Keyed on deadline, so a new deadline resets the clock to the current time.
    val nowValue = remember(deadline) { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(deadline) {
        // The loop ends once the clock passes the deadline, so ticking stops after the wait is
        // over.
        while (nowValue.longValue < deadline) {
            delay(1_000)
            nowValue.longValue = System.currentTimeMillis()
        }
    }
    val seconds = AuthPolicy.resendSeconds(deadline, nowValue.longValue)
    // The button needs both the caller's enabled flag and a zero seconds value.
    TextButton(onClick, enabled = enabled && seconds == 0) {
        resendButtonContent(seconds)
    }
}

@Composable
private fun RowScope.resendButtonContent(seconds: Int) {
    Text(
        if (seconds == 0) "Отправить код повторно" else "Отправить повторно через $seconds сек.",
        style = T.text(14, FontWeight.SemiBold),
        textAlign = TextAlign.Center)
}

/*
 * Shows the password recovery page, switching content by reset phase and focusing the code field
 * when the flow reaches phase 1.
 */


@Composable
fun PasswordRecoveryScreen(vm: AppModel) {
    val flow = vm.authentication
    // Remembered so the same requester survives recomposition and is the one passed to the page
    // content.
    val codeFocus = remember { FocusRequester() }
    // Restarts on every resetPhase change; for example, 0 to 1 focuses the code field, while 1 to
    // 2 does nothing.
    LaunchedEffect(flow.resetPhase) {
        if (flow.resetPhase == 1) {
            // Wait one frame so the code field is laid out before it takes focus
            withFrameNanos { }
            codeFocus.requestFocus()
        }
    }
    MotionContent(flow.resetPhase, modifier = Modifier.fillMaxSize()) { phase -> Page("Восстановление пароля", { flow.passwordRecoveryBack() }) { passwordRecoveryPage(flow, phase, codeFocus, vm) } }
}

/*
 * Renders the password-recovery page inside a column, choosing the heading, explanation, inputs
 * and buttons by a phase index: 0 email entry, 1 code entry, 2 new password, 3 done. All state
 * lives in AuthenticationFlow. The page only reads its fields and forwards edits and clicks to its
 * methods or helper functions, so whatever advances the phase happens there. Controls are disabled
 * while flow.busy is set, and a spinner with the model's busy text then appears at the bottom.
 */


/**
 * phase must be 0 to 3 because it indexes the four-entry heading list directly.
 */
@Composable
private fun ColumnScope.passwordRecoveryPage(flow: AuthenticationFlow, phase: Int, codeFocus: FocusRequester, vm: AppModel) {
    // The icon switches to a check once flow.resetDone is set, independent of the phase value.
    IconGlyph(if (flow.resetDone) "check" else "key", 36.dp, T.blue)
    Text(
        listOf("Восстановление пароля", "Введите код из письма", "Создайте новый пароль", "Пароль изменён")[phase],
        modifier = Modifier.semantics {
            heading()
        },
        style = T.text(26, FontWeight.Bold)
    )
    Text(
        when (phase) {
            // When resetChallenge is null, the email the user typed is shown. The wording does not
            // reveal whether the account exists.
            1 -> "Если аккаунт с почтой ${flow.resetChallenge?.text("email", flow.resetEmail) ?: flow.resetEmail} существует, " +
                    "на неё отправлен шестизначный код. Он действует 10 минут. Проверьте также папку «Спам»."
            2 -> "Пароль должен содержать минимум 10 символов. После изменения войдите в аккаунт заново."
            3 -> "Теперь вы можете войти в Тризор с новым паролем."
            else -> "Укажите E-mail вашего аккаунта. Отправим код для смены пароля в приложении."
        },
        color = T.muted,
        style = T.text(16)
    )
    when (phase) {
        0 -> {
            // Edits go through emailChanged rather than being written straight into the flow.
            AuthInput("E-mail", "Введите E-mail", flow.resetEmail, { flow.passwordRecoveryEmailChanged(it) },
                enabled = !flow.busy, keyboard = KeyboardType.Email)
            Primary("Отправить код", !flow.busy, onClick = flow::startReset)
        }
        1 -> {
            // autoFocus with codeFocus puts the cursor in the code field as soon as phase 1
            // appears.
            AuthInput("Код из письма", "000000", flow.resetCode, flow::updateResetCode,
                enabled = !flow.busy, keyboard = KeyboardType.NumberPassword, focusRequester = codeFocus)
            // The retry link is offered only while flow.resetCodeRetry is true.
            if (flow.resetCodeRetry) {
                TextButton(onClick = flow::retryResetCode, enabled = !flow.busy,
                    content = { Text("Запросить код снова", fontWeight = FontWeight.SemiBold, maxLines = 2, textAlign = TextAlign.Center) })
            }
            ResendButton(flow.resetResendAt, !flow.busy, flow::startReset)
            TextButton(onClick = flow::resetAddress, enabled = !flow.busy,
                content = { Text("Начать сначала", fontWeight = FontWeight.SemiBold, maxLines = 2, textAlign = TextAlign.Center) })
        }
        2 -> {
            AuthInput("Новый пароль", "Создайте пароль", flow.resetPassword, { flow.passwordRecoveryPasswordChanged(it) },
                enabled = !flow.busy, password = true, newPassword = true)
            Text(AuthPolicy.passwordHint(flow.resetPassword), color = T.muted, style = T.text(13))
            AuthInput("Повторите пароль", "Повторите пароль", flow.resetConfirmation, { flow.passwordRecoveryConfirmationChanged(it) },
                enabled = !flow.busy, password = true, newPassword = true)
            // The second-factor field appears only when the reset receipt carries totp_required as
            // true. A null receipt hides it.
            if (flow.resetReceipt?.optBoolean("totp_required") == true) {
                AuthInput("Двухфакторная защита", "Код 2FA или резервный код", flow.resetSecondFactor,
                    { flow.passwordRecoverySecondFactorChanged(it) }, enabled = !flow.busy)
            }
            Primary("Сохранить пароль", !flow.busy, onClick = flow::saveReset)
            // The dismissError link appears only in the password phase, and only while an error is
            // set.
            if (flow.error != null) TextButton(onClick = flow::resetAddress, enabled = !flow.busy,
                content = { Text("Вернуться и проверить данные", fontWeight = FontWeight.SemiBold, maxLines = 2, textAlign = TextAlign.Center) })
        }
        // The final button takes no busy flag.
        3 -> Primary("Вернуться ко входу", onClick = flow::finishReset)
    }
    // Any error is shown below the controls in every phase.
    flow.error?.let { ErrorBox(it) }
    if (flow.busy) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        // Falls back to a generic waiting text when vm.busy is null.
        Text(vm.busy ?: "Секунду…", color = T.muted, style = T.text(13))
    }
}

/*
 * Private extension functions that hand each password-recovery event, unchanged, to the matching
 * AuthenticationFlow method.
 */


// Small callbacks used by the password recovery screen: navigation back,
// the heading semantics and the handlers for its input fields.

private fun AuthenticationFlow.passwordRecoveryBack() { back() }

/**
 * Flags the semantics node as a heading so screen readers can jump to it.
 */
private fun SemanticsPropertyReceiver.passwordRecoveryHeading() { heading() }

/**
 * Passes the text through untrimmed and unchecked, like the field handlers below.
 */
private fun AuthenticationFlow.passwordRecoveryEmailChanged(value: String) {
    resetEmail = value
}

private fun AuthenticationFlow.passwordRecoveryPasswordChanged(value: String) {
    resetPassword = value
}

private fun AuthenticationFlow.passwordRecoveryConfirmationChanged(value: String) {
    resetConfirmation = value
}

private fun AuthenticationFlow.passwordRecoverySecondFactorChanged(value: String) {
    resetSecondFactor = value
}
