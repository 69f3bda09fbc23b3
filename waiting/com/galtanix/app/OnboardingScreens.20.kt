package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

// Content of the correction bottom sheet; the editing flag is owned by CorrectionSheet.
@Composable
fun correctionSheetContent(c: OnboardingController, editingState: MutableState<Boolean>) {
    // Delegates to the caller's state, so setting editing below writes back to the flag
    // CorrectionSheet owns.
    var editing by editingState
    if (editing) {
        OwnAnswerContent(
            c.correction,
            {
                // submitCorrection takes no argument, so the text is stored first.
                c.updateCorrection(it)
                c.submitCorrection()
            },
            "Что нужно изменить?",
            "Тризор понял неточно…",
            5,
            c.correctionMaximum,
            "Перейти к вопросам",
        )
    } else {
        Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            Text("Давайте уточним детали", style = T.text(25, FontWeight.Bold))
            // Only the "goals" and "preview" screens get the goal wording; any other screen gets
            // the general text.
            val context = if (c.screen in setOf("goals", "preview")) {
                "Опишите, что хотелось бы изменить в выбранной цели. После этого Тризор задаст несколько дополнительных вопросов, чтобы точнее определить желаемый результат и составить подходящий план его достижения."
            } else {
                "Опишите, что Тризор понял неточно или что хотелось бы изменить. После этого Тризор задаст несколько дополнительных вопросов, чтобы лучше вас понять."
            }
            InterviewBody(context)
            Primary("Внести изменения", c.editable) { editing = true }
            // Hides the sheet without resetting the editing flag.
            InterviewTextAction(
                "Оставить всё как есть",
                c.editable,
                { c.showCorrection = false },
            )
            Spacer(Modifier.height(18.dp))
        }
    }
}

@Composable
private fun InterviewConfirmation(title: String, message: String, primary: String, secondary: String, onPrimary: () -> Unit, onSecondary: () -> Unit, onDismiss: () -> Unit) {
    // Caps the dialog at 85% of the screen height so it always leaves a margin, e.g. 800 dp gives
    // 680 dp; longer content scrolls inside the card.
    val maximumHeight = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
    Dialog(onDismissRequest = onDismiss) {
        SurfaceCard(Modifier.heightIn(max = maximumHeight).verticalScroll(rememberScrollState()), radius = 26.dp, pad = 22.dp, gap = 18.dp) {
            Text(title, style = T.text(22, FontWeight.Bold))
            Primary(primary, true) { onPrimary() }
            InterviewTextAction(secondary, true, onSecondary)
            // The message comes after both actions, keeping them at the top of the scroll.
            InterviewBody(message)
        }
    }
}
