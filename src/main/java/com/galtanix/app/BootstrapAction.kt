/*
 * Hands the UI the model's bootstrap method as a callback.
 */
package com.galtanix.app

internal fun bootstrapAction(model: AppModel): () -> Unit = model::bootstrap
