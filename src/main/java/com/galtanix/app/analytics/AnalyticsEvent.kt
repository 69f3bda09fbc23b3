/*
 * Holds one raw analytics event: id, name, timestamp text and parameters.
 */
package com.galtanix.app.analytics

internal data class AnalyticsEvent(
    val id: String,
    val name: String,
    val occurredAt: String,
    val parameters: Map<String, Any>,
)
