package com.galtanix.app.analytics

import java.util.Currency

/// Revenue of one payment: amount in micros, its currency and the payment id.
data class AnalyticsRevenue(
    val micros: Long,
    val currency: Currency,
    val paymentId: String,
)
