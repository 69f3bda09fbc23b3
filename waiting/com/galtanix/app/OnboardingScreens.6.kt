/*
 * Renders the onboarding flow's screens from an OnboardingController: the entry screen with its
 * two start buttons and consent links, the goal choice with a free-text branch, the per-question
 * screen, and the notice shown before the questions are confirmed. Choices made through Options
 * are written straight into the controller's onboarding JSON under keys such as draft_goal_code
 * and draft_answer. Typed text is kept in Compose state keyed by the question id and is handed to
 * the controller by callbacks such as answerCustomGoal. In the per-question screen, chip taps
 * rewrite that same text by parsing it into comma-separated parts and toggling one part, so chip
 * selection is always recomputed from the text.
 */
package com.galtanix.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun EntryMethodScreen(controller: OnboardingController) {
    // Read here in the composable body because the clickable lambdas below run outside composition
    // and cannot read LocalUriHandler.current themselves.
    val uriHandler = LocalUriHandler.current
    // Only the leading phrase is underlined and bold. The rest of the sentence is plain text.
    val userCollectionText = buildAnnotatedString {
        withStyle(
            SpanStyle(
                textDecoration = TextDecoration.Underline,
                fontWeight = FontWeight.SemiBold,
            ),
        ) {
            append("файлов cookie")
        }
        append(" и любая информация, полученная Сервисом, может быть использована для анализа ваших показателей, а также для улучшения Сервиса и оптимизации взаимодействия с Пользователем.")
    }

    // The footer is empty because the start buttons sit inside the scrolling content.
    OnboardingFrame(
        bottom = {},
        background = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.Cloud),
            )
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GaltanixEyeMark(size = 62.dp)
            Spacer(Modifier.height(48.dp))
            GaltanixWordmark(fontSize = 42, color = AppTheme.Navy)
            Spacer(Modifier.height(32.dp))
            InterviewBody(
                "Вас приветствует Galtanix — первый ИИ психолог-нутрициолог. Чтобы начать, выберите удобный способ взаимодействия",
                centered = true,
            )
            Spacer(Modifier.height(28.dp))
            Primary("Начать с умного анкетирования") { controller.startInterview() }
            Spacer(Modifier.height(10.dp))
            Secondary("Начать с голосового помощника") { controller.openVoiceOnboarding() }
            Spacer(Modifier.height(26.dp))
            // The consent sentence is split into separate texts so that only the underlined offer
            // and policy fragments react to taps.
            DesignText(
                text = "Нажимая на кнопки выше, вы принимаете условия ",
                style = AppTheme.CaptionMono,
                color = AppTheme.MutedBlue,
            )
            DesignText(
                text = "оферты",
                style = AppTheme.CaptionMono.copy(textDecoration = TextDecoration.Underline),
                color = AppTheme.MutedBlue,
                modifier = Modifier.clickable {
                    // runCatching keeps the screen alive if no app can open the link.
                    runCatching { uriHandler.openUri("https://service.example/offer") }
                },
            )
            DesignText(
                text = " и ",
                style = AppTheme.CaptionMono,
                color = AppTheme.MutedBlue,
            )
            DesignText(
                text = "политики в области конфиденциальности",
                style = AppTheme.CaptionMono.copy(textDecoration = TextDecoration.Underline),
                color = AppTheme.MutedBlue,
                modifier = Modifier.clickable {
                    // As with the offer link, a failed openUri is swallowed with no message, so
                    // the tap simply has no visible effect.
                    runCatching { uriHandler.openUri("https://service.example/privacy-policy") }
                },
            )
            Spacer(Modifier.height(18.dp))
            DesignText(
                text = "Обратите внимание: данный сервис не является медицинским!",
                style = AppTheme.Body,
                color = AppTheme.MutedBlue,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // The annotated string is passed whole, so the underline and semi-bold span built
            // above survive into the rendered text.
            DesignText(
                text = userCollectionText,
                style = AppTheme.CaptionMono,
                color = AppTheme.MutedBlue,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The goal options read and write draft_goal_code directly on controller.onboarding, so the choice
 * lives in that shared JSON rather than in Compose state. Continue then calls selectGoal with no
 * argument.
 */
@Composable
private fun GoalScreen(controller: OnboardingController) {
    // With no saved draft, the options show "build_muscle" as selected.
    val selected = controller.onboarding.optString("draft_goal_code", "build_muscle")
    // optString("id") yields "" for a missing id, and a null question becomes "" through orEmpty,
    // so current is never null and matches no special id when there is no question.
    val current = controller.currentQuestion?.optString("id").orEmpty()
    // Keyed on the question id, so the text typed for one question never carries over to the next.
    var descriptionText by remember(current) { mutableStateOf("") }
    // The custom goal question replaces the whole frame, including its footer, so this returns
    // before the goal options are built.
    if (current == "goal_custom") {
        // The text state stays in GoalScreen and is passed down. The child only trims edits and
        // reports them back through onDescriptionTextChange.
        GoalCustomQuestionScreen(
            controller = controller,
            descriptionText = descriptionText,
            onDescriptionTextChange = { descriptionText = it },
        )
        return
    }

    OnboardingFrame(
        bottom = {
            Primary("Продолжить") {
                controller.selectGoal()
            }
        },
    ) {
        InterviewQuestionLayout(
            title = "Давайте определим вашу цель по рациону.",
            subtitle = "Выберите формат работы с ассистентом",
        ) { listModifier ->
            Options(GoalOptions, selected, { controller.onboarding.optString("draft_goal_code") }, { controller.onboarding.put("draft_goal_code", it) }, modifier = listModifier)
        }
    }
}

@Composable
private fun GoalCustomQuestionScreen(
    controller: OnboardingController,
    descriptionText: String,
    onDescriptionTextChange: (String) -> Unit,
) {
    val question = controller.currentQuestion
    // Falls back to 1000 characters when there is no question or it has no "max_length".
    val maxLength = question?.optInt("max_length", 1000) ?: 1000
    InterviewQuestionLayout(
        title = "Опишите свой персональный запрос",
        subtitle = "Напишите одним текстом, что для вас приоритетно: питание, тренировки, сон, стресс, привычки, ограничения или любой другой аспект вашего состояния.",
        topPadding = 110.dp,
        bottom = {
            Primary("Продолжить") {
                // The text is sent as it stands, already cut to maxLength by the text area
                // callback. No blank check happens at this point, so an empty description is
                // passed on as well.
                controller.answerCustomGoal(descriptionText)
            }
        },
    ) { modifier ->
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // take cuts rather than rejects: with max_length 10, pasting 15 characters keeps the
            // first 10. A max_length of 0 keeps the field empty.
            PlainTextArea(
                placeholder = "Введите текст",
                value = descriptionText,
                onValueChange = { onDescriptionTextChange(it.take(maxLength)) },
            )
        }
    }
}

/**
 * Chooses one of three layouts from the current question id: photo upload, chips with free text,
 * or a vertical option list. It also sets up the microphone permission flow that leads either to
 * voice capture or to a "denied" submission.
 */
@Composable
private fun PersonalQuestionsScreen(controller: OnboardingController) {
    val question = controller.currentQuestion
    val context = LocalContext.current
    // A result counts as granted if any requested permission came back true, or if
    // hasAudioPermission reports access on a fresh check. With two permissions where only one is
    // granted, the outcome is "allow".
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result.values.any { it } || GoalCapture.hasAudioPermission(context)
        // The event name carries the question id, or "unknown" when it is blank, for example
        // "onboarding_permission_weight_allow".
        Analytics.trackButton("onboarding_permission_${question?.optString("id").orEmpty().ifBlank { "unknown" }}_${if (granted) "allow" else "decline"}")
        if (granted) {
            controller.startVoiceCapture()
        } else {
            // A denial is still sent on as an empty answer with status "denied", so the interview
            // moves on instead of waiting on the microphone.
            controller.submitVoiceGoalToApi(
                transcript = "",
                durationSeconds = null,
                permissionStatus = "denied",
                message = "Голосовой ввод недоступен без разрешения микрофона.",
            )
        }
    }
    // If the permission is already held, capture starts without a prompt or a permission event.
    val requestVoice = {
        if (GoalCapture.hasAudioPermission(context)) {
            controller.startVoiceCapture()
        } else {
            Analytics.trackButton("onboarding_permission_question_voice")
            @Suppress("DEPRECATION")
            permissionLauncher.launch(GoalCapture.requiredAudioPermissions)
        }
    }
    // The source is appended to the event name. For example, question "weight" with source "file"
    // gives "onboarding_question_weight_upload_file", and a blank id is replaced by "photo".
    val pickImage = { source: String ->
        Analytics.trackButton("onboarding_question_${question?.optString("id").orEmpty().ifBlank { "photo" }}_upload_${source}")
        controller.pickOnboardingImage()
    }
    // The same quick answers feed both the chip list and the option list below.
    val quick = controller.currentQuickAnswers()
    val disabledSkip = question?.optString("id") == "weight" || question?.optString("id") == "height"
    val current = question?.optString("id").orEmpty()
    // When this build flag is on, any question id that contains "photo" also gets the upload
    // layout, not just "weight".
    val photoTest = BuildConfig.PHOTO_TEST_VIEW
    val photoUrl = question?.optString("image_url").orEmpty().ifBlank { PhotoUrl }.takeIf { photoTest }
    // Keyed on the question id, so the draft text resets to empty whenever the next question is
    // shown.
    var descriptionText by remember(current) { mutableStateOf("") }

    // The title is the question's "question" text, or empty when there is no question. No footer
    // is passed, so every action comes from the content itself.
    InterviewQuestionLayout(
        title = question?.optString("question").orEmpty(),
        subtitle = "",
        topPadding = 110.dp,
        bottom = null,
    ) { modifier ->
        if (current == "weight" || (photoTest && current.contains("photo"))) {
            // "weight" always takes this branch, whatever the flag, so it never reaches the text
            // or option layouts.
            GoalPhotoUploadContent(
                modifier = modifier,
                onTakePhoto = {
                    Analytics.trackButton("onboarding_question_${current.ifBlank { "photo" }}_take_photo")
                    controller.pickOnboardingPhoto()
                },
                onUploadFile = { pickImage("file") },
            )
        } else if (current.contains("favorite") ||
            current.contains("disliked_dishes") ||
            current.contains("allergic_to") ||
            current.contains("allergy") ||
            current == "health_topic" ||
            current == "chronic_conditions"
        ) {
            // The ids are matched by substring, so any id containing "favorite",
            // "disliked_dishes", "allergic_to" or "allergy" lands here, along with the two exact
            // ids. Chip-generated text also passes through this callback, so it is cut to
            // max_length (500 by default) just like typed text.
            PersonalTextQuestionContent(
                question = question,
                answers = quick,
                descriptionText = descriptionText,
                onDescriptionTextChange = { descriptionText = it.take(question?.optInt("max_length", 500) ?: 500) },
                modifier = modifier,
                onSkip = { controller.skipQuestion() },
            )
        } else {
            // Unlike the text branch, the answer here goes into draft_answer on the controller's
            // JSON, not into descriptionText.
            Options(
                options = quick,
                selected = controller.onboarding.optString("draft_answer"),
                currentValue = { controller.onboarding.optString("draft_answer") },
                onValueChange = { controller.onboarding.put("draft_answer", it) },
                vertical = true,
                modifier = modifier,
            )
        }
    }
}

