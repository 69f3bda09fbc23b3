/*
 * Renders the goal detail card from the app model's goalDetail state. Fields of the selected JSON
 * object (chosen) take precedence over the stored goal's plain fields, with fallbacks section by
 * section: title, description, SMART criteria versus metric, and duration estimate versus
 * deadline. A loading bar and a retry button reflect the detail state's loading flag and failure
 * message.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun GoalDetailScreen(vm: AppModel) {
    val detail = vm.goalDetail
    // With no goal set, the screen returns before Page, so nothing is drawn.
    val goal = detail.goal ?: return
    val chosen = detail.chosen
    val color = T.goal(goal.slot)
    Page("Карточка цели", onBack = detail::back) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (goal.frozen) "Приостановлена" else if (goal.achieved) "Цель достигнута" else "Ваша цель",
                modifier = Modifier.weight(1f),
                color = color,
                style = T.text(14, FontWeight.SemiBold),
            )
            // progress is read as a percentage: 45 becomes 0.45 of the ring.
            ProgressRing(goal.progress / 100f, 60.dp, 5.dp, color)
        }
        SelectionContainer {
            Text(chosen?.text("title")?.takeIf { value -> value.isNotBlank() } ?: goal.title, style = T.text(26, FontWeight.Bold))
        }
        chosen?.text("motivation")?.takeIf(String::isNotBlank)?.let {
            Text(it, style = T.text(16, FontWeight.SemiBold).copy(fontStyle = FontStyle.Italic))
        }
        // The goal's own description is used only when chosen has no non-blank description; if
        // neither has one, the expression yields Unit and draws nothing.
        chosen?.text("description")?.takeIf(String::isNotBlank)?.let { SelectionContainer { Text(it, style = T.text(16)) } }
            ?: if (goal.description.isNotBlank()) SelectionContainer { Text(goal.description, style = T.text(16)) } else Unit
        val smart = chosen?.optJSONObject("smart")
        // Only criteria whose text is non-blank are kept, in this fixed order, each paired with
        // its label.
        val criteria = listOf(
            "specific" to "Конкретная", "measurable" to "Измеримая", "achievable" to "Достижимая",
            "relevant" to "Значимая", "time_bound" to "Во времени",
        ).mapNotNull { (key, label) -> smart?.text(key)?.takeIf(String::isNotBlank)?.let { label to it } }
        if (criteria.isNotEmpty()) {
            criteria.forEach { (label, value) ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(label, color = T.muted, style = T.text(13))
                    SelectionContainer { Text(value, style = T.text(16)) }
                }
                HorizontalDivider(color = T.line)
            }
        } else {
            // The plain metric appears only when no SMART criterion was kept.
            if (goal.metric.isNotBlank()) {
                Muted("Критерий достижения")
                SelectionContainer { Text(goal.metric, style = T.text(16)) }
            }
        }
        // Any chosen object takes the estimate branch, even without duration_estimate_days: both
        // bounds are then null, while a missing key inside the object gives 0 from optInt. The
        // deadline shows only when chosen is null.
        chosen?.let { value ->
            val estimate = value.optJSONObject("duration_estimate_days")
            Muted(OnboardingPolicy.estimate(estimate?.optInt("min"), estimate?.optInt("max")))
        } ?: if (goal.deadline.isNotBlank()) Muted("Целевая дата: ${displayDate(goal.deadline)}") else Unit
        if (goal.frozen) Muted("Цель на паузе. Её план и прогресс сохранены.")
        if (detail.loading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = T.blue,
                trackColor = T.soft,
            )
        }
        detail.failure?.let { message ->
            Muted(message)
            TextButton(
                onClick = detail::reload,
                enabled = !detail.loading && vm.busy == null,
            ) {
                Text("Повторить")
            }
        }
    }
}
