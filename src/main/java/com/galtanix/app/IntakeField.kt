package com.galtanix.app

/**
 * Plain data for one intake question, with no checks of its own.
 */
class IntakeField(
    id: String, label: String, help: String, val placeholder: String,
    minLength: Int, maxLength: Int, exampleTitle: String, example: String,
    ideal: String
) {
    // OnboardingCopy names the arguments; the screens and the controller read these names.
    val key = id; val title = label; val subtitle = help
    val minimum = minLength; val maximum = maxLength; val helpTitle = exampleTitle; val help = example
    val example = ideal
}
