/*
 * Three full-screen steps share one centred, scrollable layout, StepColumn. StepColumn stacks an
 * icon, a heading, an explanatory line and then the step's own actions. Each screen reads its
 * state from AppModel and passes taps straight back to AppModel methods, so AppModel decides which
 * step comes next. These functions hold no state of their own.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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

// The steps AppModel routes a new account through after registration: the celebration, the
// starter journey (profile first, then the first goal) and the introduction to the plan.

@Composable
fun RegistrationCelebrationScreen(model: AppModel) = Box(Modifier.fillMaxSize()) {
    // The confetti is the Box's first child, so the step column is drawn on top of it and stays
    // tappable.
    CelebrationConfetti(Modifier.fillMaxSize())
    StepColumn("check", "Аккаунт создан!", "Добро пожаловать в Тризор. Осталось пара шагов, и у вас будет план на каждый день.") {
        Primary("Продолжить", onClick = model::finishCelebration)
    }
}

@Composable
fun StarterScreen(model: AppModel) = StepColumn("target", "С чего начнём", "Сначала расскажите о себе, затем поставьте первую цель.") {
    SurfaceCard {
        Text("1. Настроить Тризор под себя", style = T.text(17, FontWeight.SemiBold))
        // After personalization is marked done, a muted label replaces the button, so it cannot be
        // started twice. The second argument to Primary is true only while model.busy is null.
        if (model.starterPersonalizationDone) Muted("Готово") else Primary("Рассказать о себе", model.busy == null, onClick = model::starterProfile)
    }
    SurfaceCard {
        Text("2. Поставить первую цель", style = T.text(17, FontWeight.SemiBold))
        // The goal card depends on two conditions: personalization must be finished and nothing
        // may be busy. This forces the two cards to be completed in order.
        Primary("Поставить цель", model.starterPersonalizationDone && model.busy == null, onClick = model::starterGoal)
    }
}

@Composable
fun PlanIntroScreen(model: AppModel) = StepColumn("calendar", "Ваш план готов", "Каждый день на главной появятся действия к цели. Отмечайте выполненные, а вечером подводите итоги дня — Тризор подстроит план под вас.") {
    // The plan it explains: each goal with today's tasks, as loadHome left them.
    model.goals.forEach { goal ->
        SurfaceCard {
            Text(goal.title, color = T.goal(goal.slot), style = T.text(17, FontWeight.SemiBold))
            // Tasks are matched to a goal by goalId. A goal with no matching task shows only its
            // title, and a task whose goalId matches no goal is not listed.
            model.tasks.filter { it.goalId == goal.id }.forEach { Text(it.title, style = T.text(15)) }
        }
    }
    Primary("Понятно", onClick = model::finishPlanIntroduction)
}

@Composable
private fun StepColumn(icon: String, title: String, body: String, actions: @Composable () -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
    verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // Every step opens with the same 52 dp icon in T.blue, chosen by the string the caller passes.
    IconGlyph(icon, 52.dp, T.blue)
    Text(title, style = T.text(26, FontWeight.Bold), textAlign = TextAlign.Center)
    Text(body, color = T.muted, style = T.text(16), textAlign = TextAlign.Center)
    actions()
}
