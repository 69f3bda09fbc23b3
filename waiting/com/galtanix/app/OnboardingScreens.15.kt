package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CompletionPage(c: OnboardingController) {
    // Only a positive reward counts. Zero or negative hides the confetti and the reward card and
    // changes the button label.
    val awarded = c.reward > 0
    // Branches are checked in order, so the combined profile-and-awarded case must come before the
    // plain profile case.
    val title = when {
        c.profile && awarded -> "Тризор познакомился с вами!"
        c.profile -> "Настройка обновлена"
        awarded -> "Ваша первая цель поставлена!"
        else -> "Цель поставлена"
    }
    val subtitle = when {
        c.profile -> "Теперь ежедневные планы будут учитывать ваши интересы, график и предпочтения."
        awarded -> "Тризор уже подготовил индивидуальный план, с которого начнётся путь к её достижению"
        // Falls back to a generic line when the goal has no title
        else -> (c.result.optJSONObject("goal")?.let { text(it, "title") } ?: "").ifBlank { "Ваш план готов" }
    }
    // Children of a Box draw in order, so the confetti comes first and lies beneath the content
    // column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (awarded) {
            CelebrationConfetti(Modifier.fillMaxSize())
        }
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) lets the scrolling body take only the height left over, so the footer
            // stays at the bottom. Padding after verticalScroll scrolls along with the content.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 42.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(Modifier.size(90.dp).iosSurface(T.blue, 45.dp, false, false, true), contentAlignment = Alignment.Center) {
                    IconGlyph("check", 45.dp, Color.White)
                }
                if (awarded) {
                    SurfaceCard(background = T.soft, radius = 22.dp) {
                        // bonusReward only matters once awarded. It switches both the colour and
                        // the caption.
                        Text("+${c.reward}", color = if (c.bonusReward) T.gold else T.blue, fontSize = 34.sp, fontWeight = FontWeight.Black)
                        Text(if (c.bonusReward) "Вы выполнили квест «Первая цель»" else "Кристаллики начислены вам на счёт", color = T.muted, fontSize = 13.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    }
                }
                InterviewTitle(title)
                InterviewBody(subtitle, centered = true)
            }
            InterviewFooter {
                PrimaryText(if (awarded) "Завершить" else "Открыть план") { c.finish(awarded) }
            }
        }
    }
}
