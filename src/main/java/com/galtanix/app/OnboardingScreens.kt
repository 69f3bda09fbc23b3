/*
 * Renders a multi-step interview for profile setup and goal setting, driven entirely by an
 * OnboardingController. InterviewFlow reads the controller's screen, indexes, current question and
 * state revision into an InterviewPage, and MotionContent hands that page to InterviewFlowPage,
 * which picks one page composable for each screen string. Pages read controller data such as
 * fields, raw, answers, options, result and summary, and report taps and edits back through
 * controller methods like next, updateInput, selectAnswer, selectOption and submitCorrection.
 * Dialogs and bottom sheets appear while show flags on the controller are true, and closing them
 * sets the flags back to false. Buttons are gated by canContinue, canGoBack and editable, so the
 * controller's state decides what the user can press.
 */
package com.galtanix.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONObject

// Composables that host the interview flow for the profile and onboarding screens.

@Composable
fun ProfileOnboardingScreen(vm: AppModel) = InterviewFlow(vm.onboarding)

/**
 * Builds the same InterviewFlow from vm.onboarding as ProfileOnboardingScreen, so both entry
 * points drive the same controller property and differ only in where they are called.
 */
@Composable
fun OnboardingScreen(vm: AppModel) = InterviewFlow(vm.onboarding)

/**
 * Lays out the header, the failure box and the animated page. It then draws any dialogs or sheets
 * whose controller flags are set. Controller state is read directly here and in every page, so a
 * change to any observed field recomposes the flow.
 */
@Composable
private fun InterviewFlow(c: OnboardingController) {
    val focusManager = LocalFocusManager.current
    // While planLimited is true, the screen string is replaced by "plan_limit" whatever c.screen
    // says, so routing goes to PlanLimitedPage and the header is hidden. A state without
    // "revision" gives 0 through optInt.
    val page = InterviewPage(
        if (c.planLimited) "plan_limit" else c.screen,
        c.inputIndex,
        c.questionIndex,
        c.question,
        c.state.optInt("revision")
    )

    // Drop keyboard focus whenever the shown page changes.
    LaunchedEffect(page.screen, page.input, page.questionIndex, page.revision) {
        // The effect is keyed on the input index, the question index and the revision as well as
        // the screen. Moving between two inputs or questions on the same screen, or getting a new
        // revision of one question, therefore also dismisses the keyboard focus.
        focusManager.clearFocus()
    }

    // imePadding on the whole column lifts the footers of every page above the keyboard.
    // MotionContent takes the height left after the header and the error box.
    Column(
        modifier = Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Choosing the header: the progress bar shows when there is progress and the plan is not
        // limited. Otherwise a lone back button shows, except on "loading", "done" and
        // "plan_limit", which get no header at all.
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
                // The button's colour turns muted when the controller is not editable; the tap
                // always goes through goBack to c.back.
                RoundIconButton(
                    "chevron.left",
                    { goBack(c) },
                    color = if (c.editable) T.blue else T.muted
                )
            }
        }

        // A failure is shown above the page content. Retry is offered only while no request is
        // running; during one, ErrorBox gets a null action.
        c.failure?.let {
            Box(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                ErrorBox(it, if (!c.working) c::retry else null)
            }
        }

        // The content lambda receives a page value from MotionContent and routes on that value's
        // screen, input and question. A page that is animating out keeps rendering the snapshot it
        // was given.
        MotionContent(
            page,
            c.forward,
            Modifier.weight(1f).fillMaxWidth()
        ) { InterviewFlowPage(c, it) }
    }

    // The sheets and dialogs below are composed after the Column, each under its own flag, so
    // every flag that is true draws its own overlay.
    if (c.showHelp) {
        HelpSheet(c.field) { closeHelp(c) }
    }
    if (c.showCorrection) {
        CorrectionSheet(c)
    }

    if (c.showExit) {
        // Four texts: profile or goal mode, crossed with reward eligibility. In profile mode the
        // reward text is also dropped while editingProfile is true. For example, profile=true,
        // rewardEligible=true, editingProfile=true gives the second profile text, which has no
        // token reward.
        val exitMessage = if (c.profile) {
            if (c.rewardEligible && !c.editingProfile) "Лучше закончить настройку сейчас: так Тризор сможет точнее подбирать действия под вас, а вы получите 200 токенов! Но продолжить можно и позже."
            else "Лучше закончить настройку сейчас: так Тризор сможет точнее подбирать действия под вас. Но продолжить можно и позже."
        }
        else if (c.rewardEligible) "Лучше поставить первую цель сейчас: так Тризор сможет составить для вас индивидуальный план действий, а вы получите 300 токенов! Но продолжить можно и позже."
        else "Лучше поставить цель сейчас: так Тризор сможет составить для вас индивидуальный план действий. Но продолжить можно и позже."
        // Only the secondary button leaves the flow, through c.exit. The primary button and a
        // dismissal both just clear showExit.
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

    if (c.showBundleConfirmation) {
        // The primary button submits the current bundle of answers. "Check answers" and dismissing
        // only close the dialog, leaving the user on the page to review.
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
        // Takes the title from the "goal" object in result, or an empty string when result has no
        // such object, so the dialog still opens with empty quotes.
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

// What the flow's header, dialogs and sheets do when they are closed or stepped back.
private fun previousStep(c: OnboardingController) { c.back() }
private fun goBack(c: OnboardingController) { c.back() }
private fun closeHelp(c: OnboardingController) { c.showHelp = false }
/**
 * keepEditing and cancelExit both just clear showExit; leaving happens only through c.exit.
 */
private fun keepEditing(c: OnboardingController) { c.showExit = false }
private fun cancelExit(c: OnboardingController) { c.showExit = false }
private fun reviewAnswers(c: OnboardingController) { c.showBundleConfirmation = false }
private fun cancelBundle(c: OnboardingController) { c.showBundleConfirmation = false }
private fun rethink(c: OnboardingController) { c.showActivation = false }
private fun cancelActivation(c: OnboardingController) { c.showActivation = false }

/**
 * Every progress entry becomes an equal-weight segment, and each chevron also takes one weight.
 * With 8 entries the row has 10 equal slots, and each chevron gets a tenth of the width. An entry
 * shows blue when its flag is true and the line colour otherwise.
 */
@Composable
fun InterviewProgress(progress: List<Boolean>, backEnabled: Boolean, nextEnabled: Boolean, backAction: () -> Unit, nextAction: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth().height(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back chevron is enabled only when the controller allows going back; the forward
            // chevron on the right mirrors canContinue.
            Chevron(Modifier.weight(1f), pointsBack = true, enabled = backEnabled, action = backAction)
            progress.forEach { done ->
                Box(modifier = Modifier.weight(1f).height(6.dp).padding(horizontal = 2.dp).clip(RoundedCornerShape(50)).background(if (done) T.blue else T.line))
            }
            Chevron(Modifier.weight(1f), pointsBack = false, enabled = nextEnabled, action = nextAction)
        }
    }
}

@Composable
private fun Chevron(modifier: Modifier, pointsBack: Boolean, enabled: Boolean, action: () -> Unit) {
    Box(modifier = modifier.fillMaxHeight().clip(RoundedCornerShape(50)).clickable(enabled = enabled, onClick = action), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(width = 9.dp, height = 15.dp)) {
            // A back chevron runs from top-right to middle-left to bottom-right; a forward chevron
            // mirrors it from the left edge. The corner path effect rounds the tip.
            drawPath(Path().apply { if (pointsBack) { moveTo(size.width, 0f); lineTo(0f, size.height / 2); lineTo(size.width, size.height) } else { moveTo(0f, 0f); lineTo(size.width, size.height / 2); lineTo(0f, size.height) } }, if (enabled) T.blue else T.muted, style = Stroke(2.2.dp.toPx(), pathEffect = PathEffect.cornerPathEffect(2.dp.toPx())), alpha = if (enabled) 1f else .28f)
        }
    }
}

