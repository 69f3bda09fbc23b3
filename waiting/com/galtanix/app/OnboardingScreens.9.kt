/*
 * Builds the goal-choice step of the onboarding interview in Compose, driven by the
 * OnboardingController passed in as c. OptionsPage reads c.options. With none, it shows a warning
 * step offering a retry or continuing without the interview. Otherwise it shows one swipeable card
 * per option, a row of page dots and a footer. The pager and the controller stay in step both
 * ways: the start page comes from c.selectedOption, and each settled page goes back through
 * c.selectOption.
 */
package com.galtanix.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fallback for an empty option list: the primary action calls c.retryBootstrap and the secondary
 * calls c.completeWithoutInterview.
 */
@Composable
private fun InterviewUnavailable(c: OnboardingController) {
    WarningStep(
        title = "Чат недоступен",
        message = "Не удалось загрузить вопросы интервью. Проверьте соединение и попробуйте снова.",
        primaryLabel = "Повторить",
        onPrimary = c::retryBootstrap,
        secondaryLabel = "Продолжить без интервью",
        onSecondary = c::completeWithoutInterview,
    )
}

/**
 * Title text is always start-aligned across the full width, whatever the caller's layout.
 */
@Composable
private fun InterviewTitle(value: String) {
    Text(
        value,
        color = T.ink,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Start,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The centered flag only switches the text alignment; colour, size and width stay the same.
 */
@Composable
private fun InterviewBody(value: String, centered: Boolean = false) {
    Text(
        value,
        color = T.muted,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Takes a ColumnScope lambda so callers place their buttons in a centred column spaced 9dp apart,
 * painted on T.bg.
 */
@Composable
private fun InterviewFooter(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(T.bg)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

@Composable
private fun OptionsPage(c: OnboardingController) {
    val options = c.options
    // Returning here means the pager state is never created for an empty list.
    if (options.isEmpty()) {
        InterviewUnavailable(c)
        return
    }
    // The range is never empty here because of the check above, so coerceIn cannot fail. It clamps
    // a stale selection: with 3 options, 7 becomes 2 and -1 becomes 0.
    val initialPage = c.selectedOption.coerceIn(options.indices)
    // pageCount is a lambda, so it reads options.size each time it is asked.
    val pager = rememberPagerState(initialPage = initialPage, pageCount = { options.size })

    // Keep the controller's selection in step with the page the pager settles on.
    LaunchedEffect(pager.settledPage) {
        // settledPage changes only once a swipe comes to rest, so pages passed during a drag are
        // never written. The effect also runs on first composition, writing the clamped start page
        // back to the controller.
        c.selectOption(pager.settledPage)
    }

    // Accent colours are chosen by page position, not by anything in the goal itself.
    val accents = listOf(T.blue, T.green, T.purple, T.yellow, T.red)

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            InterviewTitle("Выберите цель")
            InterviewBody(
                "Выберите ближайшую цель на пути к тому, что вы хотите достичь.",
                centered = true,
            )
        }

        HorizontalPager(
            state = pager,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 24.dp),
            pageSpacing = 16.dp,
            userScrollEnabled = c.editable,
        ) { page ->
            val goal = options[page]
            // Accents repeat every five pages: page 6 gives 6 % 5 = 1, which is T.green.
            val accent = accents[page % accents.size]
            // Clipping comes before the background so the fill takes the rounded shape. The border
            // uses the same 20dp corners and a half-alpha accent.
            Column(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(20.dp))
                    .background(T.surface)
                    .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GoalBadge(accent)
                    // The weighted spacer takes the free width, pushing the chip to the right
                    // edge.
                    Spacer(Modifier.weight(1f))
                    Chip(goal.tag, accent)
                }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        goal.title,
                        color = T.ink,
                        fontSize = 23.sp,
                        lineHeight = 28.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(goal.summary, color = T.muted, fontSize = 14.sp, lineHeight = 20.sp)
                }
                Divider(color = T.line)
                Text(
                    goal.style,
                    color = T.muted,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // One dot per option. Dots follow currentPage rather than settledPage, so the
            // highlight moves during a drag, before the selection is written back.
            options.indices.forEach { index ->
                val color by animateColorAsState(
                    targetValue = if (index == pager.currentPage) T.blue else T.line,
                    animationSpec = UiMotion.spec(),
                    label = "goal indicator",
                )
                // Each dot is 7dp with 4dp padding on each side, taking 15dp of the row.
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .size(7.dp)
                        .background(color, CircleShape),
                )
            }
        }

        InterviewFooter {
            // c.canContinue alone decides whether Continue is enabled; when it is off, the button
            // uses the T.line and T.muted colours.
            Button(
                onClick = { c.nextStep() },
                enabled = c.canContinue,
                colors = ButtonDefaults.buttonColors(
                    containerColor = T.blue,
                    contentColor = T.accentInk,
                    disabledContainerColor = T.line,
                    disabledContentColor = T.muted,
                ),
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                Text("Продолжить", fontWeight = FontWeight.SemiBold)
            }
            // Skipping calls c.completeWithoutInterviewChoice, not the c.completeWithoutInterview
            // used by the fallback screen.
            TextButton(onClick = c::completeWithoutInterviewChoice) {
                Text("Пропустить интервью", color = T.muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Decorative flag icon with a null content description. Size is applied before background and
 * border, so both fill the full 42dp square. The 10dp padding comes last and leaves 22dp for the
 * icon.
 */
@Composable
fun GoalBadge(accent: Color) {
    Icon(
        Icons.Outlined.Flag,
        contentDescription = null,
        tint = accent,
        modifier = Modifier
            .size(42.dp)
            .background(accent.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .border(1.dp, accent.copy(alpha = 0.36f), RoundedCornerShape(12.dp))
            .padding(10.dp),
    )
}
