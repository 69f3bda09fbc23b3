package com.galtanix.app.analytics

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toAnalyticsMap(): Map<String, Any> = keys()
    .asSequence()
    .mapNotNull { key -> analyticsValue(opt(key))?.let { key to it } }
    .toMap()

/**
 * JSON null and unsupported values become null, dropping their keys and array entries from the
 * result.
 */
private fun analyticsValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toAnalyticsMap()
    is JSONArray -> (0 until value.length()).mapNotNull { index -> analyticsValue(value.opt(index)) }
    is String, is Number, is Boolean -> value
    else -> null
}
