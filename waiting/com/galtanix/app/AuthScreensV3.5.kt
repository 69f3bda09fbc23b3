/*
 * Renders the sign-in flow, switching between a credentials form, an email code step and two
 * multi-factor steps by the flow's current phase string. The public screen reads the shared
 * authentication state from the model. It moves keyboard focus whenever validation fails or the
 * phase changes. `AuthInput` is a reusable text field that writes each edit back through `vm.auth`
 * and shows the field's current issue.
 */
package com.galtanix.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
private fun AuthInput(
    field: String, label: String, value: String, icon: ImageVector,
    flow: AuthenticationFlow, vm: AppModel,
    kb: KeyboardOptions,
    onDone: () -> Unit,
    focus: FocusRequester?,
    secret: Boolean = false,
) {
    // Keyed by `field`, so the show/hide state survives recreation and starts hidden again if the
    // same composable slot is reused for another field.
    var visible by rememberSaveable(field) { mutableStateOf(false) }
    val shape = RoundedCornerShape(18.dp)
    // The one error value drives `isError`, the accessibility error semantics and the message row
    // below, so all three always agree.
    val error = flow.error(field)
    // Plain `remember` is enough because focus is lost anyway when the screen is recreated.
    var focused by remember { mutableStateOf(false) }
    val colors = GaltanixTokens.colors
    // Animates the scale between 1 and 1.012 on focus. It is applied through `graphicsLayer`, so
    // the field grows visually without changing the space it takes in the layout.
    val scale by animateFloatAsState(if (focused) 1.012f else 1f, springSpec(0.86f, 420f), label = "$field${Strings.get("auth_896")}")
    Column(Modifier.fillMaxWidth()) {
        // Each keystroke stores the value and then clears that field's issue, so the error
        // disappears as soon as the user edits.
        OutlinedTextField(
            value,
            { vm.auth.input(field, it); vm.auth.clearIssue(field) },
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                .onFocusChanged { focused = it.isFocused }
                .semantics { if (error != null) this.error(error) },
            label = { Text(label) },
            leadingIcon = { Icon(icon, null) },
            trailingIcon = if (secret) {
                {
                    // Shown only for secret fields. Tapping it flips `visible`, which switches the
                    // visual transformation below between masked and plain text.
                    TextButton(
                        { visible = !visible },
                        modifier = Modifier.semantics {
                            // The accessibility description switches with `visible`, so it follows
                            // the current masked or shown state.
                            contentDescription = if (visible) "\u0421\u043a\u0440\u044b\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c" else "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c"
                        },
                    ) {
                        Text(if (visible) Strings.get("auth_904_2") else Strings.get("auth_904_3"), fontWeight = FontWeight.SemiBold)
                    }
                }
            } else null,
            visualTransformation = if (secret && !visible) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = kb,
            keyboardActions = KeyboardActions(onAny = { onDone() }),
            isError = error != null,
            singleLine = true,
            shape = shape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.outlineVariant,
                focusedLabelColor = colors.primary,
                errorBorderColor = colors.error,
                cursorColor = colors.accent, selectionColors = textSelectionColors(),
            ),
        )
        // Indented 16dp so the message lines up with the field's inner text rather than its
        // border.
        if (error != null) Text(error, color = GaltanixTokens.colors.error, modifier = Modifier.padding(start = 16.dp, top = 5.dp))
    }
}

@Composable
fun AuthV3Screen(vm: AppModel) {
    val flow = vm.authentication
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
    // Keyed on `phase`, so focus is requested once on entering `code` or `mfa`. `mfaSetup`
    // receives the requester but is never auto-focused here.
    LaunchedEffect(flow.phase) { if (flow.phase == "code" || flow.phase == "mfa") { withFrameNanos {}; codeFocus.requestFocus() } }
    // Any phase other than the three named ones falls through to the credentials shell. Going back
    // from the code step also clears every issue, not just the code's.
    MotionContent(flow.phase, modifier = Modifier.fillMaxSize()) { phase ->
        when (phase) {
            "code" -> CodeScreenV3(
                flow.code, { vm.auth.input("code", it); vm.auth.clearIssue("code") }, Strings.get("auth_client_confirm_code"),
                flow.error("code"), flow.isLoading,
                { vm.confirmCode() }, { vm.auth.moveTo("credentials"); vm.auth.clearIssue() }, Strings.get("auth_client_back_sign"),
                verificationTarget = flow.emailOrNull ?: flow.identifier, resendCountdownSeconds = flow.resendCountdownSeconds, onResendCode = { vm.resendCode() }, socialFlow = flow.isSocial, focusRequester = codeFocus,
            )
            "mfa" -> MfaVerifyScreenV3(flow, vm, codeFocus)
            "mfaSetup" -> MfaSetupScreenV3(flow, vm, codeFocus)
            else -> ShellAuth(Modifier, vm, focuses)
        }
    }
}
