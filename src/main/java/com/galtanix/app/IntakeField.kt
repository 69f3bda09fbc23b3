package com.galtanix.app

/**
 * Plain data for one intake question, with no checks of its own.
 */
data class IntakeField(
    val key: String, val title: String, val subtitle: String, val placeholder: String,
    val minimum: Int, val maximum: Int, val helpTitle: String, val help: String,
    val example: String
)