/**
 * The page index is clamped into the field list, so an index from an outgoing snapshot still picks
 * a real field. fields must be non-empty, because coerceIn throws on an empty range.
 */
@Composable private fun IntakePage(c: OnboardingController, index: Int) {
    val f = c.fields[index.coerceIn(c.fields.indices)]
    // Text for a field is kept in the controller's raw map under the field key; a key with no
    // entry shows as an empty editor.
    val value = c.raw[f.key].orEmpty()
    // The field takes the remaining height; the footer sits below it as a direct child of the Column.
    Column(Modifier.fillMaxSize()) {
        // BoxWithConstraints gives IntakeFieldContent the height it has available, which it uses
        // to size the editor.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            IntakeFieldContent(f, value, c)
        }
        InterviewFooter {
            InterviewFooterContent(c, index)
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.IntakeFieldContent(
    field: IntakeField,
    value: String,
    controller: OnboardingController
) {
    // The editor gets the available height minus 245 dp, clamped to 210–480 dp. With 600 dp
    // available it is 355 dp; with 400 dp it is 210 dp, the minimum; with 900 dp it is 480 dp, the
    // maximum.
    val editorHeight = (maxHeight - 245.dp).coerceIn(210.dp, 480.dp)
    // Scrolling keeps the content reachable when the 210 dp minimum plus the texts are taller than
    // the space on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        InterviewTitle(field.title)
        Spacer(Modifier.height(14.dp))
        InterviewBody(field.subtitle, centered = true)
        Spacer(Modifier.height(24.dp))
        // The editor is controlled: each keystroke goes to updateInput, and the text shown comes
        // back through c.raw on recomposition, so the controller owns the value.
        InterviewEditor(
            value = value,
            onChange = { newValue -> controller.updateInput(field.key, newValue) },
            placeholder = field.placeholder,
            enabled = controller.editable,
            modifier = Modifier
                .fillMaxWidth()
                .height(editorHeight)
        )
        Spacer(Modifier.height(16.dp))
        // The hint and its colour both use OnboardingPolicy.length rather than String.length. The
        // text turns red only once that length exceeds the field's maximum.
        val hint = OnboardingPolicy.hint(value, field.minimum, field.maximum)
        Text(
            hint,
            color = if (OnboardingPolicy.length(value) > field.maximum) T.red else T.muted,
            textAlign = TextAlign.Center,
            style = T.text(14)
        )
        Spacer(Modifier.height(16.dp))
        // The help row opens HelpSheet by setting showHelp; while the controller is not editable
        // the row ignores taps.
        Row(
            modifier = Modifier
                .pressable(controller.editable) { controller.showHelp = true }
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconGlyph("questionmark.circle.fill", 18.dp, T.muted)
            Text("Не знаю что написать", style = T.text(16, FontWeight.SemiBold))
        }
    }
}

@Composable
private fun ColumnScope.InterviewFooterContent(controller: OnboardingController, index: Int) {
    val canContinue = controller.canContinue
    // A tap advances only if the controller is still on the "input" screen at this page's index. A
    // page still drawn after the flow has moved on, such as during a transition, cannot call next
    // a second time.
    Primary("Продолжить", canContinue) {
        // Only advance if this page is still the current input step.
        if (controller.screen == "input" && controller.inputIndex == index) controller.next()
    }
}

@Composable
private fun QuestionsNotice(controller: OnboardingController) {
    // The question count range falls back to 5 and 15 when the state lacks min_questions or
    // max_questions. With 3 and 10 the range reads "от 3 до 10".
    val range = "от ${controller.state.optInt("min_questions", 5)} до ${controller.state.optInt("max_questions", 15)}"
    Column(modifier = Modifier.fillMaxSize()) {
        // Scrollable notice content above the fixed footer
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IconGlyph("sparkles", 56.dp, T.blue)
            Spacer(Modifier.height(8.dp))
            InterviewTitle("Теперь немного\nуточнений")
            InterviewBody(
                if (controller.profile) {
                    "Впереди " + range + " вопросов. Их количество зависит от Ваших ответов, а сами вопросы помогут Тризору точнее подобрать ежедневный план под Вас."
                } else {
                    "Впереди " + range + " вопросов. Их количество зависит от Ваших ответов, а сами вопросы помогут Тризору лучше понять вашу цель и составить наиболее подходящий план её достижения."
                },
                centered = true,
            )
            SurfaceCard(padding = 20.dp) {
            }
        }
        InterviewFooter {
            // Continue is gated by canContinue and the review action by editable. Both click
            // handlers are built from the controller by the Ref helpers.
            Primary("Всё верно, продолжить", controller.canContinue, onClick = QuestionsNoticeNextRef(controller))
            InterviewTextAction("Проверить ответы", controller.editable, QuestionsNoticeReviewInputsRef(controller))
        }
    }
}

