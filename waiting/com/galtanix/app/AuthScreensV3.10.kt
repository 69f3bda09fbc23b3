/*
 * Private extension functions that hand each password-recovery event, unchanged, to the matching
 * AuthenticationFlow method.
 */
package com.galtanix.app

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

// Small callbacks used by the password recovery screen: navigation back,
// the heading semantics and the handlers for its input fields.

private fun AuthenticationFlow.passwordRecoveryBack() { back() }

/**
 * Flags the semantics node as a heading so screen readers can jump to it.
 */
private fun SemanticsPropertyReceiver.passwordRecoveryHeading() { heading() }

/**
 * Passes the text through untrimmed and unchecked, like the field handlers below.
 */
private fun AuthenticationFlow.passwordRecoveryEmailChanged(value: String) {
    setResetEmail(value)
}

private fun AuthenticationFlow.passwordRecoveryPasswordChanged(value: String) {
    setResetPassword(value)
}

private fun AuthenticationFlow.passwordRecoveryConfirmationChanged(value: String) {
    setResetConfirmation(value)
}

private fun AuthenticationFlow.passwordRecoverySecondFactorChanged(value: String) {
    setResetSecondFactor(value)
}
