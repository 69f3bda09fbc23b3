/*
 * Pairs each interview type with its prefix string.
 */
package com.galtanix.app

enum class InterviewKind(val prefix: String) {
    Profile("personalization"), Goal("goal_interview")
}
