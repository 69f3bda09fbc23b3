/*
 * Drives the onboarding interview from an OnboardingController. The public entry takes the host
 * activity, gets a controller and hands it down, and InterviewFlow reads the controller's fields
 * on each recomposition to pick the header, error box, page body and any overlay dialog. The
 * controller holds all shared state. These composables only read its flags and send taps back to
 * it, through its own methods or through helpers such as previousStep, goBack and closeHelp.
 * Overlays are composed after the main column in the same Box, so they draw on top of it.
 * InterviewProgress and Chevron draw the step bar with its back and next arrows.
 */
package com.galtanix.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun GaltanixOnboardingScreen(app: JSONObject, token: String, refreshSession: (String) -> Unit, viewModel: Any? = null) {
    // The cast throws ClassCastException if the composition's context is not a ComponentActivity.
    val context = LocalContext.current as ComponentActivity
    val controller = rememberOnboarding(context, app, token, refreshSession)
    GaltanixOnboarding(controller)
}

@Composable
fun GaltanixOnboarding(c: OnboardingController) {
    // The navigation-bar and IME insets are applied first, then the Scaffold's content padding,
    // then the fixed side and bottom margins.
    Scaffold(containerColor = T.white) { padding ->
        Box(Modifier.fillMaxSize().navigationBarsPadding().imePadding().background(T.white).padding(padding).padding(start = 18.dp, end = 18.dp, bottom = 12.dp)) { InterviewFlow(c) }
    }
}

@Composable
private fun InterviewFlow(c: OnboardingController) {
    val focusManager = LocalFocusManager.current
    // This value keys both the focus effect and the animated content. When planLimited is set, the
    // screen name is replaced by "plan_limit" whatever c.screen holds. optInt gives 0 when the
    // state has no revision.
    val page = InterviewPage(
        if (c.planLimited) "plan_limit" else c.screen,
        c.inputIndex,
        c.questionIndex,
        c.question,
        c.state.optInt("revision")
    )

    // Drop keyboard focus whenever the shown page changes.
    LaunchedEffect(page.screen, page.input, page.questionIndex, page.revision) {
        // Because revision is a key, a state reload that keeps the same screen and indices still
        // clears focus.
        focusManager.clearFocus()
    }

    Column(
        modifier = Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The progress bar shows only when there are steps and the plan is not limited. Otherwise
        // a lone back button shows, except on loading, done and plan_limit. A limited plan
        // therefore shows no header at all.
        if (!c.planLimited && c.progress.isNotEmpty()) {
            InterviewProgress(
                c.progress,
                c.canGoBack,
                c.canContinue,
                { previousStep(c) },
                c::next
            )
        } else if (page.screen !in setOf("loading", "done", "plan_limit")) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The button can always be tapped. Only its tint follows c.editable, and goBack
                // decides what the tap does.
                RoundIconButton(
                    symbol = "chevron.left",
                    action = { goBack(c) },
                    tint = if (c.editable) T.blue else T.muted
                )
            }
        }

        // While a request is working, null is passed instead of retry.
        c.failure?.let {
            Box(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                ErrorBox(it, if (!c.working) c::retry else null)
            }
        }

        // weight(1f) gives the page body all the height left under the header and error box. The
        // content lambda builds the body from the page it is handed, through pageContent.
        MotionContent(
            page,
            c.forward,
            Modifier.weight(1f).fillMaxWidth()
        ) { pageContent(c, it) }
    }

    if (c.showHelp) {
        HelpSheet(c.field) { closeHelp(c) }
    }
    if (c.showCorrection) {
        CorrectionSheet(c)
    }

    // The text depends on the flow and reward flags. In the profile flow, the token-reward variant
    // is used only when rewardEligible is true and editingProfile is false, so profile=true,
    // rewardEligible=true, editingProfile=true falls to the plain text. In the goal flow,
    // rewardEligible alone picks the reward text.
    if (c.showExit) {
        val exitMessage = if (c.profile) {
            if (c.rewardEligible && !c.editingProfile) "Лучше закончить настройку сейчас: так Тризор сможет точнее подбирать действия под вас, а вы получите 200 токенов! Но продолжить можно и позже."
            else "Лучше закончить настройку сейчас: так Тризор сможет точнее подбирать действия под вас. Но продолжить можно и позже."
        }
        else if (c.rewardEligible) "Лучше поставить первую цель сейчас: так Тризор сможет составить для вас индивидуальный план действий, а вы получите 300 токенов! Но продолжить можно и позже."
        else "Лучше поставить цель сейчас: так Тризор сможет составить для вас индивидуальный план действий. Но продолжить можно и позже."
        // The primary button keeps editing, the secondary one exits, and a backdrop tap cancels
        // the exit.
        InterviewConfirmation(
            if (c.profile) "Выйти из настройки?" else "Выйти из постановки цели?",
            exitMessage,
            if (c.profile) "Продолжить настройку" else "Продолжить постановку цели",
            "Выйти",
            { keepEditing(c) },
            c::exit,
            { cancelExit(c) }
        )
    }

    // Shown before a bundle is submitted. The primary button submits, the secondary one returns to
    // review the answers, and a backdrop tap cancels.
    if (c.showBundleConfirmation) {
        InterviewConfirmation(
            "Всё верно?",
            "После перехода к следующему блоку изменить эти ответы уже не получится. Если нужно, их можно проверить сейчас.",
            "Всё верно, продолжить",
            "Проверить ответы",
            c::submitBundle,
            { reviewAnswers(c) },
            { cancelBundle(c) }
        )
    }

    if (c.showActivation) {
        // The title falls back to an empty string when the result has no goal object or the title
        // lookup gives null.
        val goalTitle = c.result.optJSONObject("goal")?.text("title").orEmpty()
        InterviewConfirmation(
            "Подтвердить выбранную цель?",
            "Ваша цель: «$goalTitle»\n\nПосле подтверждения Тризор составит план достижения этой цели. Изменить её уже не получится, но можно будет удалить и поставить новую.",
            "Подтвердить цель",
            "Ещё подумать",
            c::activate,
            { rethink(c) },
            { cancelActivation(c) }
        )
    }
}

