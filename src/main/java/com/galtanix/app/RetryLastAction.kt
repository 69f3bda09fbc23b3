/*
 * Hands the UI the model's retryLast method as a callback.
 */
package com.galtanix.app

internal fun retryLastAction(model: AppModel): () -> Unit = model::retryLast
