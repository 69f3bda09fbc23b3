package com.galtanix.app

import org.json.JSONObject

/** Event handler for explanations that ignores every streamed event. */
internal val ignoreExplainEvents: suspend (String, JSONObject) -> Unit = { _, _ -> }
