/*
 * Holds a chat message's key, user flag, text and JSON content blocks.
 */
package com.galtanix.app

import org.json.JSONObject

data class ChatMessage(val key: String, val user: Boolean, val text: String, val blocks: List<JSONObject>)
