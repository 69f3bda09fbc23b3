package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun SummaryPage(c: OnboardingController) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives this scrolling column the height left over after the footer, so the
        // buttons stay pinned at the bottom. Padding comes after verticalScroll, so it scrolls
        // with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            InterviewTitle("Всё ли верно?")
            // The intro text depends on c.profile, which selects one of two sets of summary
            // topics.
            InterviewBody(
                if (c.profile) "Проверьте, правильно ли Тризор понял ваши интересы, график и предпочтения. Если нужно, поправьте."
                else "Проверьте, правильно ли Тризор понял вашу цель, бэкграунд, условия, сферу и мотив. Если нужно, поправьте.",
                centered = true
            )
            Spacer(Modifier.height(6.dp))
            c.summaryKeys.forEachIndexed { index, (key, label) ->
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Text(label, color = T.muted, style = T.text(14))
                    Text(
                        c.summary.text(key),
                        style = T.text(17, FontWeight.Medium)
                    )
                }
                // A divider goes only between entries, never after the last one. With no keys,
                // lastIndex is -1, so no divider is drawn.
                if (index < c.summaryKeys.lastIndex) {
                    HorizontalDivider(color = T.line.copy(alpha = .55f))
                }
            }
        }
        InterviewFooter {
            // Setting showCorrection is the only thing this button does here; it is disabled
            // unless editable is true.
            InterviewTextAction("Изменить", c.editable, { c.showCorrection = true }, icon = "pencil")
            Primary("Всё верно", c.canContinue, action = c::summaryConfirm)
        }
    }
}