/**
 * Chip selection is not stored. On each composition, every chip's selected state is worked out
 * again from descriptionText, so the text field is the single source for both the chips and the
 * typed answer.
 */
@Composable
private fun PersonalTextQuestionContent(
    question: JSONObject?,
    answers: List<String>,
    descriptionText: String,
    onDescriptionTextChange: (String) -> Unit,
    modifier: Modifier,
    onSkip: () -> Unit,
) {
    // This is the same max_length lookup and 500 default that the parent uses, so edits in the
    // text area are cut here and then again in the parent's callback.
    val maxLength = question?.optInt("max_length", 500) ?: 500
    val key = question?.optString("key").orEmpty()
    val options = onboardingChipOptions(question, answers)
    // Remembered per question key, so the allergen set is rebuilt only when the key changes, not
    // on every keystroke.
    val allowedAllergens = remember(key) { onboardingAllergensForQuestionKey(key).toSet() }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // The hint and chips appear only when there are options. The text area is always shown.
        if (options.isNotEmpty()) {
            DesignText(
                text = if (question?.optString("modality") == "single") {
                    "Выберите один вариант или напишите свой ниже"
                } else {
                    "Выберите варианты или напишите свой ниже"
                },
                style = AppTheme.CaptionMono,
                color = AppTheme.Mute,
            )
            options.forEach { option ->
                val isAllergyAnyQuestion = question?.optString("key") == "is_there_any_allergy"
                // Evaluated against the current text each time, so editing the text by hand can
                // select or clear chips.
                val isAnswered = onboardingAnswerChipSelected(question, options, option, descriptionText, allowedAllergens)
                // onValueChange does nothing. All chip behaviour runs through onClick, which
                // rewrites descriptionText.
                Choice(
                    option = option,
                    selected = isAnswered,
                    currentValue = { option },
                    onValueChange = { },
                    onClick = {
                        // A selected chip stays as it is, except in multiple choice, where a tap
                        // takes it out of the answer again.
                        if (!isAnswered || !isAllergyAnyQuestion && question?.optString("modality") != "single") {
                            // For the yes/no allergy question, any unselected chip writes "да"
                            // rather than the chip's own label.
                            if (isAllergyAnyQuestion) {
                                onDescriptionTextChange("да")
                            } else {
                                if (question?.optString("modality") == "single") {
                                    // Single choice replaces the whole text with the option, so
                                    // anything typed before is discarded.
                                    onDescriptionTextChange(option)
                                } else {
                                    // Multiple choice keeps the typed answer and adds the chip.
                                    // For example, the text "орехи" plus the chip "молоко" becomes
                                    // "орехи, молоко".
                                    val parts = onboardingToggledAnswerParts(descriptionText, option, allowedAllergens)
                                    onDescriptionTextChange(parts.joinToString(", "))
                                }
                            }
                        }
                    },
                )
            }
            Spacer(Modifier.height(4.dp))
        }
        // weight(1f) lets the text area take the column height left after the hint, the chips and
        // the skip button.
        PlainTextArea(
            placeholder = question?.optString("placeholder").orUnsafeTextPlaceholder("Напишите кратко"),
            value = descriptionText,
            onValueChange = { value ->
                onDescriptionTextChange(value.take(maxLength))
            },
            modifier = Modifier.weight(1f),
        )
        // The skip action appears only when "skippable" is true. A missing key counts as false.
        if (question?.optBoolean("skippable") == true) {
            // Skipping calls controller.skipQuestion and does not clear the local text. That text
            // resets only when the question id changes.
            TextButton(onClick = onSkip) {
                DesignText("Пропустить вопрос", style = AppTheme.Body, color = AppTheme.Mute)
            }
        }
    }
}