// Lays out one interview question with its answer controls; the own-answer sheet opens on top.
@Composable
private fun QuestionPage(c: OnboardingController, question: InterviewQuestion) {
    // A question without a stored answer is shown with a fresh InterviewAnswer, so nothing is
    // selected and the custom text is empty.
    val answer = c.answers[question.id] ?: InterviewAnswer()
    // The sheet flag is remembered per question id, so moving to another question starts with the
    // sheet closed.
    var showOwnAnswer by remember(question.id) { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            InterviewTitle(question.title)
            // The subtitle is shown only when it is non-blank and differs from the title after
            // trimming. A title "Why?" with subtitle " Why? " shows no subtitle.
            question.subtitle.takeIf { it.isNotBlank() && it.trim() != question.title.trim() }?.let { InterviewBody(it, true) }
            if (question.multiple) Text("Можно выбрать несколько вариантов", color = T.muted, style = T.text(14))

            Spacer(Modifier.height(2.dp))

            // Text-only questions get a free-form editor bound to the custom answer; all other
            // questions list their options, plus an entry for the user's own answer.
            if (question.textOnly) {
                val custom = answer.custom
                InterviewEditor(
                    value = custom,
                    onChange = { c.updateCustom(question.id, it) },
                    placeholder = "Ваш ответ…",
                    enabled = c.editable,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp)
                )
            } else {
                for (opt in question.options) {
                    // An option counts as chosen when its exact string is in answer.selected; each
                    // tap passes that same string to selectAnswer.
                    val chosen = opt in answer.selected
                    InterviewChoice(opt, chosen, question.multiple, c.editable) {
                        c.selectAnswer(question.id, opt)
                    }
                }
                InterviewTextAction("Свой вариант", c.editable, { showOwnAnswer = true }, "pencil")
                // The saved own answer is shown as a card only when it is enabled and non-blank.
                // Tapping the card reopens the sheet to edit it.
                if (answer.customEnabled && answer.custom.isNotBlank()) {
                    Row(
                        Modifier.fillMaxWidth().pressable(enabled = c.editable) { showOwnAnswer = true }
                            .iosSurface(T.card, 16.dp, true).padding(18.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val custom = answer.custom
                        Text(custom, Modifier.weight(1f), style = T.text(17))
                        IconGlyph("pencil", 20.dp, T.blue)
                    }
                }
            }
        }
        InterviewFooter {
            Primary("Далее", c.canContinue, onClick = c::next)
        }
    }

    // The own-answer sheet opens above the page and starts from the stored custom text. Its length
    // limit comes from customMaximum for this question.
    if (showOwnAnswer) {
        val custom = answer.custom
        val customMax = c.customMaximum(question)
        // Submitting saves the text and then closes the sheet. Each edit inside the sheet calls
        // invalidateCustom for this question id.
        OwnAnswerSheet(
            initialText = custom,
            onDismiss = { showOwnAnswer = false },
            onSubmit = {
                c.saveCustom(question.id, it)
                showOwnAnswer = false
            },
            maximum = customMax,
            onEdited = { c.invalidateCustom(question.id) }
        )
    }
}

