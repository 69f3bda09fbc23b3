/*
 * Bundles the message count, blocks, sending state and viewport end for chat scrolling.
 */
package com.galtanix.app

import org.json.JSONObject

internal data class ChatScrollSignal(
    val count: Int,
    val blocks: List<JSONObject>,
    val sending: Boolean,
    val viewportEnd: Int
)
