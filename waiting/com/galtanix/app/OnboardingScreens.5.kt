package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun BoxWithConstraintsScope.IntakeFieldContent(
    field: IntakeField,
    value: String,
    controller: OnboardingController
) {
    // The editor gets whatever height is left after about 245dp of surrounding content, clamped to
    // 210–480dp. At a maxHeight of 800dp it is capped at 480dp; at 400dp it would be 155dp and is
    // raised to 210dp.
    val editorHeight = (maxHeight - 245.dp).coerceIn(210.dp, 480.dp)
    // Scrolling lets the column overflow on short screens, where the 210dp minimum can push the
    // hint and help row below the visible area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        InterviewTitle(field.title)
        Spacer(Modifier.height(14.dp))
        InterviewBody(field.subtitle, centered = true)
        Spacer(Modifier.height(24.dp))
        InterviewEditor(
            value = value,
            onChange = { newValue -> controller.updateInput(field.key, newValue) },
            placeholder = field.placeholder,
            enabled = controller.editable,
            modifier = Modifier
                .fillMaxWidth()
                .height(editorHeight)
        )
        Spacer(Modifier.height(16.dp))
        val hint = OnboardingPolicy.hint(value, field.minimum, field.maximum)
        // Only going over the maximum turns the hint red. Text still below the minimum stays
        // muted.
        Text(
            hint,
            color = if (OnboardingPolicy.length(value) > field.maximum) T.red else T.muted,
            textAlign = TextAlign.Center,
            style = T.text(14)
        )
        Spacer(Modifier.height(16.dp))
        // While the controller is not editable, the help row ignores taps.
        Row(
            modifier = Modifier
                .pressable(controller.editable) { controller.showHelp = true }
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconGlyph("questionmark.circle.fill", 18.dp, T.muted)
            Text("Не знаю что написать", style = T.text(16, FontWeight.SemiBold))
        }
    }
}

@Composable
private fun ColumnScope.InterviewFooterContent(controller: OnboardingController, index: Int) {
    val canContinue = controller.canContinue
    Primary("Продолжить", canContinue) {
        // Only advance if this page is still the current input step.
        if (controller.screen == "input" && controller.inputIndex == index) controller.next()
    }
}
