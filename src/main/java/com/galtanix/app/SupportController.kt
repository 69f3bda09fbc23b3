/*
 * Runs two account-scoped support features as Compose state: a one-time community bonus claim and
 * a feedback message sent to the server. Each public entry point first calls attach, which clears
 * everything when the account id or session revision changes and then restores any saved draft for
 * the new account. Coroutines in the view model scope record the current generation and check it
 * with ensure or owns after each await, so results from an earlier account or session are dropped.
 * A claim raises communityVersion so that a community load still in flight cannot overwrite its
 * result. A feedback draft is written to secure storage before it is sent and removed after a
 * valid receipt or a permanent rejection.
 */
package com.galtanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

class SupportController(private val vm: AppModel) {
    private var owner = ""
    private var revision = -1L
    /**
     * Raised by every reset; tasks record it at launch and compare it later to see whether they
     * still belong to the attached account.
     */
    private var generation = 0L
    /**
     * Raised by reset and by communityTap, so a community load started earlier discards its
     * result.
     */
    private var communityVersion = 0L
    private var loadTask: Deferred<Unit>? = null
    private var claimTask: Job? = null
    private var sendTask: Job? = null
    private var walletTask: Job? = null

    var claimed by mutableStateOf<Boolean?>(null); private set
    /**
     * 500 is also the fallback when a response has no reward_tokens.
     */
    var reward by mutableIntStateOf(500); private set
    var communityBusy by mutableStateOf(false); private set
    var communityError by mutableStateOf<String?>(null); private set
    var communityNotice by mutableStateOf<String?>(null); internal set
    var communityURL by mutableStateOf<String?>(null); private set

    var text by mutableStateOf(""); private set
    var pending by mutableStateOf<FeedbackDraft?>(null); private set
    var receipt by mutableStateOf<JSONObject?>(null); private set
    var sending by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var corruptDraft by mutableStateOf(false); private set

    /**
     * The owner id is part of the key, so each account has its own stored draft.
     */
    private val key get() = "feedback:https://api.service.example:$owner"
    /**
     * Sending is blocked while a send is running, while a stored draft is unreadable, or after a
     * receipt until newMessage clears it.
     */
    val canSend get() = !sending && !corruptDraft && receipt == null && SupportPolicy.valid(text)

    fun attach() {
        val current = vm.api.account?.id.orEmpty()
        // Nothing is done while the same account and session stay attached, so repeated calls keep
        // the current state and tasks.
        if (current == owner && vm.api.sessionRevision == revision) return
        reset()
        owner = current
        revision = vm.api.sessionRevision
        // With no account, the controller stays cleared and restores nothing.
        if (owner.isBlank()) return
        try {
            // A failed read or parse leaves corruptDraft set, and sending stays blocked until
            // discardDamagedDraft succeeds.
            pending = vm.secure.read(key)?.let(FeedbackDraft::from)
            text = pending?.message.orEmpty()
        } catch (_: Exception) {
            corruptDraft = true
            error = "Не удалось восстановить сохранённое сообщение. Можно начать новое."
        }
    }

    // A task started under generation g may only touch state while the same account and session are attached.
    internal fun owns(g: Long) =
        g == generation && owner.isNotBlank() &&
            vm.api.account?.id == owner && vm.api.sessionRevision == revision

    internal fun ensure(g: Long) {
        if (!owns(g)) throw CancellationException("Contact account changed")
    }

    fun reset() {
        // For example, a task started at generation 3 fails ensure(3) once an account switch has
        // raised generation to 4.
        generation++
        communityVersion++
        loadTask?.cancel(); claimTask?.cancel(); sendTask?.cancel(); walletTask?.cancel()
        loadTask = null; claimTask = null; sendTask = null; walletTask = null
        owner = ""; revision = -1L
        claimed = null; reward = 500; communityBusy = false
        communityError = null; communityNotice = null; communityURL = null
        text = ""; pending = null; receipt = null; sending = false; error = null; corruptDraft = false
    }

    suspend fun loadCommunity() {
        attach()
        // No load is started while a claim is running.
        if (owner.isBlank() || communityBusy) return
        // A second caller waits for the active load instead of starting another request.
        loadTask?.takeIf(Job::isActive)?.let { it.await(); return }
        val g = generation
        val v = communityVersion
        val task = vm.viewModelScope.async {
            try {
                val data = vm.api.mobile("community")
                ensure(g)
                // If a claim started after this load, the version no longer matches and the load
                // result is ignored.
                if (v == communityVersion) {
                    claimed = data.optBoolean("claimed"); reward = data.optInt("reward_tokens", 500)
                    communityError = null
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owns(g) && v == communityVersion) communityError = error.message ?: "Не удалось проверить награду. Попробуйте ещё раз."
            }
            return@async
        }
        loadTask = task
        task.await()
    }

