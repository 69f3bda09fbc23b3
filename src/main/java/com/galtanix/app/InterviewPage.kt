/*
 * Holds the state of one interview step: screen, input, question and revision.
 */
package com.galtanix.app

internal data class InterviewPage(
    val screen: String,
    val input: Int,
    val questionIndex: Int,
    val question: InterviewQuestion?,
    val revision: Int
)
