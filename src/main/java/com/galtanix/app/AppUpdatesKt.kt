@file:JvmName("AppUpdatesKt")

package com.galtanix.app

import java.net.URI

// Accepts only https links with a host and without embedded user info.
fun safeUpdateLink(raw: String): Boolean = try {
    val address = URI(raw)
    address.scheme == "https" && !address.host.isNullOrBlank() && address.rawUserInfo == null
} catch (_: Throwable) {
    false
}
