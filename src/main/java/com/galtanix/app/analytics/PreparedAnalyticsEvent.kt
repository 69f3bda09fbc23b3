/*
 * Pairs an event with its parameter map and optional revenue as one value.
 */
package com.galtanix.app.analytics

internal data class PreparedAnalyticsEvent(
    val event: AnalyticsEvent,
    val parameters: Map<String, Any?>,
    val revenue: AnalyticsRevenue?,
)
