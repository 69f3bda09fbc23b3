/*
 * Gives the UI dismiss as a callback, which clears the offered update.
 */
package com.galtanix.app

internal fun dismissAction(updates: AppUpdates): () -> Unit = updates::dismiss