@Composable
private fun SummaryPage(c: OnboardingController) {
    Column(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            InterviewTitle("Всё ли верно?")
            InterviewBody(
                if (c.profile) "Проверьте, правильно ли Тризор понял ваши интересы, график и предпочтения. Если нужно, поправьте."
                else "Проверьте, правильно ли Тризор понял вашу цель, бэкграунд, условия, сферу и мотив. Если нужно, поправьте.",
                centered = true
            )
            Spacer(Modifier.height(6.dp))
            // Each summary entry pairs a key in c.summary with a label. A divider follows every
            // entry but the last, so three entries get two dividers.
            c.summaryKeys.forEachIndexed { index, (key, label) ->
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Text(label, color = T.muted, style = T.text(14))
                    Text(
                        c.summary.text(key),
                        style = T.text(17, FontWeight.Medium)
                    )
                }
                if (index < c.summaryKeys.lastIndex) {
                    HorizontalDivider(color = T.line.copy(alpha = .55f))
                }
            }
        }
        InterviewFooter {
            // Change opens the correction sheet. Confirming is gated by canContinue and handled
            // through SummaryPageNextRef.
            InterviewTextAction("Изменить", c.editable, { c.showCorrection = true }, icon = "pencil")
            Primary("Всё верно", c.canContinue, onClick = SummaryPageNextRef(c))
        }
    }
}

@Composable
private fun OptionsPage(c: OnboardingController) {
    val options = c.options
    // With no options the page shows the unavailable view and returns before creating a pager, so
    // the pager never gets a page count of zero.
    if (options.isEmpty()) {
        InterviewUnavailable(c)
        return
    }
    // The stored selection is clamped into the option indexes so the pager starts on a valid page.
    // A selection of 7 with 3 options starts on page 2.
    val initialPage = c.selectedOption.coerceIn(options.indices)
    // The page count is read through a lambda from the current options list.
    val pager = rememberPagerState(initialPage = initialPage, pageCount = { options.size })

    // Keep the controller's selection in step with the page the pager settles on.
    LaunchedEffect(pager.settledPage) {
        // Keyed on settledPage, the effect reports a page only once a swipe has come to rest, so
        // pages passed during a fling are never selected. It also runs once at start with the
        // initial page.
        c.selectOption(pager.settledPage)
    }

    // Option cards take their accent by index modulo this list, so the sixth option, index 5,
    // wraps back to blue.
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

        // Swiping is turned off while the controller is not editable, so the selection cannot
        // change during a request.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 24.dp),
            pageSpacing = 16.dp,
            userScrollEnabled = c.editable,
        ) { page ->
            optionsPagePage(options, accents, page)
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // One dot per option. The dot for currentPage is blue and the rest use the line
            // colour; currentPage updates mid-swipe, so the dots move before the selection
            // settles.
            options.indices.forEach { index ->
                val color by animateColorAsState(
                    targetValue = if (index == pager.currentPage) T.blue else T.line,
                    animationSpec = UiMotion.spec(),
                    label = "goal indicator",
                )
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .size(7.dp)
                        .background(color, CircleShape),
                )
            }
        }

        InterviewFooter {
            OptionsFooter(c, pager, accents)
        }
    }
}

