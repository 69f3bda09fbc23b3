/*
 * Builds a lambda that reads the transition's current target state on every call.
 */
package com.galtanix.app

import androidx.compose.animation.core.Transition

internal fun transitionTargetState(transition: Transition<*>): () -> Any? = { transition.targetState }
