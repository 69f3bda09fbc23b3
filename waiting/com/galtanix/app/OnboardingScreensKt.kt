package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp

// Picks the interview screen to show for the current page.
@Composable
internal fun InterviewFlowPage(controller: OnboardingController, page: InterviewPage) {
    // Unrecognised screen strings, and a "questions" page whose question is null, both fall back
    // to InterviewUnavailable instead of rendering nothing.
    when (page.screen) {
        "summary" -> SummaryPage(controller)
        "loading" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // While controller.failure is non-null the spinner is suppressed, leaving only the
            // empty centred box.
            if (controller.failure == null) Loading("Открываем вашу анкету")
        }
        "plan_limit" -> PlanLimitedPage(controller)
        "questions" -> page.question?.let { QuestionPage(controller, it) }
            ?: InterviewUnavailable(controller)
        "notice" -> QuestionsNotice(controller)
        "preview" -> RoadmapPage(controller)
        "done" -> CompletionPage(controller)
        "goals" -> OptionsPage(controller)
        "input" -> IntakePage(controller, page.input)
        else -> InterviewUnavailable(controller)
    }
}

/**
 * Shown for the "plan_limit" screen.
 */
@Composable
private fun PlanLimitedPage(controller: OnboardingController) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconGlyph("lock.fill", 40.dp, T.blue)
        Spacer(Modifier.height(16.dp))
        InterviewTitle("Нужна подписка")
        Spacer(Modifier.height(16.dp))
        InterviewBody("Цель уже придумана и сохранится в анкете — она появится, как только откроется место.", centered = true)
        Spacer(Modifier.height(22.dp))
        // This is the page's only action; when canGoBack is false the button is disabled, so
        // nothing here can be pressed.
        Primary("Вернуться", onClick = controller::exit, enabled = controller.canGoBack)
    }
}
