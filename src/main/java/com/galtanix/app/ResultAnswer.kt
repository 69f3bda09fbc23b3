/*
 * Holds selected option ids plus free text; validity uses default multiple-choice rules.
 */
package com.galtanix.app

data class ResultAnswer(val ids: List<String> = emptyList(), val text: String = "") {
    val valid: Boolean get() = ResultAnswerPolicy.valid(this)
}