// One pager page of the options page: a scrollable column holding a single tinted card
// for the option at this index, coloured by cycling through the accent colours.
@Composable
private fun PagerScope.optionsPagePage(
    options: List<JSONObject>,
    colors: List<Color>,
    index: Int
) {
    val option = options[index]
    // The modulo wraps the accent list, so any number of options gets a colour.
    val accent = colors[index % colors.size]

    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SurfaceCard(
            color = T.tint(accent, 8),
            cornerRadius = 20.dp,
            padding = 22.dp,
            gap = 14.dp
        ) {
            OptionContent(option, accent)
        }
    }
}

// Page count for the options pager.
private fun optionsPageCount(options: List<JSONObject>): Int {
    return options.size
}

// Body of one option card: the duration and difficulty badges, title, motivation, description,
// SMART goal rows and starter tasks.
@Composable
private fun ColumnScope.OptionContent(option: JSONObject, accent: Color) {
    // A duration badge is always shown, using estimate's fallback text when the bounds are
    // missing; a difficulty badge appears only when non-blank.
    EstimateBadge(estimate(option.optJSONObject("duration_estimate_days")), accent)
    if (option.text("difficulty").isNotBlank()) EstimateBadge(option.text("difficulty"), accent)
    Text(option.text("title"), style = T.text(24, FontWeight.Bold))
    if (option.text("motivation").isNotBlank()) {
        // IntrinsicSize.Min makes the row as tall as its text, so the 4 dp accent bar filling that
        // height matches the quote.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).iosSurface(T.tint(accent, 16), 12.dp, true).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(accent, CircleShape))
            Text(option.text("motivation"), style = T.text(16, FontWeight.SemiBold).copy(fontStyle = FontStyle.Italic))
        }
    }
    if (option.text("description").isNotBlank()) Text(option.text("description"), style = T.text(15), color = T.muted)
    option.optJSONObject("smart")?.let { smart ->
        HorizontalDivider(color = accent.copy(alpha = .15f))
        // The five SMART keys are shown in a fixed order. Each gets a row only when its value is
        // non-blank, so a "smart" object holding just "specific" gives one row under the divider.
        listOf(Triple("S", "specific", "Конкретная"), Triple("M", "measurable", "Измеримая"), Triple("A", "achievable", "Достижимая"), Triple("R", "relevant", "Значимая"), Triple("T", "time_bound", "Во времени")).forEach { (short, key, label) ->
            val value = smart.text(key)
            if (value.isNotBlank()) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The letter is drawn in T.ink on a T.yellow accent and in white on every other
                // accent.
                Box(Modifier.size(26.dp).background(accent, CircleShape), contentAlignment = Alignment.Center) { Text(short, style = T.text(14, FontWeight.Bold), color = if (accent == T.yellow) T.ink else Color.White) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(label.uppercase(), style = T.text(12, FontWeight.SemiBold), color = T.muted); Text(value, style = T.text(15, FontWeight.Medium)) }
            }
        }
    }
    (option.strings("starter_tasks").ifEmpty { option.strings("key_points") }).takeIf { it.isNotEmpty() }?.let { tasks ->
        HorizontalDivider(color = accent.copy(alpha = .15f))
        // Tasks come from "starter_tasks", or from "key_points" when that list is empty. This
        // heading and the divider above it appear only when the chosen list has entries.
        Text("С ЧЕГО НАЧНЁМ", style = T.text(13, FontWeight.SemiBold), color = T.muted)
        tasks.forEach { task -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Text("•", color = accent); Text(task, modifier = Modifier.weight(1f), style = T.text(15)) } }
    }
}

@Composable
private fun ColumnScope.OptionsFooter(
    controller: OnboardingController,
    pagerState: PagerState,
    accentColors: List<Color>,
) {
    // Both footer actions are disabled while the pager is scrolling. They act only once a page has
    // settled and selectOption has caught up.
    InterviewTextAction(
        label = "Уточнить цель",
        enabled = controller.editable && !pagerState.isScrollInProgress,
        icon = "pencil",
        onClick = { controller.showCorrection = true },
    )
    // The primary button takes the accent of the page currently shown, using the same modulo as
    // the cards.
    Primary(
        text = "Продолжить",
        enabled = controller.canContinue && !pagerState.isScrollInProgress,
        color = accentColors[pagerState.currentPage % accentColors.size],
        onClick = OptionsPageNextRef(controller),
    )
}

// Non-positive bounds are treated as unknown.
private fun estimate(value: JSONObject?, roadmap: Boolean = false): String =
    OnboardingPolicy.estimate(
        value?.optInt("min")?.takeIf { it > 0 },
        value?.optInt("max")?.takeIf { it > 0 },
        if (roadmap) "Срок уточним по результатам" else "Срок уточним по первым результатам",
    )
/**
 * Shows the text in the given colour on a tint of that colour, so a badge always matches its
 * card's accent.
 */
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

