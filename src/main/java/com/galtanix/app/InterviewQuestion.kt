/*
 * Describes an interview question, its answer options and whether several answers or only text are
 * accepted.
 */
package com.galtanix.app

data class InterviewQuestion(val id: String, val title: String, val subtitle: String, val options: List<String>, val multiple: Boolean, val textOnly: Boolean = false)
