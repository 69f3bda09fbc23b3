/*
 * Collects a free-text answer inside a modal bottom sheet. OwnAnswerSheet only hosts the sheet and
 * passes every setting through to OwnAnswerContent, which holds the draft text, focuses the field
 * once it is attached and passes each edit through OnboardingPolicy.limit. The submit button is
 * enabled by OnboardingPolicy.valid, and pressing it clears focus and then hands the trimmed text
 * to onSubmit; closing the sheet without submitting reaches the caller through onDismiss.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnAnswerSheet(
    initialText: String,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
    title: String = "Свой вариант",
    placeholder: String = "Введите свой вариант",
    minimum: Int = 0,
    maximum: Int = 500,
    submitTitle: String = "Готово",
    onEdited: () -> Unit = {},
) {
    // With skipPartiallyExpanded set, the sheet opens straight to its expanded state with no
    // half-height stop in between.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = T.bg) {
        OwnAnswerContent(initialText, onSubmit, title, placeholder, minimum, maximum, submitTitle, onEdited)
    }
}

@Composable
fun OwnAnswerContent(
    initialText: String,
    onSubmit: (String) -> Unit,
    title: String,
    placeholder: String,
    minimum: Int,
    maximum: Int,
    submitTitle: String,
    onEdited: () -> Unit = {},
) {
    // The draft is seeded from initialText only on first composition; remember has no key, so a
    // later change to initialText does not reset what the user typed.
    var text by remember { mutableStateOf(initialText) }
    var focused by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Wait one frame so the field is attached before requesting focus
    LaunchedEffect(Unit) {
        withFrameNanos { }
        focus.requestFocus()
    }
    Column(Modifier.fillMaxWidth().imePadding()) {
        // weight(1f, false) lets the scrolling area shrink to leave room for the button row below
        // without stretching to fill spare height, so the button stays visible when imePadding
        // takes space for the keyboard.
        Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text(title, style = T.text(25, FontWeight.Bold), modifier = Modifier.semantics { heading() })
            BasicTextField(
                text,
                { value -> val limited = OnboardingPolicy.limit(value, maximum); if (limited != text) { onEdited(); text = limited } },
                Modifier.fillMaxWidth().heightIn(min = 170.dp).focusRequester(focus).onFocusChanged { focused = it.isFocused }.semantics { contentDescription = title }.iosSurface(T.card, 18.dp, true, focused).padding(18.dp),
                textStyle = T.text(18).copy(color = T.ink),
                keyboardOptions = KeyboardOptions(KeyboardCapitalization.Sentences, autoCorrectEnabled = true),
                cursorBrush = SolidColor(T.blue),
                decorationBox = { inner -> Box(contentAlignment = Alignment.TopStart) { if (text.isEmpty()) Text(placeholder, color = T.muted, style = T.text(18)); inner() } },
            )
            // With the default minimum of 0, no hint line is shown at all.
            if (minimum > 0) Text(OnboardingPolicy.hint(text, minimum, maximum), color = T.muted, style = T.text(14))
            Spacer(Modifier.height(4.dp))
        }
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.TopStart) {
            // Validity is recomputed from the current untrimmed text on each recomposition, so the
            // button's enabled state follows every edit.
            val valid = OnboardingPolicy.valid(text, minimum, maximum)
            // Focus is cleared before onSubmit runs, and the text is trimmed, so leading and
            // trailing whitespace never reaches the caller.
            Primary(submitTitle, valid) { focusManager.clearFocus(); onSubmit(text.trim()) }
        }
    }
}