// Roadmap page: a scrollable list of the goal's steps with a footer of actions.
@Composable
private fun RoadmapPage(c: OnboardingController) {
    // Steps with day number 0 (or day 0 when no day number is set) are skipped.
    val rows = objects(c.result, "roadmap").filter { step ->
        if (step.has("day_number") && !step.isNull("day_number")) {
            // A non-null day_number takes precedence over day. {"day_number":3,"day":0} is kept.
            // {"day":0} and {"day_number":null,"day":0} are dropped. A step with neither key is
            // kept.
            step.optInt("day_number") != 0
        } else {
            !(step.has("day") && !step.isNull("day") && step.optInt("day") == 0)
        }
    }
    Column(Modifier.fillMaxSize()) {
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
            // The "you are here" row always comes first and is active. It is marked last only when
            // no steps remain, in which case it draws no connector.
            RoadmapRow(
                title = "Вы здесь",
                subtitle = "Сегодня начинаем",
                active = true,
                last = rows.isEmpty(),
            )
            // A step's subtitle joins the estimate and either its subtitle or, when that is blank,
            // its description with " · ". Blank parts are dropped, so a step with neither text
            // shows only the estimate.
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
            Primary("Приступить к цели", c.canContinue, onClick = RoadmapPageNextRef(c))
            InterviewTextAction("Выбрать другую цель", c.editable, RoadmapPageChooseOtherRef(c))
        }
    }
}

// Draws one step of the roadmap list with its marker, connector line and labels.
@Composable private fun RoadmapRow(title:String, subtitle:String, active:Boolean, last:Boolean) {
  // IntrinsicSize.Min sizes the row to its text column, so the marker column's fillMaxHeight and
  // the connector's weight can reach the next row.
  Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement=Arrangement.spacedBy(16.dp), verticalAlignment=Alignment.Top) {
    Column(Modifier.width(22.dp).fillMaxHeight(), Arrangement.Top, Alignment.CenterHorizontally) {
      Box(Modifier.size(20.dp).background(if(active) T.blue else T.line, CircleShape), contentAlignment=Alignment.Center) {
        if(active) Box(Modifier.size(7.dp).background(Color.White, CircleShape))
      }
      // The connector fills the height below the marker and is left out on the last row. It is
      // blue only under the active "you are here" row.
      if(!last) Box(Modifier.width(3.dp).weight(1f).background(if(active) T.blue else T.line))
    }
    // Rows are spaced with 28 dp of bottom padding; the last row keeps only 8 dp before the end of
    // the list.
    Column(Modifier.weight(1f).padding(bottom=if(last) 8.dp else 28.dp), verticalArrangement=Arrangement.spacedBy(7.dp)) {
      Text(title, style=T.text(18, FontWeight.Bold))
      Text(subtitle, style=T.text(16), color=T.muted)
  }}
}

@Composable
private fun CompletionPage(c: OnboardingController) {
    // Any positive reward counts as awarded. That choice switches the title, the subtitle, the
    // confetti, the reward card and the button text.
    val awarded = c.reward > 0
    // In profile mode with a reward the title reads as a first meeting. Without a reward it says
    // setup was updated. Goals without a reward get the plain "goal set" title.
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
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (awarded) {
            // Confetti is composed before the Column inside the Box, so it falls behind the page
            // content.
            CelebrationConfetti(Modifier.fillMaxSize())
        }
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 42.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(Modifier.size(90.dp).iosSurface(T.blue, 45.dp, false, false, true), contentAlignment = Alignment.Center) {
                    IconGlyph("check", 45.dp, Color.White)
                }
                InterviewTitle(title)
                InterviewBody(subtitle, centered = true)
            }
            // The reward, when there is one, and the button that finishes the interview.
            CompletionPage(c, awarded)
        }
    }
}

// Reward row and footer action of the completion page.
@Composable
private fun CompletionPage(c: OnboardingController, awarded: Boolean) {
    // The reward card appears only when awarded and shows the amount next to the token image.
    if (awarded) SurfaceCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Получено ${c.reward}", color = T.blue, style = T.text(24, FontWeight.Bold))
            Spacer(Modifier.width(10.dp))
            Image(painterResource(R.drawable.galtanix_token), "Токены", Modifier.size(44.dp))
        }
    }
    InterviewFooter {
        Primary(
            text = if (!c.profile && !awarded) "К моему плану" else "Отлично",
            enabled = c.canContinue,
            onClick = CompletionPageNextRef(c)
        )
    }
}

@Composable
private fun InterviewUnavailable(c: OnboardingController) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        // Retry is always offered here, unlike the header error box, which withholds it while a
        // request is running.
        ErrorBox("Не удалось прочитать анкету. Ваш прогресс сохранён на сервере.", c::retry)
    }
}

