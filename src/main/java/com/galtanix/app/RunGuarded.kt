package com.galtanix.app

import com.galtanix.app.analytics.AppAnalytics

// Runs a user action; on success clears the retry state and asks for an analytics sync,
// on failure reports the error. The busy marker is always cleared.
internal suspend fun AppModel.runGuarded(block: suspend () -> Unit) {
    try {
        block()
        retry = null
        canRetry = false
        // Reached only when the block returns normally, so a failed action never triggers a sync.
        AppAnalytics.requestSync(api)
    } catch (error: Exception) {
        fail(error)
    } finally {
        busy = null
    }
}
