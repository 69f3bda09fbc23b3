package com.galtanix.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Stateless editor: the caller owns the text, and the placeholder also serves as the accessibility
 * description, so the field stays labelled after text is entered.
 */
@Composable
private fun InterviewEditor(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Focus is tracked locally only so iosSurface can restyle the field when it gains or loses
    // focus.
    var focused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        textStyle = T.text(18).copy(color = T.ink),
        cursorBrush = SolidColor(T.blue),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, autoCorrectEnabled = true),
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .semantics { contentDescription = placeholder }
            .iosSurface(T.card, 20.dp, true, focused)
            .padding(18.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // Placeholder is shown only while the field is empty.
                if (value.isEmpty()) Text(placeholder, color = T.muted, style = T.text(18))
                // decorationBox must call inner() exactly once. Drawing it after the placeholder
                // puts the text and cursor on top.
                inner()
            }
        },
    )
}

@Composable
private fun InterviewTitle(value: String) {
    Text(value, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = T.text(28, FontWeight.Bold))
}

/**
 * Body text is start-aligned unless centered is passed as true.
 */
@Composable
private fun InterviewBody(value: String, centered: Boolean = false) {
    Text(value, modifier = Modifier.fillMaxWidth(), textAlign = if (centered) TextAlign.Center else TextAlign.Start, color = T.muted, style = T.text(16))
}
