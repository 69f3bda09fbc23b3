/*
 * Renders one labelled, single-line input for the auth forms, with an inline validation message,
 * focus-driven styling, an optional password reveal toggle and autofill hints. The caller owns the
 * text: the value comes in and every edit goes back out through onValueChange. The component
 * itself keeps only focus and reveal state, plus a requester that scrolls the field into view.
 * Each recomposition re-runs authFormIssue on the current value, so the label colour, message,
 * cursor and underline all follow the latest text without extra state.
 */
package com.galtanix.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The flags choose the field's variant. singleCode enlarges the text and centres a six-digit
 * placeholder. username uses its own hint and turns a plain Text keyboard into Email. password
 * adds masking and a reveal button. The IME action is Done only when onDone is given, otherwise
 * Next.
 */
@OptIn(ExperimentalFoundationApi::class)
@Suppress("FunctionName", "LocalVariableName", "UNCHECKED_CAST", "UNUSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER")
@Composable
private fun AuthInput(label: String, value: String, onValueChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text, password: Boolean = false, enabled: Boolean = true, username: Boolean = false, newPassword: Boolean = false, singleCode: Boolean = false, onNext: (() -> Unit)? = null, onDone: (() -> Unit)? = null, shake: Boolean = false) {
    // Mirrors the text field's focus and is written only from onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    // Starts false, so a password field is masked until the toggle is pressed.
    var visible by remember { mutableStateOf(false) }
    // Attached to the whole Column, so bringing it into view scrolls the label, field and
    // underline together, not just the text.
    val bring = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // singleCode is checked first, so a field with both singleCode and username shows the digit
    // placeholder.
    val placeholder = if (singleCode) "000000" else if (username) "E-mail или имя пользователя" else label
    // Username fields are validated under the key "username" rather than their label. A null
    // result means no problem; any other string is shown as the message and reported as a
    // semantics error.
    val issue = DataServices.authFormIssue(if (username) "username" else label, value)
    // An error keeps the label highlighted even while the field is unfocused.
    val highlighted = focused || issue != null
    Column(
        modifier = Modifier.bringIntoViewRequester(bring),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(modifier = Modifier, verticalAlignment = Alignment.Bottom) {
            Text(label, modifier = Modifier.weight(1f), color = if (highlighted) T.ink else T.muted, style = T.mono)
            if (issue != null) {
                Text(issue, color = T.ink, style = T.text(10, AppFont.Medium), textAlign = TextAlign.Right)
            }
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            textStyle = if (singleCode) T.text(25) else T.text(17),
            cursorBrush = SolidColor(if (issue != null) T.muted else T.ink),
            visualTransformation = if (password && !visible) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (username && keyboard == KeyboardType.Text) KeyboardType.Email else keyboard, autoCorrectEnabled = false, imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }, onNext = onNext?.let { next -> { next() } }),
            modifier = Modifier.fillMaxWidth().onFocusChanged {
                // The focus flag is updated on every focus change, so losing focus also dims the
                // label and underline.
                focused = it.isFocused
                // Scroll the field into view once it gains focus.
                if (it.isFocused) {
                    // bringIntoView suspends, so it runs in the remembered scope. Each new gain of
                    // focus scrolls again.
                    scope.launch { bring.bringIntoView() }
                }
            }.semantics(mergeDescendants = false) { contentDescription = if (username) "E-mail или имя пользователя" else label; if (issue != null) { error(issue) }; if (password) { contentType = if (newPassword) { ContentType.NewPassword } else { ContentType.Password } } else if (username) { contentType = ContentType.Username } else if (keyboard == KeyboardType.Email) { contentType = ContentType.EmailAddress } },
            decorationBox = { inner ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = if (singleCode) Alignment.Center else Alignment.CenterStart,
                    ) {
                        // The placeholder is drawn beneath inner() in the same Box, so the real
                        // text and cursor sit on top of it. It vanishes as soon as value has one
                        // character.
                        if (value.isEmpty()) {
                            Text(placeholder, color = T.muted, style = T.text(if (singleCode) 25 else 17))
                        }
                        inner()
                    }
                    // Toggle that shows or hides the password.
                    if (password) {
                        // Tapping flips visible, which recomposes the field with
                        // VisualTransformation.None. The icon and spoken description switch along
                        // with it.
                        Box(
                            modifier = Modifier.size(32.dp)
                                .pressable(enabled) { visible = !visible }
                                .semantics { contentDescription = if (visible) "Скрыть пароль" else "Показать пароль" },
                            contentAlignment = Alignment.Center,
                        ) {
                            IconGlyph(if (visible) "eye.slash" else "eye", 20.dp, T.muted)
                        }
                    }
                }
            },
        )
        // The underline uses ink when there is an issue or focus, otherwise linen. An error shows
        // as ink whether or not the field is focused.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(if (issue != null) T.ink else if (focused) T.ink else T.linen))
    }
}
