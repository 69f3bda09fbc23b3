/*
 * Asks the backend health endpoint once and publishes a newer Android build as Compose state, but
 * only when the response offers one with an acceptable link. check runs the request on the model's
 * viewModelScope. The UI observes available and calls dismiss to clear it.
 */
package com.galtanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.net.URI
import java.util.concurrent.CancellationException

class AppUpdates(private val vm: AppModel) {
    /**
     * Set before the request starts, so later calls never retry a check that failed.
     */
    private var checked = false

    var available by mutableStateOf<AndroidUpdate?>(null)
        private set

    fun check() {
        if (checked) return
        checked = true
        vm.viewModelScope.launch {
            val health = try {
                vm.api.health()
            } catch (error: CancellationException) {
                // Cancellation is passed on; any other failure just leaves available null.
                throw error
            } catch (_: Exception) {
                return@launch
            }
            if (health.text("status") != "ok") return@launch
            val android = health.optJSONObject("android") ?: return@launch
            // optLong returns 0 for a missing code, so such a response fails the version check
            // below.
            val update = AndroidUpdate(
                version = android.text("latest_version"),
                code = android.optLong("latest_version_code"),
                url = android.text("update_url"),
            )
            // Only builds with a version code above this build's are offered.
            if (update.code <= BuildConfig.VERSION_CODE || update.version.isBlank() || !safeUpdateLink(update.url)) return@launch
            available = update
        }
    }

    fun dismiss() {
        available = null
    }
}

// Accepts only https links with a host and without embedded user info.
fun safeUpdateLink(raw: String): Boolean = try {
    val address = URI(raw)
    address.scheme == "https" && !address.host.isNullOrBlank() && address.rawUserInfo == null
} catch (_: Throwable) {
    false
}