@Composable
private fun InterviewEditor(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The focus state is local to this editor and only drives the highlighted surface passed to
    // iosSurface.
    var focused by remember { mutableStateOf(false) }
    // The field shows the value passed in and reports edits through onChange. The text changes on
    // screen only once the caller writes it back. The placeholder doubles as the accessibility
    // description.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        textStyle = T.text(18).copy(color = T.ink),
        cursorBrush = SolidColor(T.blue),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, autoCorrectEnabled = true),
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .semantics { contentDescription = placeholder }
            .iosSurface(T.card, 20.dp, true, focused)
            .padding(18.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // Placeholder is shown only while the field is empty.
                if (value.isEmpty()) Text(placeholder, color = T.muted, style = T.text(18))
                // The inner text field is drawn after the placeholder, so the cursor sits on top
                // of the placeholder while the field is empty.
                inner()
            }
        },
    )
}

@Composable
private fun InterviewTitle(value: String) {
    Text(value, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = T.text(28, FontWeight.Bold))
}

@Composable
private fun InterviewBody(value: String, centered: Boolean = false) {
    Text(value, modifier = Modifier.fillMaxWidth(), textAlign = if (centered) TextAlign.Center else TextAlign.Start, color = T.muted, style = T.text(16))
}

// Onboarding composables: the interview footer, a text action button and the help bottom sheet.
@Composable
private fun InterviewFooter(content: @Composable ColumnScope.() -> Unit) {
	// Footer actions are stacked in a column with 8 dp gaps, so a page that passes two actions
	// gets them one above the other.
	Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, content = content)
}

@Composable
private fun InterviewTextAction(label: String, enabled: Boolean, onClick: () -> Unit, icon: String? = null) {
	// Each text action is at least 44 dp tall. It ignores taps and turns muted, icon included,
	// when disabled.
	Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).pressable(enabled, onClick).padding(8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
		val color = if (enabled) T.blue else T.muted
		icon?.let { IconGlyph(it, 19.dp, color); Spacer(Modifier.width(8.dp)) }
		Text(label, color = color, style = T.text(16, FontWeight.SemiBold), textAlign = TextAlign.Center)
	}
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun HelpSheet(field: IntakeField, onDismiss: () -> Unit) {
	// skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
	val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
	// The sheet's content goes to the three-argument overload, which receives the sheet's
	// ColumnScope as modalScope.
	ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = T.bg) { HelpSheet(field, onDismiss, this) }
}

/**
 * Bottom sheet content with the field's help title, its explanation and an example.
 */
@Composable
private fun HelpSheet(field: IntakeField, onDismiss: () -> Unit, modalScope: ColumnScope) {
    // Help content is capped at 640 dp and scrolls within that cap when the explanation and the
    // example are longer.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 640.dp)
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(field.helpTitle, style = T.text(25, FontWeight.Bold))
        InterviewBody(field.help)
        SurfaceCard(padding = 18.dp) {
            Text("Например", color = T.muted, style = T.text(13))
            Text(field.example, style = T.text(16))
        }
        Primary("Понятно", onClick = onDismiss)
        Spacer(Modifier.height(18.dp))
    }
}

