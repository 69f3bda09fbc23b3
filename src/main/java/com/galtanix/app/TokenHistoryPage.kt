/*
 * History entries plus the cursor for older ones; a null cursor means none remain.
 */
package com.galtanix.app

import org.json.JSONObject

data class TokenHistoryPage(
    val entries: List<JSONObject>,
    val next: Long?,
)