/**
 * Modal card with a title, a message, a filled primary button and a text-style secondary action.
 * It keeps no state of its own and never hides itself, so each callback must clear the caller's
 * flag.
 */
@Composable
private fun InterviewConfirmation(
    title: String,
    message: String,
    primary: String,
    secondary: String,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onDismiss: () -> Unit
) {
    // The card takes its own taps, so only a tap on the backdrop reaches onDismiss; the two
    // buttons handle taps themselves.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = .18f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The empty handler has no indication, so taps on the card show no ripple.
        Column(
            modifier = Modifier.padding(horizontal = 34.dp).clip(RoundedCornerShape(18.dp)).background(T.white).clickable(interactionSource = null, indication = null) {}.padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = T.black, textAlign = TextAlign.Center)
            Spacer(Modifier.height(11.dp))
            Text(message, fontSize = 14.sp, color = T.black)
            Spacer(Modifier.height(24.dp))
            GaltanixButton(text = primary, action = onPrimary)
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onSecondary).padding(13.dp), contentAlignment = Alignment.Center) { Text(secondary, color = T.blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * Every child of the row has weight 1. With four steps, the two chevrons and four segments each
 * take a sixth of the width. Finished steps are blue and the rest use the soft border color.
 */
@Composable
fun InterviewProgress(progress: List<Boolean>, backEnabled: Boolean, nextEnabled: Boolean, backAction: () -> Unit, nextAction: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth().height(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Chevron(Modifier.weight(1f), pointsBack = true, enabled = backEnabled, action = backAction)
            progress.forEach { done ->
                Box(modifier = Modifier.weight(1f).height(6.dp).padding(horizontal = 2.dp).clip(RoundedCornerShape(50)).background(if (done) T.blue else T.softBorder))
            }
            Chevron(Modifier.weight(1f), pointsBack = false, enabled = nextEnabled, action = nextAction)
        }
    }
}

@Composable
private fun Chevron(modifier: Modifier, pointsBack: Boolean, enabled: Boolean, action: () -> Unit) {
    // fillMaxHeight stretches the tap area to the 18dp row height. When disabled, the chevron
    // ignores taps.
    Box(modifier = modifier.fillMaxHeight().clip(RoundedCornerShape(50)).clickable(enabled = enabled, onClick = action), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(width = 9.dp, height = 15.dp)) {
            // In the 9 by 15 dp canvas, the back arrow runs from the top-right corner to the left
            // edge at half height (7.5) and on to the bottom-right, and the forward arrow mirrors
            // it. A disabled arrow is drawn muted at 0.28 alpha.
            drawPath(Path().apply { if (pointsBack) { moveTo(size.width, 0f); lineTo(0f, size.height / 2); lineTo(size.width, size.height) } else { moveTo(0f, 0f); lineTo(size.width, size.height / 2); lineTo(0f, size.height) } }, if (enabled) T.blue else T.muted, style = Stroke(2.2.dp.toPx(), pathEffect = PathEffect.cornerPathEffect(2.dp.toPx())), alpha = if (enabled) 1f else .28f)
        }
    }
}
