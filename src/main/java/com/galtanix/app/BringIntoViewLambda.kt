/*
 * Suspends while the given Compose requester brings its attached content into view.
 */
package com.galtanix.app

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bringIntoViewLambda(bring: BringIntoViewRequester) {
    bring.bringIntoView()
}
