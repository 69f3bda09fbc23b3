package com.galtanix.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun ColumnScope.OptionsFooter(
    controller: OnboardingController,
    pagerState: PagerState,
    accentColors: List<Color>,
) {
    // Both actions stay disabled while the pager is scrolling, so neither fires until a page has
    // settled.
    InterviewTextAction(
        label = "Уточнить цель",
        enabled = controller.editable && !pagerState.isScrollInProgress,
        icon = "pencil",
        onClick = { controller.showCorrection = true },
    )
    // Continuing also depends on controller.canContinue, independently of the editable flag that
    // gates correction.
    Primary(
        title = "Продолжить",
        enabled = controller.canContinue && !pagerState.isScrollInProgress,
        tint = accentColors[pagerState.currentPage % accentColors.size],
        action = controller::next,
    )
}

// Non-positive bounds are treated as unknown.
private fun estimate(value: JSONObject?, roadmap: Boolean = false): String =
    OnboardingPolicy.estimate(
        value?.optInt("min")?.takeIf { it > 0 },
        value?.optInt("max")?.takeIf { it > 0 },
        if (roadmap) "Срок уточним по результатам" else "Срок уточним по первым результатам",
    )
@Composable
private fun EstimateBadge(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        style = T.text(14, FontWeight.SemiBold),
        modifier = Modifier
            .iosSurface(T.tint(color, 16), 10.dp, true)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}
