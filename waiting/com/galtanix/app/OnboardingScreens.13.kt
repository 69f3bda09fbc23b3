package com.galtanix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Roadmap page: a scrollable list of the goal's steps with a footer of actions.
@Composable
private fun RoadmapPage(c: OnboardingController) {
    // Steps with day number 0 (or day 0 when no day number is set) are skipped.
    val rows = objects(c.result, "roadmap").filter { step ->
        if (step.has("day_number") && !step.isNull("day_number")) {
            // day_number takes precedence, so day is ignored whenever day_number is present and
            // non-null; a non-numeric value reads as 0 and drops the step.
            step.optInt("day_number") != 0
        } else {
            // A step with neither field is kept.
            !(step.has("day") && !step.isNull("day") && step.optInt("day") == 0)
        }
    }
    Column(Modifier.fillMaxSize()) {
        // Weight 1 lets this area scroll while the footer stays pinned below.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 22.dp),
        ) {
            InterviewTitle("Этапы на пути к цели")
            Spacer(Modifier.height(14.dp))
            InterviewBody("Так будет выглядеть ваш путь к цели, а Тризор поможет сохранить темп на всём пути.", centered = true)
            Spacer(Modifier.height(30.dp))
            // This row always comes first and is marked last only when no steps survive the
            // filter.
            RoadmapRow(
                title = "Вы здесь",
                subtitle = "Сегодня начинаем",
                active = true,
                last = rows.isEmpty(),
            )
            // Blank parts are dropped before joining, so a step with no estimate and no text gets
            // an empty subtitle.
            rows.forEachIndexed { index, object_ ->
                RoadmapRow(
                    title = text(object_, "title"),
                    subtitle = listOf(
                        estimate(object_.optJSONObject("day_estimate"), roadmap = true),
                        text(object_, "subtitle").ifBlank { text(object_, "description") },
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    active = false,
                    last = index == rows.lastIndex,
                )
            }
        }
        InterviewFooter {
            Primary("Приступить к цели", c.canContinue, onClick = c::roadmapContinue)
            InterviewTextAction("Выбрать другую цель", c.editable, c::roadmapChangeGoal)
        }
    }
}
