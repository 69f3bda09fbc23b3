/*
 * Runs the in-app purchase flow for the signed-in account and exposes every step as Compose state
 * for the billing screens. Each public action first calls attach(), which resets all state when
 * the account or session revision changes and reloads that account's saved draft and order from
 * secure storage. A purchase saves a draft, posts it to checkout, stores the returned order and
 * opens its payment page; check() then polls the order until it settles, and handle() applies the
 * result. Background jobs capture the generation number and stop writing state once owns() fails,
 * so results for an old account are dropped.
 */
package com.galtanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.galtanix.app.analytics.AppAnalytics
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class BillingController(internal val vm: AppModel) {
    /**
     * Incremented only by reset(); a job keeps the value it got from attach() and owns() rejects
     * it after any reset.
     */
    private var generation = 0L
    /**
     * The in-flight catalog load, kept so concurrent load() calls and handle() can wait on it
     * instead of starting another.
     */
    private var catalogTask: Deferred<Unit>? = null
    private var checkoutTask: Job? = null
    private var checkTask: Job? = null
    private var historyTask: Job? = null
    private var tokenHistoryTask: Job? = null
    var catalog: BillingCatalog? by mutableStateOf(null); private set
    var loading by mutableStateOf(false); private set
    var paying by mutableStateOf(false); private set
    var checking by mutableStateOf(false); private set
    var error: String? by mutableStateOf(null); private set
    var notice: String? by mutableStateOf(null); private set
    var tokenAward: BillingAward? by mutableStateOf(null); private set
    var draft: BillingDraft? by mutableStateOf(null); private set
    var order: BillingOrder? by mutableStateOf(null); private set
    var browserURL: String? by mutableStateOf(null); private set
    /**
     * Set when the saved journal cannot be read or cleared; purchase, continueOrder and
     * retryPurchase refuse to run while it is true.
     */
    var blockedJournal by mutableStateOf(false); private set
    var selectedPlan by mutableStateOf(""); private set
    var selectedPeriod by mutableStateOf("halfyear"); private set
    var higherOnly by mutableStateOf(false); private set
    var helpTopic by mutableStateOf("tokens"); private set
    var needsTopUp by mutableStateOf(false); private set

    /**
     * The internal setters let module code, such as the history jobs that are handed this
     * controller, write these lists and flags.
     */
    var payments by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var paymentNext: String? by mutableStateOf(null); internal set
    var historyLoading by mutableStateOf(false); internal set
    var historyError: String? by mutableStateOf(null); internal set
    private val navigation = BillingRouteStack()
    var tokenEntries by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var tokenNext: Long? by mutableStateOf(null); internal set
    var tokenHistoryLoading by mutableStateOf(false); internal set
    var tokenHistoryError: String? by mutableStateOf(null); internal set

    private var owner = ""
    private var revision = -1L
    /**
     * Turned off by a MOBILE_PAYMENTS_DISABLED error and back on by the next successful catalog
     * load or a reset.
     */
    private var serverAllowsPayments by mutableStateOf(true)

    /**
     * The key includes the owner id, so each account keeps its own draft and order.
     */
    private val journalKey get() = "billing:https://api.app.example:$owner"
    val allowed get() = vm.account?.canPurchase == true && serverAllowsPayments
    val availablePlans get() = catalog?.let {
        BillingPolicy.offeredPlans(it.products, vm.entitlement.plan, vm.entitlement.maxGoals, higherOnly, vm.entitlement.rank>0)
    }.orEmpty()
    /**
     * The current order is left out because the screen shows it separately.
     */
    val pendingOrders get() = catalog?.orders.orEmpty().filter { it.id != order?.id }
    val busy get() = paying || checking

    /**
     * Example: generation 3 with account A, and the session switches to B; reset() makes it 4 and
     * sets owner to B, so any job still holding 3 fails ensure().
     */
    private fun attach(): Long {
        val current = vm.api.account?.id.orEmpty()
        if (current != owner || revision != vm.api.sessionRevision) {
            reset()
            owner = current
            revision = vm.api.sessionRevision
            if (owner.isNotBlank()) try { vm.secure.read(journalKey)?.also {
                draft = it.optJSONObject("draft")?.let(BillingDraft::from)
                order = it.optJSONObject("order")?.let(BillingOrder::from)
            } } catch (_: Exception) {
                // An unreadable saved order blocks new purchases so nothing is charged twice.
                blockedJournal = true
                error = "Не удалось восстановить сохранённую оплату. Новые покупки остановлены, чтобы не списать деньги повторно. Обратитесь в техподдержку."
            }
        }
        // This check runs after the reset, so a signed-out session clears state and then throws;
        // the non-suspend actions pass this exception on to their caller.
        if (current.isBlank()) throw CancellationException("No billing account")
        return generation
    }
    internal fun owns(value: Long) = value == generation && owner.isNotBlank() && vm.api.account?.id == owner && revision == vm.api.sessionRevision
    internal fun ensure(value: Long) { if (!owns(value)) throw CancellationException("Billing account changed") }

    /**
     * Storage is written before the fields change, so a failed write throws and leaves the
     * in-memory draft and order as they were.
     */
    private fun save(newDraft: BillingDraft? = draft, newOrder: BillingOrder? = order) {
        vm.secure.write(journalKey, obj("draft" to newDraft?.json(), "order" to newOrder?.json()))
        draft = newDraft; order = newOrder
    }

    fun reset() {
        generation++; catalogTask?.cancel(); checkoutTask?.cancel(); checkTask?.cancel(); historyTask?.cancel(); tokenHistoryTask?.cancel()
        catalogTask=null; checkoutTask=null; checkTask=null; historyTask=null; tokenHistoryTask=null; catalog=null; loading=false; paying=false; checking=false
        error=null; notice=null; tokenAward=null; serverAllowsPayments=true; draft=null; order=null; browserURL=null; blockedJournal=false
        payments=emptyList(); paymentNext=null; historyLoading=false; historyError=null; navigation.clear()
        tokenEntries=emptyList(); tokenNext=null; tokenHistoryLoading=false; tokenHistoryError=null
        owner=""; revision=-1L; selectedPlan=""; selectedPeriod="halfyear"; higherOnly=false; needsTopUp=false
    }

    /**
     * Going to subscriptions clears the chosen plan unless one is passed; purchase always starts
     * at halfyear; needsTopUp is false unless topUp is passed. The screen being left is pushed so
     * back() can restore it.
     */
    fun open(route: String, plan: String? = null, help: String? = null, higher: Boolean? = null, topUp: Boolean = false) {
        attach()
        val current = BillingDestination(vm.route, selectedPlan, helpTopic, higherOnly, selectedPeriod, needsTopUp)
        val target = BillingDestination(
            route,
            plan ?: if (route == "subscriptions") "" else selectedPlan,
            help ?: helpTopic,
            higher ?: higherOnly,
            if (route == "purchase") "halfyear" else selectedPeriod,
            topUp
        )
        navigation.enter(target, current)
        restoreDestination(target)
    }
    private fun restoreDestination(value: BillingDestination) {
        selectedPlan = value.plan; selectedPeriod = value.period; helpTopic = value.help
        higherOnly = value.higherOnly; needsTopUp = value.needsTopUp
        vm.navigate(value.route)
    }
    /**
     * When the restored route is not a billing route, the flow has been left, so the stack is
     * emptied.
     */
    fun back(): Boolean {
        val value = navigation.back() ?: return false
        restoreDestination(value)
        if (value.route !in routes) navigation.clear()
        return true
    }
    fun showPlans(higher: Boolean = false) = open("subscriptions", higher = higher)
    /**
     * Does nothing without an account; accounts that can buy see only higher plans, and the others
     * get the plan_limit screen.
     */
    fun showLimit() { if (vm.account == null) return; if (vm.account?.canPurchase == true) showPlans(true) else open("plan_limit") }
    fun selectPlan(value: String) { if (!busy && value in availablePlans) selectedPlan = value }
    /**
     * A period is accepted only if some catalog product pairs it with the currently selected plan.
     */
    fun selectPeriod(value: String) { if (!busy && catalog?.products.orEmpty().any { it.plan == selectedPlan && it.period == value }) selectedPeriod = value }
    fun choose(plan: String) = open("purchase", plan)
    fun showHelp(topic: String) = open("billing_help", help = topic)
    fun dismissAward() { tokenAward = null }
    fun refresh() { vm.viewModelScope.launch { load(true) } }
    /**
     * A running load is awaited rather than duplicated, and a cached catalog is reused unless
     * force is true.
     */
    suspend fun load(force: Boolean = false) {
        val current = attach(); if (vm.account?.canPurchase != true) { catalog=null; return }
        catalogTask?.takeIf { it.isActive }?.let { it.await(); return }
        if (catalog != null && !force) return
        lateinit var task: Deferred<Unit>
        task = vm.viewModelScope.async {
            try {
                // The journal error is kept, because clearing it would hide why purchases are
                // stopped.
                loading=true; if(!blockedJournal) error=null
                val loaded = BillingCatalog.from(vm.api.mobile("v3/catalog")); ensure(current)
                if (vm.account?.canPurchase != true) { catalog=null; return@async }
                serverAllowsPayments=true; val part = order
                // The current order is dropped from the list only once it is terminal.
                catalog=loaded.copy(orders=loaded.orders.filter{!(it.id==part?.id && part?.terminal==true)})
                // A server order that carries the draft's id means checkout went through even if
                // its reply never arrived, so it replaces the draft.
                draft?.let { row -> loaded.orders.firstOrNull { it.id==row.id }?.let { save(null, it) } }
                if (order==null && draft==null) loaded.orders.firstOrNull()?.let { save(null, it) }
            } catch (failure: CancellationException) { throw failure }
            catch (failure: Exception) { if (owns(current)) this@BillingController.failure(failure) }
            finally { if (owns(current)) loading=false }
        }
        catalogTask = task; task.await()
    }

    /**
     * Besides showing the message, a payments-disabled code turns allowed off and clears the
     * catalog and any pending payment page.
     */
    private fun failure(exception: Exception) {
        if ((exception as? ApiError)?.code == "MOBILE_PAYMENTS_DISABLED") {
            serverAllowsPayments = false; catalog=null; browserURL=null
        }
        error = exception.message ?: "Не удалось связаться с сервером. Повторите попытку."
    }

    fun purchase(product: BillingProduct) {
        val current = attach()
        if(!allowed || busy || loading || blockedJournal || !product.canBuy || draft != null) return
        if(!BillingPolicy.validAmount(product.amount)) { error="Не удалось проверить стоимость. Обновите предложения."; return }
        // An unapplied, uncancelled order for the same product is reused, so the buyer is not
        // charged for a second one.
        val pending = (listOfNotNull(order)+catalog?.orders.orEmpty()).firstOrNull { it.productId==product.id && !it.applied && it.status!="canceled" }
        if(pending != null) { if(pending.review) notice="Этот заказ проверяется поддержкой. Повторно платить не нужно." else continueOrder(pending); return }
        try { save(BillingDraft(UUID.randomUUID().toString(), product.id, product.amount, product.title), null) }
        catch(failure:Exception){ this.failure(failure); return }
        sendDraft(current)
    }

    /**
     * Sends the saved draft again with its original id, so the server can match it to an order it
     * may already have created.
     */
    fun retryPurchase() {
        val current = attach()
        if(allowed && !busy && !blockedJournal && draft != null) sendDraft(current)
    }
    private fun sendDraft(current: Long) {
        val row = draft ?: return
        paying = true; error = null; notice = null
        checkoutTask = vm.viewModelScope.launch { try {
            // The returned order must have the draft's id and product; otherwise CHECKOUT_MISMATCH
            // is raised and the draft stays saved.
            val loaded = BillingOrder.from(vm.api.mobile("checkout", row.request(), "POST")); ensure(current)
            if (loaded.id != row.id || loaded.productId != row.productId) throw ApiError("CHECKOUT_MISMATCH", "Ответ оплаты не совпал с сохранённым заказом. Обратитесь в техподдержку.")
            save(null, loaded); handle(loaded, current); if (!loaded.terminal && allowed) launchBrowser(loaded)
        } catch(failure:CancellationException){throw failure} catch(failure:Exception){ if(owns(current)){
            // Only definitive checkout errors release the saved draft.
            (failure as? ApiError)?.code?.takeIf{it in BillingPolicy.definitiveCheckoutErrors}?.let { try{save(null, order)}catch(_:Exception){blockedJournal=true}; catalog=null }
            this@BillingController.failure(failure) } } finally { if(owns(current)) paying=false } }
    }

    /**
     * The draft reuses the existing order's id, so sendDraft resumes that order instead of
     * creating a new one.
     */
    fun continueOrder(value: BillingOrder) {
        val current = attach()
        if(!allowed || busy || loading || blockedJournal || value.terminal || draft != null) return
        if(!BillingPolicy.validAmount(value.amount)){ error="Не удалось проверить стоимость. Обновите предложения."; return }
        try{ ensure(current); save(BillingDraft(value.id,value.productId,value.amount,value.title),value); sendDraft(current) }catch(failure:Exception){failure(failure)}
    }

    /**
     * When paymentURL returns null, no page is opened and the user is told to check the order
     * status.
     */
    private fun launchBrowser(value: BillingOrder) {
        val link = BillingPolicy.paymentURL(value.url); browserURL = link
        if (link == null) notice = "Заказ создан. Проверьте его статус; если деньги уже списаны, повторно платить не нужно."
    }
    /**
     * The screen calls one of these two after acting on browserURL, so the same link is not opened
     * twice.
     */
    fun browserConsumed() { browserURL = null }
    fun browserFailed() {
        browserURL = null
        error = "Не удалось открыть страницу оплаты. Заказ сохранён — можно продолжить оплату позже."
    }

    fun check(value: BillingOrder? = order) {
        val current = attach(); if (busy || value == null) return
        checking = true; error = null; notice = null
        checkTask = vm.viewModelScope.launch { try { poll(value.id, current) } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { if (owns(current)) this@BillingController.failure(failure) } finally { if(owns(current)) checking=false } }
    }
    /**
     * Makes at most four requests with two seconds between them, so about six seconds of waiting,
     * and stops early once the order is terminal. Each save clears the draft when the order has
     * the draft's id.
     */
    private suspend fun poll(id: String, current: Long) {
        repeat(4) { index -> if (index > 0) delay(2000)
            val loaded = BillingOrder.from(vm.api.mobile("orders/$id")); ensure(current)
            if (loaded.id != id) throw ApiError("ORDER_MISMATCH", "Не совпал номер оплаты. Обратитесь в техподдержку.")
            save(if (draft?.id == loaded.id) null else draft, loaded); handle(loaded, current); if (loaded.terminal) return
        }
        notice = "Подтверждение оплаты ещё не получено. Если деньги списаны, повторно платить не нужно."
    }
    private suspend fun handle(value: BillingOrder, current: Long) {
        if (value.applied) {
            notice = "Оплата подтверждена. Подписка и баланс обновлены."
            if (value.awarded > 0) {
                val key = "payment-celebration:https://api.app.example:$owner:${value.id}"
                // The award is shown once per order and account, and only if the flag was actually
                // stored, since commit() returns false when it is not.
                if (!vm.preferences.getBoolean(key,false) && vm.preferences.edit().putBoolean(key,true).commit()) tokenAward=BillingAward(value.id,value.awarded)
            }
            catalog=catalog?.copy(orders = catalog!!.orders.filterNot{it.id==value.id}); AppAnalytics.requestSync(vm.api)
            // Home and wallet are refreshed in order, with an ownership check after each so a
            // session change stops the flow.
            try { vm.reloadHome(); ensure(current); vm.reloadWallet(); ensure(current) }
            catch(failure:CancellationException){throw failure}
            // The payment is confirmed; only the refreshed balance is delayed.
            catch(_:Exception){ ensure(current); notice = notice + " Баланс обновится при следующем подключении." }
            // Waiting for a running load first means an older catalog, which may still list this
            // order, cannot land after the reload starts.
            catalogTask?.takeIf{it.isActive}?.await(); ensure(current); catalog=null; if(allowed) load(true)
            loadHistory(true); loadTokenHistory(true)
        } else if (value.review) notice = "Платёж требует проверки поддержки. Повторно платить не нужно."
        else if (value.status == "canceled") { notice = "Платёж отменён. Вы можете выбрать покупку снова."; catalog = catalog?.copy(orders = catalog!!.orders.filterNot{it.id==value.id}) }
    }
    /**
     * On returning to the app, an order that is still open is checked again unless a payment or
     * check is running.
     */
    suspend fun foreground() { if (vm.api.account == null) return; attach(); if (!busy && order?.terminal == false) check() }

    fun loadHistory(reset: Boolean = true) {
        val current = attach()
        // A non-reset call with no next cursor means the last page was already loaded, so it does
        // nothing.
        if (historyLoading || (!reset && paymentNext == null)) return
        val before = if (reset) null else paymentNext
        historyLoading = true; historyError = null
        historyTask = vm.viewModelScope.launch { LoadHistoryJob(before, reset, this@BillingController, current).run() }
    }

    fun loadTokenHistory(reset: Boolean = true) {
        val current = attach()
        // Works like loadHistory, but pages the token ledger with a numeric cursor.
        if (tokenHistoryLoading || (!reset && tokenNext == null)) return
        val before = if (reset) null else tokenNext
        tokenHistoryLoading = true; tokenHistoryError = null
        tokenHistoryTask = vm.viewModelScope.launch { LoadTokenHistoryJob(before, reset, this@BillingController, current).run() }
    }

    companion object {
        /**
         * back() uses this set to tell whether the restored screen is still part of billing.
         */
        val routes = setOf("plans", "subscriptions", "tokens", "purchase", "billing_help", "plan_limit")
    }
}
