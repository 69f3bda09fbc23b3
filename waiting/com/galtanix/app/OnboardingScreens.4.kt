package com.galtanix.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable private fun IntakePage(c: OnboardingController, index: Int) {
    // Out-of-range indices clamp to the first or last field; an empty field list makes coerceIn
    // throw.
    val f = c.fields[index.coerceIn(c.fields.indices)]
    // A field with no stored entry shows as empty text.
    val value = c.raw[f.key].orEmpty()
    // The field takes the remaining height; the footer sits below it as a direct child of the Column.
    Column(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            intakeFieldContent(f, value, c, this)
        }
        InterviewFooter {
            intakeFooterContent(c, index, this)
        }
    }
}
