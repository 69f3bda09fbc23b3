/*
 * Renders one onboarding interview question page and the reusable choice row it is built from.
 * QuestionPage reads progress, answers and custom-answer state from the controller and sends every
 * answer change back through controller methods. Only the visibility of the own-answer editor is
 * held locally. InterviewChoice draws a selectable row whose background animates between two theme
 * colors and whose accessibility role depends on whether several answers may be chosen.
 */
package com.galtanix.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

@Composable
private fun QuestionPage(c: OnboardingController, question: InterviewQuestion) {
    // Keyed on question.id, so moving to another question starts with the editor hidden, while
    // rememberSaveable keeps the flag across recreation.
    var showOwnAnswer by rememberSaveable(question.id) { mutableStateOf(false) }

    // Before calling next, the continue handler re-checks that the controller is still on the
    // questions screen showing this same question, so a late or repeated tap after navigation does
    // nothing.
    OnboardingPage(question.part, "${c.questionNumber}", "${c.questionTotal}", c.progress, "Вопрос", question.title, question.hint, footer = {
        Primary("Продолжить", enabled = c.canContinue, onClick = remember(c, question) {
            { if (c.screen == "questions" && c.question?.id == question.id) c.next() }
        })
    }) {
        // Typed custom text is cut to the question's maximum length before it reaches the
        // controller, and saving also closes the editor.
        InterviewQuestionBody(
            question = question,
            selected = c.answers[question.id],
            customValue = c.customValue(question),
            customInvalid = c.customInvalid[question.id],
            showOwnAnswer = showOwnAnswer,
            onOptionSelected = { option -> c.selectAnswer(question.id, option) },
            onShowOwnAnswer = { showOwnAnswer = true },
            onCustomChanged = { text -> c.updateCustom(question.id, OnboardingPolicy.limit(text, c.customMaximum(question))) },
            onCustomSave = { text ->
                c.saveCustom(question.id, text)
                showOwnAnswer = false
            },
            hideOwnAnswer = { showOwnAnswer = false },
            onCustomInvalidate = { c.invalidateCustom(question.id) }
        )
    }
}

@Composable
fun InterviewChoice(
    text: String,
    chosen: Boolean,
    multiple: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val bg by animateColorAsState(
        if (chosen) T.soft else T.bg,
        UiMotion.spec(),
        label = "question surface"
    )
    Row(
        Modifier.fillMaxWidth()
            .semantics(mergeDescendants = true) {
                role = if (multiple) Role.Checkbox else Role.RadioButton
                // A checkbox exposes on/off toggle state, while a radio button exposes selected
                // instead.
                if (multiple) toggleableState = ToggleableState(chosen) else this.selected = chosen
            }
            .pressable(enabled, onClick)
            .iosSurface(bg, 20.dp)
            .padding(horizontal = 18.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            Modifier.weight(1f),
            style = T.text(18)
        )
        ChoiceIndicator(chosen, multiple, 23.dp)
    }
}
