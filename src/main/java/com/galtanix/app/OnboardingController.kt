/*
 * Runs a server-driven onboarding interview, in a profile form and a goal form, and exposes its
 * progress as Compose state. The server's JSON state chooses the stage. Local fields track field
 * and question indices, answers and open dialogs. Opening an interview resets everything, fetches
 * state through request, passes it through apply and then overlays a draft from preferences saved
 * at the same revision. Edits invalidate step confirmations and rewrite the draft. Steps that
 * reach the server go through command, which writes a journal entry synchronously before sending;
 * an unacknowledged entry stays pending until retry resends it. A generation counter and
 * checkOwner run around every suspend step, so work from a replaced interview or a different
 * account ends in CancellationException instead of changing state.
 */
package com.galtanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * One instance serves every interview; open always calls reset first, so all state below belongs
 * to the interview most recently opened.
 */
class OnboardingController(private val vm: AppModel) {
    /**
     * Chooses the field list, the question source, the summary keys, the storage keys and the
     * action prefix used in every server call.
     */
    var kind: InterviewKind by mutableStateOf(InterviewKind.Profile)
        private set
    var editingProfile by mutableStateOf(false)
        private set
    /**
     * The last server state, replaced only in apply; the derived properties below read from it on
     * each access.
     */
    var state by mutableStateOf(JSONObject())
        private set
    /**
     * Holds "loading" until the first apply. "notice" is a local-only step between the last input
     * and the start command; apply rejects it as a server stage.
     */
    var screen by mutableStateOf("loading")
        private set
    var inputIndex by mutableIntStateOf(0)
        private set
    var questionIndex by mutableIntStateOf(0)
        private set
    var selectedOption by mutableIntStateOf(0)
        private set
    /**
     * Set true by forward moves and false by backward ones; nothing in this class reads it.
     */
    var forward by mutableStateOf(true)
        private set
    var working by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)
        private set
    /**
     * Set only by handleFailure for PLAN_LIMIT on a goal interview; while it is set, back exits
     * instead of moving between steps.
     */
    var planLimited by mutableStateOf(false)
        private set
    var showExit by mutableStateOf(false)
    var showBundleConfirmation by mutableStateOf(false)
    var showActivation by mutableStateOf(false)
    var showHelp by mutableStateOf(false)
    var showCorrection by mutableStateOf(false)
    var correction by mutableStateOf("")
        private set

    /**
     * apply fills this with one entry per field key, using an empty string when the server sends
     * no value.
     */
    val raw = mutableStateMapOf<String, String>()
    val answers = mutableStateMapOf<String, InterviewAnswer>()

    /**
     * Confirmation sets are rebuilt empty on each apply, and a restore adds only steps that are
     * still valid.
     */
    private var confirmedInputs by mutableStateOf(ConfirmedInterviewSteps())
    private var confirmedQuestions by mutableStateOf(ConfirmedInterviewSteps())
    /**
     * owner and session are captured in open and compared by checkOwner before and after each
     * server call.
     */
    private var owner = ""
    private var session = -1L
    /**
     * The journaled command that has not been acknowledged; while it is set, command refuses new
     * actions and back opens the exit dialog.
     */
    private var pending by mutableStateOf<JSONObject?>(null)
    /**
     * Incremented by reset; suspend work records it at the start and gives up if it has changed.
     */
    private var generation = 0L
    /**
     * saveDraft does nothing until the first successful load, so an empty state never overwrites a
     * stored draft.
     */
    private var loaded = false
    /**
     * True for goal interviews and for profile editing; loadSession uses it once to restart an
     * interview that is already done.
     */
    private var reopenCompleted = false

    val profile: Boolean get() = kind === InterviewKind.Profile
    val fields: List<IntakeField> get() = if (profile) OnboardingCopy.profile else OnboardingCopy.goal
    /**
     * Clamps the index into range; with five fields an index of 7 gives the fifth field.
     */
    val field: IntakeField get() = fields[inputIndex.coerceIn(fields.indices)]
    /**
     * Profile questions come from "questions" and take their type from "kind". Goal questions come
     * from "screens", fall back to "title" for the text, use the card titles as options and take
     * their type from "action_type".
     */
    val questions: List<InterviewQuestion> get() = if (profile) {
        state.objects("questions").map { InterviewQuestion(it.text("id"), it.text("question"), it.text("subtitle"), it.strings("options"), it.text("kind") == "multiple", it.text("kind") == "text") }
    } else {
        state.objects("screens").map { item ->
            InterviewQuestion(item.text("id"), item.text("question").ifBlank { item.text("title") }, item.text("subtitle"), item.objects("cards").map { it.text("title") }, item.text("action_type") == "multiple_choice", item.text("action_type") == "free_input")
        }
    }
    val question get() = questions.getOrNull(questionIndex)
    /**
     * A text-only question allows 2000 characters of custom text and any other allows 500.
     */
    fun customMaximum(question: InterviewQuestion) = if (question.textOnly) 2000 else 500
    /**
     * False when the question has no answer yet.
     */
    private fun validAnswer(question: InterviewQuestion) = answers[question.id]?.valid(customMaximum(question), question.multiple) == true
    val options: List<JSONObject> get() = state.objects("goal_options")
    val result: JSONObject get() = state.optJSONObject("result") ?: JSONObject()
    /**
     * Prefers the top-level reward_tokens, then the one inside result; a negative value such as -3
     * becomes 0.
     */
    val reward: Int get() = state.optInt("reward_tokens", result.optInt("reward_tokens")).coerceAtLeast(0)
    val rewardEligible: Boolean get() = state.optBoolean("reward_eligible")
    val summaryKeys: List<Pair<String, String>> get() = if (profile) OnboardingCopy.profileSummary else OnboardingCopy.goalSummary
    val summary: JSONObject get() = state.optJSONObject(if (profile) "summary" else "reviewed_summary") ?: JSONObject()
    val hasPending: Boolean get() = pending != null
    val canGoBack: Boolean get() = !working && vm.busy == null
    val editable: Boolean get() = !working && vm.busy == null && !hasPending
    /**
     * Each screen has its own gate, and every gate requires editable, so nothing advances while a
     * request, a busy model or a pending command is outstanding.
     */
    val canContinue: Boolean get() = editable && when (screen) {
        "input" -> validField(this.field)
        "notice" -> fields.all { validField(it) }
        "questions" -> question?.let(::validAnswer) == true
        "summary" -> summaryKeys.all { summary.text(it.first).isNotBlank() }
        "goals" -> selectedOption in options.indices
        "preview" -> true
        "done" -> true
        else -> false
    }
    /**
     * Progress marks are shown only on the input and question screens.
     */
    val progress: List<Boolean> get() = when (screen) {
        "input" -> confirmedInputs.visible(fields.map(IntakeField::key), inputIndex)
        "questions" -> confirmedQuestions.visible(questions.map(InterviewQuestion::id), questionIndex)
        else -> emptyList()
    }
    /**
     * Profile editing returns to the account screen; a starter journey with no goals returns to
     * the starter screen.
     */
    val exitRoute get() = if (editingProfile) "account" else if (vm.hasStarterJourney && vm.goals.isEmpty()) "starter" else "home"
    val correctionMaximum get() = if (profile) 2000 else 4000

    /**
     * Keys include the kind prefix and owner id, so accounts and interview kinds never read each
     * other's drafts or journals.
     */
    private val draftKey get() = "interview:v3:https://api.service.example:${kind.prefix}:$owner:draft"
    private val commandKey get() = "interview:v3:https://api.service.example:${kind.prefix}:$owner:command"

    suspend fun openProfile(editing: Boolean) = open(InterviewKind.Profile, editing)
    suspend fun openGoal() = open(InterviewKind.Goal, false)

    /**
     * Order matters: reset bumps the generation, the owner and session revision are captured,
     * navigation happens, and only then does the load start.
     */
    private suspend fun open(next: InterviewKind, editing: Boolean) {
        reset()
        kind = next
        editingProfile = editing
        // With no signed-in account the call ends as a cancellation instead of an error message.
        owner = vm.account?.id ?: throw CancellationException("No onboarding owner")
        session = vm.api.sessionRevision
        reopenCompleted = !profile || editing
        vm.navigate(if (profile) "profile_onboarding" else "onboarding")
        working = true
        val expected = generation
        try {
            try {
                loadSession()
            } catch (error: Exception) {
                // If another open or reset happened during the load, the error becomes a
                // cancellation so a stale failure is not shown over the new interview.
                if (generation != expected) throw CancellationException("Onboarding was replaced")
                handleFailure(error)
            }
        } finally {
            // Clearing the flag from an older generation would unlock the controls of the
            // interview that replaced it.
            if (generation == expected) working = false
        }
    }

    /**
     * Bumping the generation first makes any in-flight request or launch discard its result.
     */
    fun reset() {
        generation++; owner = ""; session = -1L; state = JSONObject(); screen = "loading"
        confirmedInputs = ConfirmedInterviewSteps(); confirmedQuestions = ConfirmedInterviewSteps()
        raw.clear(); answers.clear(); pending = null; loaded = false; reopenCompleted = false
        inputIndex = 0; questionIndex = 0; selectedOption = 0; forward = true
        editingProfile = false; failure = null; planLimited = false; working = false
        correction = ""; showExit = false; showBundleConfirmation = false; showActivation = false; showHelp = false; showCorrection = false
    }

    private fun checkOwner() {
        // Blank owner, a changed session revision or a different account all count as a changed
        // session.
        if (owner.isBlank() || session != vm.api.sessionRevision || vm.account?.id != owner) throw CancellationException("Onboarding session changed")
        vm.api.checkOwner(owner)
    }

    /**
     * Owner and generation are checked both before and after the network call, so a response that
     * arrives after a reset or account switch is never returned.
     */
    private suspend fun request(action: String, payload: JSONObject = JSONObject()): JSONObject {
        checkOwner(); val expected = generation
        val response = try { vm.api.action(action, payload) } catch (error: Exception) {
            if (generation != expected) throw CancellationException("Onboarding was replaced")
            throw error
        }
        if (generation != expected) throw CancellationException("Onboarding was replaced")
        checkOwner(); return response
    }

    private suspend fun loadSession() {
        checkOwner()
        // The journal is read before the state is applied, because apply's result decides whether
        // the journal still matches.
        val journal = readStored(commandKey)
        val latest = request("${kind.prefix}.state")
        checkOwner(); apply(latest); loaded = true
        // A stored command is only still pending if it was made against the current revision.
        pending = journal?.takeIf { it.optJSONObject("payload")?.optInt("revision", -1) == state.optInt("revision") }
        // A journal from an older revision is removed; commit writes it out synchronously.
        if (pending == null) vm.preferences.edit().remove(commandKey).commit()
        // Runs after apply, because apply clears raw, answers and the indices that the draft
        // restores.
        restoreDraft()
        if (pending != null) failure = "Предыдущий запрос ещё не подтверждён. Повторите его, чтобы безопасно продолжить."
        else if (screen == "done" && reopenCompleted && journal == null) { reopenCompleted = false; command("restart") }
        // Cleared on every path, so a later retry never triggers the restart.
        reopenCompleted = false
    }

    private fun apply(value: JSONObject) {
        // The state is copied before it is stored; a missing stage is treated as "input".
        checkOwner(); planLimited = false; state = value.copyJson(); screen = state.text("stage", "input")
        if (screen !in setOf("input", "questions", "summary", "goals", "preview", "done")) throw ApiError("INTERVIEW_STATE", "Не удалось прочитать текущий шаг. Обновите анкету.")
        val values = state.optJSONObject("raw")
        raw.clear(); fields.forEach { raw[it.key] = values?.text(it.key).orEmpty() }
        confirmedInputs = ConfirmedInterviewSteps(); confirmedQuestions = ConfirmedInterviewSteps(); answers.clear()
        // Clamps preview_index; with 3 options an index of 5 gives 2, and with no options it gives
        // 0.
        inputIndex = 0; questionIndex = 0; selectedOption = state.optInt("preview_index", 0).coerceIn(0, (options.size - 1).coerceAtLeast(0))
        correction = ""; showCorrection = false; showBundleConfirmation = false; showActivation = false
    }

    /**
     * A missing key or a malformed JSON string both give null.
     */
    private fun readStored(key: String) = runCatching { vm.preferences.getString(key, null)?.let(::JSONObject) }.getOrNull()
    private fun saveDraft() {
        if (owner.isBlank() || !loaded) return
        checkOwner()
        val savedAnswers = JSONObject()
        answers.forEach { (key, value) -> savedAnswers.put(key, obj("selected" to JSONArray(value.selected), "customEnabled" to value.customEnabled, "custom" to value.custom)) }
        // The draft stores the revision so restoreDraft can ignore it once the server has moved
        // on; apply() writes it in the background.
        vm.preferences.edit().putString(draftKey, obj(
            "revision" to state.optInt("revision"), "stage" to screen, "inputIndex" to inputIndex,
            "questionIndex" to questionIndex, "optionIndex" to selectedOption, "raw" to JSONObject(raw.toMap()), "answers" to savedAnswers,
            "confirmed_inputs" to JSONArray(confirmedInputs.keys.toList()), "confirmed_questions" to JSONArray(confirmedQuestions.keys.toList()),
            "question_ids" to JSONArray(questions.map(InterviewQuestion::id)), "correction" to correction
        ).toString()).apply()
    }

    private fun restoreDraft() {
        val saved = readStored(draftKey) ?: return
        // A draft from another revision is ignored entirely.
        if (saved.optInt("revision", -1) != state.optInt("revision")) return
        if (screen == "input") {
            saved.optJSONObject("raw")?.let { values -> fields.forEach { raw[it.key] = values.text(it.key) } }
            inputIndex = saved.optInt("inputIndex").coerceIn(fields.indices)
            // The local notice screen is restored only when every field is still valid.
            if (saved.text("stage") == "notice" && fields.all { validField(it) }) screen = "notice"
            // Drafts without a confirmation list treat every field before the saved index as
            // confirmed, or all fields when the notice screen was restored.
            val ids = if (!saved.has("confirmed_inputs")) fields.take(if (screen == "notice") fields.size else inputIndex).map(IntakeField::key) else saved.strings("confirmed_inputs")
            fields.filter { it.key in ids && validField(it) }.forEach { confirmedInputs = confirmedInputs.confirm(it.key) }
        }
        // Saved answers are only reused when the question set is unchanged.
        if (screen == "questions" && saved.strings("question_ids") == questions.map(InterviewQuestion::id)) {
            // Saved selections are filtered to the current options, so a removed option is
            // dropped.
            saved.optJSONObject("answers")?.let { values -> questions.forEach { q -> values.optJSONObject(q.id)?.let { item ->
                answers[q.id] = InterviewAnswer(item.strings("selected").filter { it in q.options }, item.optBoolean("customEnabled"), item.text("custom"))
            } } }
            // Clamped so an empty question list still gives index 0.
            questionIndex = saved.optInt("questionIndex").coerceIn(0, (questions.size - 1).coerceAtLeast(0))
            val ids = if (!saved.has("confirmed_questions")) questions.take(questionIndex).map(InterviewQuestion::id) else saved.strings("confirmed_questions")
            questions.filter { it.id in ids && validAnswer(it) }.forEach { confirmedQuestions = confirmedQuestions.confirm(it.id) }
        }
        if (screen in setOf("goals", "preview")) {
            selectedOption = saved.optInt("optionIndex").coerceIn(0, (options.size - 1).coerceAtLeast(0))
            // The server is on preview but the user had stepped back to the goal list locally, so
            // that list is shown again.
            if (screen == "preview" && saved.text("stage") == "goals") screen = "goals"
        }
        correction = saved.text("correction")
    }

    private fun validField(field: IntakeField) = OnboardingPolicy.valid(raw[field.key] ?: "", field.minimum, field.maximum)

    /**
     * An identical value does nothing; any change removes the confirmation for the field.
     */
    fun updateInput(value: String) { if (editable && raw[field.key] != value) { confirmedInputs = confirmedInputs.invalidate(field.key); raw[field.key] = value; saveDraft() } }
    fun updateInput(key: String, value: String) { if (key == field.key) updateInput(value) }
    fun selectOption(index: Int) { if (editable && index in options.indices) { selectedOption = index; saveDraft() } }
    fun updateCorrection(value: String) { if (editable) { correction = value; saveDraft() } }

    fun selectAnswer(option: String) {
        val q = question ?: return
        if (!editable || option !in q.options) return
        val before = answers[q.id] ?: InterviewAnswer()
        // A multiple-choice question toggles the option, so [A] plus B gives [A, B] and then [A]
        // again. A single-choice question is replaced by a fresh answer holding only B, which
        // drops any custom text.
        val after = if (q.multiple) before.copy(selected = if (option in before.selected) before.selected - option else before.selected + option) else InterviewAnswer(listOf(option))
        if (after != before) confirmedQuestions = confirmedQuestions.invalidate(q.id)
        answers[q.id] = after; saveDraft()
    }
    fun toggleCustom() {
        val q = question ?: return
        if (!editable) return
        val before = answers[q.id] ?: InterviewAnswer()
        // Always invalidates. For a single-choice question, enabling custom text also clears the
        // selection, so only one of the two counts.
        confirmedQuestions = confirmedQuestions.invalidate(q.id)
        answers[q.id] = before.copy(selected = if (q.multiple) before.selected else emptyList(), customEnabled = !before.customEnabled); saveDraft()
    }
    fun updateCustom(value: String) {
        val q = question ?: return
        if (!editable) return
        val before = answers[q.id] ?: InterviewAnswer()
        // Enabling custom text counts as a change even when the text itself is the same.
        if (before.custom != value || !before.customEnabled) confirmedQuestions = confirmedQuestions.invalidate(q.id)
        answers[q.id] = before.copy(customEnabled = true, custom = value); saveDraft()
    }
    fun invalidateCustom(id: String) { if (editable && question?.id == id) { confirmedQuestions = confirmedQuestions.invalidate(id); saveDraft() } }
    fun saveCustom(id: String, value: String) {
        val q = question ?: return
        if (!editable || q.id != id) return
        val before = answers[id] ?: InterviewAnswer()
        // Surrounding whitespace is trimmed and the text is limited to the question's maximum
        // before it is stored.
        val custom = OnboardingPolicy.limit(value.trim(), customMaximum(q))
        // An empty result disables custom text; non-empty text on a single-choice question clears
        // the selected option.
        val after = before.copy(selected = if (!q.multiple && custom.isNotEmpty()) emptyList() else before.selected, customEnabled = custom.isNotEmpty(), custom = custom)
        if (before != after) confirmedQuestions = confirmedQuestions.invalidate(id)
        answers[id] = after; saveDraft()
    }
    fun selectAnswer(id: String, option: String) { if (id == question?.id) selectAnswer(option) }
    fun toggleCustom(id: String) { if (id == question?.id) toggleCustom() }
    fun updateCustom(id: String, value: String) { if (id == question?.id) updateCustom(value) }

    /**
     * Does nothing unless canContinue holds; each branch either moves locally or launches a server
     * command.
     */
    fun next() {
        if (!canContinue) return
        forward = true; failure = null
        when (screen) {
            "input" -> { confirmedInputs = confirmedInputs.confirm(field.key); if (inputIndex < fields.lastIndex) inputIndex++ else screen = "notice"; saveDraft() }
            "notice" -> launch("Готовим уточняющие вопросы") { command("start", obj("raw" to JSONObject(fields.associate { it.key to raw[it.key].orEmpty().trim() }))) }
            "questions" -> { question?.let { confirmedQuestions = confirmedQuestions.confirm(it.id) }; saveDraft(); if (questionIndex < questions.lastIndex) { questionIndex++; saveDraft() } else if (questions.all(::validAnswer)) showBundleConfirmation = true }
            "summary" -> launch(if (profile) "Сохраняем настройку" else "Подбираем цели") { command("confirm", obj("summary" to summary.copyJson())) }
            "goals" -> launch("Готовим этапы к цели") { command("preview", obj("option_index" to selectedOption)) }
            "preview" -> showActivation = true
            "done" -> finish()
        }
    }
    /**
     * getValue is reached only after every question has a valid answer, so each answer exists.
     */
    fun submitBundle() {
        if (!editable || questions.isEmpty() || !questions.all(::validAnswer)) return
        showBundleConfirmation = false
        // Profile answers go as an object of id to value array. Goal answers go as an array in
        // question order: an array of {title} for multiple choice, trimmed custom text, or {title}
        // with the first value.
        val values = if (profile) JSONObject().apply { questions.forEach { put(it.id, JSONArray(answers.getValue(it.id).values())) } }
        else JSONArray().apply { questions.forEach { q -> val answer = answers.getValue(q.id)
            put(if (q.multiple) JSONArray(answer.values().map { obj("title" to it) }) else if (answer.customEnabled) answer.custom.trim() else obj("title" to answer.values().first())) } }
        launch("Уточняем ваши ответы") { command("answer", obj("answers" to values)) }
    }
    fun submitCorrection() {
        // Requires at least 5 characters and at most the kind's maximum.
        if (!editable || !OnboardingPolicy.valid(correction, 5, correctionMaximum)) return
        // Profile interviews and the goal's goals and preview screens use "refine" and send the
        // chosen option_index for goals; other goal screens use "revise".
        val action = if (profile || screen in setOf("goals", "preview")) "refine" else "revise"
        val body = obj("feedback" to correction.trim())
        if (!profile && screen in setOf("goals", "preview")) body.put("option_index", selectedOption)
        showCorrection = false; forward = true
        launch("Уточняем, что нужно изменить") { command(action, body) }
    }
    fun activate() {
        // The local screen and the server stage must both be preview, so a local step back to
        // goals blocks activation.
        if (!editable || screen != "preview" || state.text("stage") != "preview") return
        showActivation = false; launch("Составляем план достижения цели") { command("activate") }
    }
    fun reviewInputs() { if (editable && screen == "notice") { forward = false; screen = "input"; inputIndex = fields.lastIndex; saveDraft() } }
    fun chooseOther() { if (editable && screen == "preview") { forward = false; screen = "goals"; saveDraft() } }
    /**
     * Returns false when no interview is open, so the caller handles the key. Otherwise the key is
     * consumed: busy states swallow it, plan limits exit, open dialogs close one at a time, and
     * only then does the step move back.
     */
    fun back(): Boolean {
        if (owner.isBlank()) return false
        if (working || vm.busy != null) return true
        if (planLimited) { exit(); return true }
        if (showHelp) { showHelp = false; return true }
        if (showCorrection) { showCorrection = false; return true }
        if (showBundleConfirmation) { showBundleConfirmation = false; return true }
        if (showActivation) { showActivation = false; return true }
        forward = false
        // A pending command always opens the exit dialog instead of moving.
        if (hasPending) showExit = true
        else if (screen == "input" && inputIndex > 0) inputIndex--
        else if (screen == "notice") { screen = "input"; inputIndex = fields.lastIndex }
        else if (screen == "questions" && questionIndex > 0) questionIndex--
        else if (screen == "preview") screen = "goals"
        else if (screen == "done") finish() else showExit = true
        saveDraft(); return true
    }
    /**
     * The draft is saved before leaving, so reopening resumes here.
     */
    fun exit() { if (!working && vm.busy == null) { saveDraft(); showExit = false; vm.navigate(exitRoute) } }
    fun retry() { launch("Восстанавливаем анкету") {
        // A pending command is resent, a failed first load is repeated, and otherwise the state is
        // fetched again with the draft laid on top.
        if (pending != null) sendPending() else if (!loaded || screen == "loading") loadSession() else { val latest = request("${kind.prefix}.state"); checkOwner(); apply(latest); restoreDraft() }
    } }

    private fun launch(label: String, block: suspend () -> Unit) {
        // Ignored while working, while the model is busy, or before an interview is open; the
        // working flag is set inside the block.
        if (working || vm.busy != null || owner.isBlank()) return
        val expected = generation
        vm.perform(label) {
            working = true; failure = null; planLimited = false
            try {
                // A failure after a reset becomes a cancellation; otherwise handleFailure decides
                // what the user sees.
                try { checkOwner(); block() } catch (error: Exception) { if (generation != expected) throw CancellationException("Onboarding was replaced") else handleFailure(error) }
            } finally { if (generation == expected) working = false }
        }
    }

    // The command is journaled locally before sending so it can be retried after a failure.
    private suspend fun command(action: String, body: JSONObject = JSONObject()) {
        checkOwner()
        if (pending != null) throw ApiError("PENDING_INTERVIEW", "Сначала повторите предыдущий запрос.")
        // Each command carries the state revision and a fresh request id, and both are saved with
        // the journal.
        val payload = body.copyJson().put("revision", state.optInt("revision")).put("request_id", UUID.randomUUID().toString())
        val journal = obj("action" to "${kind.prefix}.${action}", "payload" to payload)
        // commit blocks until the journal is on disk, so a crash during the send still leaves the
        // journal to be retried.
        if (!vm.preferences.edit().putString(commandKey, journal.toString()).commit()) {
            throw ApiError("LOCAL_SAVE", "Не удалось сохранить запрос на устройстве. Освободите немного памяти и повторите.")
        }
        pending = journal
        sendPending()
    }

    private suspend fun sendPending() {
        checkOwner(); val journal = pending ?: return
        val action = journal.getString("action")
        // The stored payload is resent unchanged, so a retry reuses the original request id.
        val payload = journal.getJSONObject("payload").copyJson()
        val response = request(action, payload)
        // Success clears the journal and the old draft, then saves a new draft of the applied
        // state.
        checkOwner(); apply(response); pending = null; vm.preferences.edit().remove(commandKey).remove(draftKey).commit(); failure = null; saveDraft()
    }

    private fun finish() {
        // The draft is removed only after the completion call succeeds for the same owner.
        launch("Обновляем ваш план") { checkOwner(); if (profile) vm.completePersonalization() else vm.completeFirstGoal(); checkOwner(); vm.preferences.edit().remove(draftKey).commit() }
    }

    private suspend fun handleFailure(error: Exception) {
        // Cancellations and the session or token codes below go back to the caller untouched.
        if (error is CancellationException) throw error
        checkOwner()
        val code = (error as? ApiError)?.code.orEmpty()
        if (code in setOf("SESSION_MISSING", "INVALID_REFRESH", "ACCOUNT_DISABLED", "INVALID_REFRESH_TOKEN", "REFRESH_REUSED", "REFRESH_EXPIRED", "UNAUTHORIZED", "INVALID_TOKEN")) throw error
        // A plan limit on a goal interview shows the limit state instead of an error text.
        if (code == "PLAN_LIMIT" && !profile) { planLimited = true; failure = null; showActivation = false; return }
        // On a conflict the latest server state replaces the local one.
        if (code == "CONCURRENT_UPDATE" || code == "IDEMPOTENCY_CONFLICT") {
            try {
                val latest = request("${kind.prefix}.state")
                checkOwner(); apply(latest); pending = null; vm.preferences.edit().remove(commandKey).remove(draftKey).commit()
                failure = "Анкета была изменена на другом устройстве. Загружен актуальный шаг."
                return
            } catch (sync: Exception) {
                // If the reload fails, the original error message is shown instead.
                if (sync is CancellationException) throw sync
            }
        }
        // ApiError messages are shown as they are; any other failure gets a generic connection
        // message.
        failure = (error as? ApiError)?.message ?: "Не удалось получить ответ. Проверьте соединение и повторите запрос — ответы сохранятся."
    }
}