/**
 * Removes the option if the parsed answer already contains it, otherwise appends it. Removal drops
 * only the first match.
 */
private fun onboardingToggledAnswerParts(
    rawAnswer: String,
    option: String,
    allowedAllergens: Set<String>,
): MutableList<String> {
    // The parsed parts are toggled by exact match. For example, if parsing yields ["орехи",
    // "молоко"], tapping "молоко" returns ["орехи"], and tapping "сыр" returns all three parts.
    return parseOnboardingAnswer(rawAnswer, option, allowedAllergens).toMutableList().let { parts ->
        if (option in parts) {
            parts.remove(option)
        } else {
            parts += option
        }
        parts
    }
}

/**
 * Tells the user how many questions to expect and offers two actions: confirm, which is gated by
 * canContinue, and review, which is gated by editable.
 */
@Composable
private fun QuestionsNotice(controller: OnboardingController) {
    // Uses 5 and 15 when the state lacks the limits, giving "от 5 до 15".
    val range = "от ${controller.state.optInt("min_questions", 5)} до ${controller.state.optInt("max_questions", 15)}"
    // The weighted inner column scrolls on its own, so the footer stays pinned at the bottom
    // however long the text is.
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
            IconGlyph("sparkles", 56.dp, T.Blue)
            Spacer(Modifier.height(8.dp))
            InterviewTitle("Теперь немного\nуточнений")
            // controller.profile chooses between two wordings. Both embed the same range string.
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
            // Disabled while controller.canContinue is false. The method reference calls
            // confirmQuestions with no extra arguments.
            Primary("Всё верно, продолжить", controller.canContinue, onClick = controller::confirmQuestions)
            InterviewTextAction("Проверить ответы", controller.editable, controller::reviewAnswers)
        }
    }
}
