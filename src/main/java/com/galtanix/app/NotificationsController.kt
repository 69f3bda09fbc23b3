/*
 * Keeps this device's push registration on the server in step with a per-account on/off
 * preference, and exposes busy, error, enabled and configured as Compose state for the UI.
 * reconcile runs under a mutex: it reads the preference, obtains the Firebase installation ID
 * within a timeout, then posts either a device record or a disable request. It caches what the
 * server was last sent as "binding" so that unchanged values are not posted again. A generation
 * counter, bumped by changeEnabled, beforeLogout, reset and dispose, makes a running reconcile
 * abort at its next ensureCurrent check.
 */
package com.galtanix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewModelScope
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class NotificationsController(private val vm: AppModel) {

    private val context: Application = vm.getApplication()
    private val prefs: SharedPreferences = context.getSharedPreferences("push", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    /**
     * The ID is created once and written with commit; check throws if the write fails, so the
     * controller is never built around an ID that was not saved.
     */
    private val installation: String = prefs.getString("installation", null) ?: run {
        val value = UUID.randomUUID().toString()
        check(prefs.edit().putString("installation", value).commit())
        value
    }
    private var generation = 0

    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var enabled by mutableStateOf(false)
        private set
    var configured by mutableStateOf(PushRuntime.configured(context))
        private set

    /**
     * The channel is set up and this instance is attached to PushRuntime once per controller;
     * dispose undoes the attach.
     */
    init {
        PushRuntime.channel(context)
        PushRuntime.attach(this)
    }

    fun refresh() { vm.viewModelScope.launch { reconcile() } }

    suspend fun reconcile() {
        // Only one reconcile runs at a time, and the disable call in beforeLogout waits on the
        // same lock.
        mutex.withLock {
            val owner = vm.account?.id
            // With no signed-in account, only local delivery is stopped; the stored binding and
            // server record are left as they are.
            if (owner == null) {
                stopLocalDelivery()
                return
            }
            val requestGeneration = generation
            configured = PushRuntime.configured(context)
            enabled = prefs.getBoolean("enabled:$owner", false) && PushRuntime.allowed(context)
            busy = true
            error = null
            try {
                if (enabled && configured) {
                    val messaging = FirebaseMessaging.getInstance()
                    messaging.isAutoInitEnabled = true
                    // The 25-second limit covers both awaits; on expiry the
                    // TimeoutCancellationException is caught below and sets the connection error
                    // text.
                    val token = withTimeout(25_000) {
                        messaging.register().awaitPushResult()
                        FirebaseInstallations.getInstance().id.awaitPushResult()
                    }
                    ensureCurrent(owner, requestGeneration)
                    // The preference and allowed check are read again because the awaits above may
                    // have taken up to 25 seconds.
                    if (!prefs.getBoolean("enabled:$owner", false) || !PushRuntime.allowed(context)) {
                        stopLocalDelivery()
                        messaging.isAutoInitEnabled = false
                        if (prefs.getString("binding", null) != null)
                            vm.api.mobile("notifications/disable", obj("installation_id" to installation), "POST")
                        prefs.edit().remove("binding").apply()
                        ensureCurrent(owner, requestGeneration)
                        busy = false
                        return
                    }
                    val timezone = ZoneId.systemDefault().id
                    // The token is hashed to 64 hex characters, so a binding looks like
                    // "42:Europe/Berlin:fid:<64 hex>". A change of owner, time zone or token
                    // changes the string and causes a new POST.
                    val tokenHash = MessageDigest.getInstance("SHA-256").digest(token!!.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
                    val binding = "$owner:$timezone:fid:$tokenHash"
                    if (prefs.getString("binding", null) != binding) {
                        vm.api.mobile("notifications/device", obj(
                            "installation_id" to installation,
                            "device_token" to token,
                            "token_kind" to "fid",
                            "platform" to "android",
                            "environment" to "production",
                            "timezone" to timezone,
                            "enabled" to true,
                        ), "POST")
                        // The binding is saved as soon as the server accepted it, even when a
                        // newer reconcile has started, so a disable that follows still reaches
                        // the server; a failed request saves nothing and the next reconcile
                        // sends it again.
                        prefs.edit().putString("binding", binding).apply()
                        ensureCurrent(owner, requestGeneration)
                    }
                    // Allowed is checked once more because the device POST may also have taken
                    // time.
                    if (!PushRuntime.allowed(context)) {
                        stopLocalDelivery()
                        messaging.isAutoInitEnabled = false
                        vm.api.mobile("notifications/disable", obj("installation_id" to installation), "POST")
                        prefs.edit().remove("binding").apply()
                        ensureCurrent(owner, requestGeneration)
                        return
                    }
                    // When the bound owner changes, every shown notification is cleared before the
                    // new owner is recorded, so the previous account's notifications do not stay
                    // visible.
                    synchronized(PushRuntime.deliveryLock) {
                        ensureCurrent(owner, requestGeneration)
                        if (prefs.getString("bound_owner", null) != owner)
                            NotificationManagerCompat.from(context).cancelAll()
                        prefs.edit().putString("bound_owner", owner).apply()
                    }
                } else {
                    // If the disable request throws, the binding is not removed, and the next
                    // reconcile sends the request again.
                    stopLocalDelivery()
                    if (configured) FirebaseMessaging.getInstance().isAutoInitEnabled = false
                    ensureCurrent(owner, requestGeneration)
                    if (prefs.getString("binding", null) != null)
                        vm.api.mobile("notifications/disable", obj("installation_id" to installation), "POST")
                    prefs.edit().remove("binding").apply()
                    ensureCurrent(owner, requestGeneration)
                }
            } catch (e: TimeoutCancellationException) {
                error = "Не удалось подключить уведомления. Проверьте интернет и повторите."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Не удалось обновить уведомления. Повторите при подключении к интернету."
            } finally {
                // busy is cleared on every exit, including cancellation.
                busy = false
            }
        }
    }

    private fun ensureCurrent(owner: String, requestGeneration: Int) {
        // Any call to changeEnabled, beforeLogout, reset or dispose bumps generation, so an older
        // reconcile aborts here and writes nothing after it. Where a server call comes just before,
        // the binding is written ahead of this check, since it records what the server already
        // holds. The catch below rethrows it, so no error text is shown.
        if (requestGeneration != generation) throw CancellationException("Notification preference changed")
        vm.api.checkOwner(owner)
    }

    /**
     * Removing bound_owner ensures that the next successful reconcile clears notifications again,
     * whichever owner it binds.
     */
    private fun stopLocalDelivery() {
        synchronized(PushRuntime.deliveryLock) {
            prefs.edit().remove("bound_owner").apply()
            NotificationManagerCompat.from(context).cancelAll()
        }
        enabled = false
    }

    /**
     * With no account this returns before bumping generation. Otherwise the bump comes before the
     * preference write, so a running reconcile aborts, and disabling hides notifications at once
     * without waiting for the mutex.
     */
    fun changeEnabled(value: Boolean) {
        val owner = vm.account?.id ?: return
        generation++
        prefs.edit().putBoolean("enabled:$owner", value).apply()
        if (!value) stopLocalDelivery()
        refresh()
    }

    /**
     * The generation bump makes a running reconcile abort at its next check, freeing the mutex
     * sooner. Up to 8 seconds are spent waiting for the lock and the disable call, and any failure
     * is ignored. The binding is removed either way.
     */
    suspend fun beforeLogout() {
        generation++
        stopLocalDelivery()
        if (PushRuntime.configured(context)) FirebaseMessaging.getInstance().isAutoInitEnabled = false
        try {
            withTimeout(8_000) { mutex.withLock {
                vm.api.mobile("notifications/disable", obj("installation_id" to installation), "POST")
            } }
        } catch (_: Exception) {}
        prefs.edit().remove("binding").apply()
        enabled = false
    }

    /**
     * Only local state is cleared here; no request is sent to the server.
     */
    fun reset() {
        generation++
        stopLocalDelivery()
        prefs.edit().remove("binding").apply()
        error = null
    }
    /**
     * A reconcile still in flight is not cancelled, but the generation bump makes it stop at its
     * next check.
     */
    fun dispose() {
        generation++
        PushRuntime.detach(this)
    }
}
