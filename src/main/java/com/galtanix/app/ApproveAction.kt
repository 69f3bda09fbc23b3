/*
 * Hands the UI the model's approve method as a callback.
 */
package com.galtanix.app

internal fun approveAction(model: AppModel): () -> Unit = model::approve