/**
 * Sheet for correcting an onboarding answer. It can't be dismissed while the
 * controller is working.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun CorrectionSheet(c: OnboardingController) {
    // Whether the sheet shows the correction field rather than its introduction.
    val editing = remember { mutableStateOf(false) }
    // The editing flag is remembered inside CorrectionSheet, which is composed only while
    // showCorrection is true. Reopening the sheet therefore always starts on the introduction.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { if (!c.working) c.showCorrection = false },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = T.bg,
    ) { correctionSheetContent(c, editing) }
}

// Content of the correction bottom sheet; the editing flag is owned by CorrectionSheet.
@Composable
fun correctionSheetContent(c: OnboardingController, editingState: MutableState<Boolean>) {
    // Reads and writes go through the MutableState owned by CorrectionSheet, so setting editing
    // here switches that sheet's content.
    var editing by editingState
    if (editing) {
        // Submitting stores the text with updateCorrection before calling submitCorrection, which
        // takes no argument, so the submit runs after the new text is stored.
        OwnAnswerContent(
            c.correction,
            {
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
            // On the "goals" and "preview" screens the introduction speaks about changing the
            // chosen goal; on all others it speaks about what was misunderstood.
            val context = if (c.screen in setOf("goals", "preview")) {
                "Опишите, что хотелось бы изменить в выбранной цели. После этого Тризор задаст несколько дополнительных вопросов, чтобы точнее определить желаемый результат и составить подходящий план его достижения."
            } else {
                "Опишите, что Тризор понял неточно или что хотелось бы изменить. После этого Тризор задаст несколько дополнительных вопросов, чтобы лучше вас понять."
            }
            InterviewBody(context)
            // Starting an edit only flips the local flag; nothing reaches the controller until the
            // correction is submitted.
            Primary("Внести изменения", c.editable) { editing = true }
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
    // Dialogs are capped at 85% of the screen height in dp. On an 800 dp screen that is 680 dp,
    // and the card scrolls beyond that.
    val maximumHeight = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
    Dialog(onDismissRequest = onDismiss) {
        // The whole card scrolls within the cap, and the message inside scrolls on its own once it
        // passes 330 dp.
        SurfaceCard(Modifier.heightIn(max = maximumHeight).verticalScroll(rememberScrollState()), cornerRadius = 26.dp, padding = 22.dp, gap = 18.dp) {
            InterviewConfirmationContent(title, message, primary, secondary, onPrimary, onSecondary)
        }
    }
}

// Content of the confirmation sheet: the title, a scrolling message and the two actions.
@Composable
fun ColumnScope.InterviewConfirmationContent(
    title: String,
    message: String,
    primary: String,
    secondary: String,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    Text(
        title,
        style = T.text(23, FontWeight.Bold),
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
    Column(
        Modifier
            .heightIn(max = 330.dp)
            .verticalScroll(rememberScrollState())
    ) { InterviewBody(message, centered = true) }
    Primary(primary, onClick = onPrimary)
    // The secondary action is always enabled, so each confirmation dialog can be left without the
    // controller's permission.
    InterviewTextAction(secondary, enabled = true, onClick = onSecondary)
}

// Picks the interview screen to show for the current page.
@Composable
internal fun InterviewFlowPage(controller: OnboardingController, page: InterviewPage) {
    // Routes by the page snapshot's screen string. Unknown screens, and "questions" without a
    // question, fall back to the unavailable view with its retry button.
    when (page.screen) {
        "summary" -> SummaryPage(controller)
        "loading" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // While a failure is set the spinner is hidden, leaving only the error box that
            // InterviewFlow draws above the page.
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
        // The only action here leaves the flow through exit, and it is enabled only when the
        // controller reports canGoBack.
        Primary("Вернуться", onClick = controller::exit, enabled = controller.canGoBack)
    }
}

@Composable
fun InterviewChoice(
    text: String,
    chosen: Boolean,
    multiple: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The row background animates between the soft and plain colours when the choice is toggled.
    val bg by animateColorAsState(
        if (chosen) T.soft else T.bg,
        UiMotion.spec(),
        label = "question surface"
    )
    Row(
        Modifier.fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // Descendants are merged, so the text and the indicator read as one control.
                // Multiple choice reports a checkbox with a toggle state; single choice reports a
                // radio button with selected.
                role = if (multiple) Role.Checkbox else Role.RadioButton
                if (multiple) toggleableState = ToggleableState(chosen) else this.selected = chosen
            }
            .pressable(enabled, onClick)
            .iosSurface(bg, 20.dp)
            .padding(horizontal = 18.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            Modifier.weight(1f),
            style = T.text(18)
        )
        ChoiceIndicator(chosen, multiple, 23.dp)
    }
}

/** Confetti that falls once over the completion page; each particle keeps its place, size and colour. */
@Composable
internal fun CelebrationConfetti(modifier: Modifier) {
    // Particles are remembered, so recomposition while the animation runs never reshuffles their
    // random values.
    val particles = remember {
        val colors = listOf(T.blue, T.orange, T.green, T.purple, T.yellow, T.red)
        // Each of 70 particles gets a float in [0,1), doubles in [0,0.5) and [0.7,1.1), a float in
        // [-0.1,0.1), one in [0,6.28), one in [5,11), and one of six colours.
        List(70) { ConfettiParticle(Random.nextFloat(), Random.nextDouble(0.0, .5), Random.nextDouble(.7, 1.1), Random.nextFloat() * .2f - .1f, Random.nextFloat() * 6.28f, 5f + Random.nextFloat() * 6f, colors.random()) }
    }
    val time = remember { Animatable(0f) }
    // Keyed on Unit, the clock runs once from 0 to 1.6 over 3200 ms at a constant rate.
    LaunchedEffect(Unit) { time.animateTo(1.6f, tween(3200, easing = LinearEasing)) }
    Canvas(modifier) {
        particles.forEach { p ->
            val t = ((time.value - p.delay) / p.duration).toFloat()
            if (t in 0f..1f) {
                // Horizontal position is the start fraction plus drift times t plus a small sine
                // wobble, scaled by the width. The vertical position is t times the height, so
                // each particle falls from top to bottom.
                val x = (p.x + p.drift * t + .02f * sin(p.phase + t * 12f)) * size.width
                // Each piece is a rectangle whose height is 0.6 of its width in dp, converted to
                // pixels on every frame.
                drawRect(p.color, Offset(x, t * size.height), Size(p.size.dp.toPx(), p.size.dp.toPx() * .6f))
            }
        }
    }
}
