/*
 * Interface through which the delivery drain hands prepared events out and then flushes them.
 */
package com.galtanix.app.analytics

internal interface AnalyticsSink {
  fun enqueue(event: PreparedAnalyticsEvent)

  fun flush()
}
