package com.galtanix.app

import org.json.JSONObject

/** Event handler for approvals that ignores every streamed event. */
internal val ignoreApproveEvents: suspend (String, JSONObject) -> Unit = { _, _ -> }
