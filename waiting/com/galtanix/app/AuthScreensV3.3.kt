/*
 * Renders a labelled single-line text input for sign-in and sign-up forms, built on BasicTextField
 * with its own decoration box. The caller owns the text through value and onChange, while the
 * composable keeps only local state for focus and password visibility. Flags pick masking, the
 * autofill content type, the keyboard type and the IME action. A non-null issue adds a red
 * outline, a message under the field and extra text for accessibility. When the field gains focus,
 * the whole column is scrolled into view after a short pause.
 */
package com.galtanix.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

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
                    border = true,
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
                        if (value.isEmpty()) Text(placeholder, color = T.gray2, style = T.text(if (singleCode) 25 else 17), modifier = Modifier.align(Alignment.CenterStart))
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