    fun communityTap() {
        attach()
        if (owner.isBlank() || communityBusy) return
        // After a confirmed claim, a tap only exposes the link and makes no request.
        if (claimed == true) { communityURL = community; return }
        val g = generation
        communityVersion++
        loadTask?.cancel(); loadTask = null
        communityBusy = true; communityError = null; communityNotice = null
        claimTask = vm.viewModelScope.launch {
            try {
                val result = vm.api.mobile("community/claim", method = "POST")
                ensure(g)
                // A response without claimed=true counts as a failure, so claimed keeps its
                // previous value and an error is shown.
                if (!result.optBoolean("claimed")) throw ApiError(
                    "COMMUNITY_UNCONFIRMED", "Сервер пока не подтвердил бонус. Попробуйте ещё раз."
                )
                claimed = true; reward = result.optInt("reward_tokens", 500)
                val granted = result.optInt("granted_tokens")
                if (granted > 0) communityNotice = "+$granted токенов начислено на ваш аккаунт"
                communityURL = community
                // The wallet reload runs as a separate job, so a failure there only changes the
                // notice and never undoes the confirmed claim.
                walletTask = vm.viewModelScope.launch {
                    try { ensure(g); vm.reloadWallet(); ensure(g) }
                    catch (error: CancellationException) { throw error }
                    catch (_: Exception) {
                        if (owns(g)) communityNotice = "Бонус подтверждён. Баланс обновится при следующем подключении."
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owns(g)) communityError = error.message ?: "Не удалось получить бонус. Повторите попытку."
            } finally {
                // After a reset, communityBusy is already false and belongs to the new account, so
                // it is left alone.
                if (owns(g)) communityBusy = false
            }
        }
    }

    fun consumeCommunityURL() { communityURL = null }
    fun communityOpenFailed() {
        communityError = "Не удалось открыть Telegram. Бонус сохранён; попробуйте открыть сообщество ещё раз."
    }

    /**
     * Edits are ignored while a stored draft exists, so the text always matches the draft that a
     * retry will send.
     */
    fun edit(value: String) {
        if (pending == null && !sending && !corruptDraft && receipt == null) text = value
    }

    fun submit() {
        attach(); if (owner.isBlank() || !canSend) return
        val g = generation
        // A retry resends the stored draft with its original id; only a new message gets a fresh
        // UUID and normalized text.
        val draft = pending ?: FeedbackDraft(UUID.randomUUID().toString(), SupportPolicy.normalized(text))
        // If the draft cannot be saved, no request is made and the storage error message is shown.
        try { vm.secure.write(key, draft.json()) } catch (error: Exception) { this.error = error.message; return }
        pending = draft; text = draft.message; sending = true; error = null
        sendTask = vm.viewModelScope.launch {
            try {
                val result = vm.api.mobile("feedback", draft.json(), "POST")
                ensure(g)
                // Rejects a receipt without a well-formed submission id.
                UUID.fromString(result.getString("submission_id"))
                // If removing the draft throws, the generic handler shows an error and pending
                // stays, so the same draft can be retried.
                vm.secure.remove(key); pending = null; receipt = result
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owns(g)) {
                    // These codes mean the message itself was refused, so the draft is dropped;
                    // any other error keeps it for a retry.
                    val permanent = (error as? ApiError)?.code in setOf(
                        "BAD_FEEDBACK_MESSAGE", "FEEDBACK_LIMIT", "HTTP_422"
                    )
                    if (permanent) {
                        // If the draft cannot be removed, corruptDraft blocks sending until
                        // discardDamagedDraft succeeds.
                        try { vm.secure.remove(key); pending = null }
                        catch (_: Exception) { corruptDraft = true }
                    }
                    this@SupportController.error = error.message ?: "Не удалось отправить сообщение. Повторите попытку."
                }
            } finally { if (owns(g)) sending = false }
        }
    }

    /**
     * Has an effect only after a receipt and unlocks the editor for a new draft.
     */
    fun newMessage() { if (receipt != null) { receipt = null; text = ""; error = null } }

    /**
     * Runs only for an attached account with an unreadable draft and no send in progress.
     */
    fun discardDamagedDraft() {
        attach()
        if (owner.isBlank() || !corruptDraft || sending) return
        try { vm.secure.remove(key); pending = null; corruptDraft = false; text = ""; error = null }
        catch (_: Exception) { error = "Не удалось удалить повреждённую локальную копию. Попробуйте ещё раз." }
    }

    companion object { const val community = "https://t.me/example_group" }
}
