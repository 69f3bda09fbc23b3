package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out one interview question with its answer controls; the own-answer sheet opens on top.
@Composable
private fun QuestionPage(c: OnboardingController, question: InterviewQuestion) {
    // A question with no stored answer gets an empty default, so nothing shows as chosen and the
    // custom text is empty.
    val answer = c.answers[question.id] ?: InterviewAnswer()
    // Keyed by question id, so moving to another question starts with the sheet closed instead of
    // carrying the open state over.
    var showOwnAnswer by remember(question.id) { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // Weight 1 gives the scrolling area all height left over, which keeps the footer pinned at
        // the bottom however long the content is.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            InterviewTitle(question.title)
            // The subtitle is skipped when blank or when, after trimming, it equals the title, so
            // the same text never appears twice.
            question.subtitle.takeIf { it.isNotBlank() && it.trim() != question.title.trim() }?.let { InterviewBody(it, true) }
            if (question.multiple) Text("Можно выбрать несколько вариантов", color = T.muted, style = T.text(14))

            Spacer(Modifier.height(2.dp))

            if (question.textOnly) {
                val custom = answer.custom
                InterviewEditor(
                    value = custom,
                    onValueChange = { c.setCustom(question, it) },
                    placeholder = "Ваш ответ…",
                    enabled = c.editable,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp)
                )
            } else {
                for (opt in question.options) {
                    val chosen = opt in answer.selected
                    InterviewChoice(opt, chosen, question.multiple, c.editable) {
                        c.toggleOption(question, opt)
                    }
                }
                InterviewTextAction("Свой вариант", c.editable, { showOwnAnswer = true }, "pencil")
                // The saved own answer is shown only while it is enabled and not blank; tapping it
                // reopens the sheet for editing.
                if (answer.customEnabled && answer.custom.isNotBlank()) {
                    Row(
                        Modifier.fillMaxWidth().pressable(enabled = c.editable) { showOwnAnswer = true }
                            .iosSurface(T.card, 16.dp, true).padding(18.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val custom = answer.custom
                        Text(custom, Modifier.weight(1f), style = T.text(17))
                        IconGlyph("pencil", 20.dp, T.blue)
                    }
                }
            }
        }
        InterviewFooter {
            Button(onClick = { c.next(question) }, modifier = Modifier.fillMaxWidth()) {
                Text("Далее")
            }
        }
    }

    if (showOwnAnswer) {
        val custom = answer.custom
        val customMax = c.customMaximum(question)
        OwnAnswerSheet(
            title = custom,
            onDismiss = { showOwnAnswer = false },
            onValueChange = {
                c.setCustom(question, it)
                showOwnAnswer = false
            },
            maximum = customMax,
            onSubmit = { c.submitCustom(question) }
        )
    }
}
